/*
 * Declares the operations a stream controller exposes: querying its mode, level, label, session id
 * and status flags, and acting on it by showing, hiding, refreshing, reconnecting, toggling full
 * screen and releasing.
 */
package app.device;

public interface StreamControl {
    int getMode();

    boolean isReady();

    void show();

    boolean isConnected();

    boolean isRecording();

    boolean isSupported();

    void hide();

    String getStatus();

    boolean isVisible();

    void refresh();

    String getSessionId();

    boolean isEnabled();

    void reconnect();

    boolean isLocked();

    boolean isFullScreen();

    void toggleFullScreen();

    void release();

    int getLevel();

    String getLabel();

    boolean isMuted();

    boolean isActive();
}
