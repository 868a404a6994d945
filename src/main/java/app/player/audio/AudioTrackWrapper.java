package app.player.audio;

import android.media.AudioTrack;

// AudioTrackWrapper 保存 AudioTrack 及当前音量
public class AudioTrackWrapper {
    public AudioTrack audioTrack = null;
    /**
     * Gain from 0.0 to 1.0, kept across mute so unmute can restore it.
     */
    public float volume = 1.0f;
    /**
     * Set by updateAudioPlaybackMute, so a track created later or a volume change keeps the mute.
     */
    public boolean muted = false;
}
