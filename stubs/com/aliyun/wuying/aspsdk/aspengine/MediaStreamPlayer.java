// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

import android.view.Surface;

import java.util.HashMap;

/**
 * A custom player: the app supplies the handlers that decode and render. StreamView (the stand-in
 * session) initializes it on connect, adds video track 0, gives it the view surface and pushes
 * the frames it is given.
 */
public abstract class MediaStreamPlayer {

    public abstract ErrorCode initialize();

    public abstract ErrorCode release();

    public abstract IVideoStreamHandler onCreateVideoStreamHandler();

    public abstract IAudioPlaybackStreamHandler onCreateAudioPlaybackStreamHandler();

    public abstract IAdaptiveGraphicStreamHandler onCreateAdaptiveGraphicStreamHandler();

    public abstract ICursorBitmapHandler onCreateCursorBitmapHandler();

    public void enableStatistics(boolean enabled) {}

    public interface IVideoStreamHandler {
        ErrorCode addVideoTrack(int trackId, VProfile profile);

        HashMap<Integer, VProfile> getVideoTracks();

        ErrorCode pauseVideoTrack(int trackId);

        ErrorCode playVideo(int trackId);

        ErrorCode pushVideoFrame(int trackId, VFrame frame);

        ErrorCode release();

        ErrorCode removeVideoTrack(int trackId);

        ErrorCode resumeVideoTrack(int trackId);

        void setEventHandler(EventHandler handler);

        ErrorCode setVideoSurface(int trackId, Surface surface);
    }

    public interface IAudioPlaybackStreamHandler {
        ErrorCode deInitAudio();

        long getAudioPlaybackLatency();

        ErrorCode initAudio();

        ErrorCode pushAudioPlaybackFrame(AFrame frame);

        ErrorCode release();

        ErrorCode startAudioPlayback();

        ErrorCode stopAudioPlayback();

        /** Nonzero mutes. */
        ErrorCode updateAudioPlaybackMute(int mute);

        /** 0..65535. */
        ErrorCode updateAudioPlaybackVol(int volume);
    }

    /** Not used by the stand-in. */
    public interface IAdaptiveGraphicStreamHandler {}

    /** Not used by the stand-in. */
    public interface ICursorBitmapHandler {}
}
