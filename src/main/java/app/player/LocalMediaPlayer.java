/*
 * Plugs local handlers into the SDK's MediaStreamPlayer: each call returns a new
 * VideoStreamHandler or AudioPlaybackHandler, while the adaptive graphic and cursor bitmap
 * factories return null. initialize and release only log and return OK. enableStatistics writes
 * its flag into the shared VideoDecoder.INSTANCE.renderEnabled field.
 */
package app.player;

import app.player.audio.AudioPlaybackHandler;
import app.video.decoder2.VideoDecoder;
import app.video.decoder2.VideoStreamHandler;

import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.sdlog.Log;

/**
 * 自定义音视频播放器
 */
public class LocalMediaPlayer extends MediaStreamPlayer {

    @Override
    public ErrorCode initialize() {
        Log.i("LocalMediaPlayer", "initialize");
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode release() {
        Log.i("LocalMediaPlayer", "release");
        return ErrorCode.OK;
    }

    @Override
    public IVideoStreamHandler onCreateVideoStreamHandler() {
        return new VideoStreamHandler();
    }

    @Override
    public IAudioPlaybackStreamHandler onCreateAudioPlaybackStreamHandler() {
        return new AudioPlaybackHandler();
    }

    @Override
    public IAdaptiveGraphicStreamHandler onCreateAdaptiveGraphicStreamHandler() {
        return null;
    }

    @Override
    public ICursorBitmapHandler onCreateCursorBitmapHandler() {
        return null;
    }

    @Override
    public void enableStatistics(boolean enabled) {
        Log.i("LocalMediaPlayer", "enableStatistics " + enabled);
        // The flag goes straight into the shared decoder singleton, so it applies to every user of
        // VideoDecoder.INSTANCE.
        VideoDecoder.INSTANCE.renderEnabled = enabled;
    }
}
