/*
 * Receives configuration changes as a key and string value.
 */
package app.talmevik.session;

public interface SessionConfigListener {
    void onConfigChanged(String key, String value);
}
