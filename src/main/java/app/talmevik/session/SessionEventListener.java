/*
 * Receives a reconnect notice with a desktop id and reason code.
 */
package app.talmevik.session;

public interface SessionEventListener {
    void onReconnect(String desktopId, int reason);
}
