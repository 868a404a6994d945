/*
 * Plays the SDK's non-OPUS audio frames through an AudioTrack held in an AudioTrackWrapper.
 * initAudio must run first: until then wrapper is null and every call does nothing and returns OK.
 * The track is created lazily from the first non-OPUS frame's sample rate, as stereo 16-bit PCM in
 * stream mode. Volume and mute are kept in the wrapper, so values set before the track exists are
 * applied when it is created. Start and stop map to play and pause, and deInitAudio and release
 * both free the track.
 */
package app.player.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.aliyun.wuying.aspsdk.aspengine.AFrame;
import com.aliyun.wuying.aspsdk.aspengine.AudioMode;
import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.MediaStreamPlayer;
import com.aliyun.wuying.sdlog.Log;

/**
 * Audio playback handler
 */
public class AudioPlaybackHandler implements MediaStreamPlayer.IAudioPlaybackStreamHandler {

    /**
     * Null before initAudio.
     */
    public AudioTrackWrapper wrapper;

    @Override
    public ErrorCode deInitAudio() {
        // Only the track is released; the wrapper and its volume and mute stay, and the next
        // non-OPUS frame creates a new track.
        Log.i("AudioPlaybackStreamHandler", "deInitAudio");
        if (wrapper != null) {
            Log.i("AudioTrackPlayer", "deinit");
            if (wrapper.audioTrack != null) {
                wrapper.audioTrack.release();
                wrapper.audioTrack = null;
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public long getAudioPlaybackLatency() {
        return 0;
    }

    @Override
    public ErrorCode initAudio() {
        Log.i("AudioPlaybackStreamHandler", "initAudio");
        // Each call replaces the wrapper, which resets volume to 1.0 and muted to false.
        wrapper = new AudioTrackWrapper();
        Log.i("AudioTrackPlayer", "init");
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode pushAudioPlaybackFrame(AFrame frame) {
        if (wrapper != null) {
            Log.d("AudioTrackPlayer", "pushAudioPlaybackFrame " + frame.toString());
            // OPUS frames are not played; they return OK without being written.
            if (frame.mode != AudioMode.OPUS) {
                // 首次收到非 OPUS 帧时按帧采样率创建 AudioTrack
                if (wrapper.audioTrack == null) {
                    // Later frames go to the same track at this first frame's sample rate, for
                    // example 48000 Hz if that was the first frame's frequency.
                    int minBufferSize = AudioTrack.getMinBufferSize(frame.frequency, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                    wrapper.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frame.frequency, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                    wrapper.audioTrack.play();
                    // This applies a volume or mute that arrived before the track existed.
                    wrapper.audioTrack.setVolume(wrapper.muted ? 0.0f : wrapper.volume);
                }
                if (wrapper.audioTrack != null) {
                    // frame.size bytes are written from offset 0. A negative result is an error
                    // code; it is logged, and OK is still returned.
                    int ret = wrapper.audioTrack.write(frame.frame, 0, frame.size);
                    if (ret < 0) {
                        Log.e("AudioTrackPlayer", "Failed to write audio data due to " + ret);
                    }
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode release() {
        if (wrapper != null) {
            Log.i("AudioTrackPlayer", "deinit");
            if (wrapper.audioTrack != null) {
                wrapper.audioTrack.release();
                wrapper.audioTrack = null;
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode startAudioPlayback() {
        Log.i("AudioPlaybackStreamHandler", "startAudioPlayback");
        if (wrapper != null) {
            Log.i("AudioTrackPlayer", "startAudioPlayback");
            if (wrapper.audioTrack != null) {
                // play resumes a track that stopAudioPlayback paused.
                wrapper.audioTrack.play();
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode stopAudioPlayback() {
        Log.i("AudioPlaybackStreamHandler", "stopAudioPlayback");
        if (wrapper != null) {
            Log.i("AudioTrackPlayer", "stopAudioPlayback");
            if (wrapper.audioTrack != null) {
                wrapper.audioTrack.pause();
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode updateAudioPlaybackMute(int enabled) {
        Log.i("AudioPlaybackStreamHandler", "updateAudioPlaybackMute " + enabled);
        if (wrapper != null) {
            Log.i("AudioTrackPlayer", "updateAudioPlaybackMute " + enabled);
            // Any non-zero value mutes. The flag is stored so that a later track creation or
            // volume change keeps the mute.
            wrapper.muted = enabled != 0;
            if (wrapper.audioTrack != null) {
                int ret = wrapper.audioTrack.setVolume(enabled != 0 ? 0.0f : wrapper.volume);
                if (ret < 0) {
                    Log.e("AudioTrackPlayer", "Failed to set audio mute due to " + ret);
                }
            }
        }
        return ErrorCode.OK;
    }

    @Override
    public ErrorCode updateAudioPlaybackVol(int vol) {
        Log.i("AudioPlaybackStreamHandler", "updateAudioPlaybackVol " + vol);
        if (wrapper != null) {
            Log.i("AudioTrackPlayer", "updateAudioPlaybackVol " + vol);
            // The volume is scaled from 0..65535 to 0..1: 65535 gives 1.0 and 32768 gives about
            // 0.5.
            wrapper.volume = vol / 65535.0f;
            if (wrapper.audioTrack != null) {
                // While muted, the new volume is stored but the track stays at 0.
                int ret = wrapper.audioTrack.setVolume(wrapper.muted ? 0.0f : wrapper.volume);
                if (ret < 0) {
                    Log.e("AudioTrackPlayer", "Failed to set audio volume due to " + ret);
                }
            }
        }
        return ErrorCode.OK;
    }
}
