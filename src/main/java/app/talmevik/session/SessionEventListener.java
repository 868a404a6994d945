package app.talmevik.session;

/**
 * Receives integer-valued events keyed by name. SessionRegistry holds it only weakly.
 */
public interface SessionEventListener {
    void onEvent(String key, int value);
}
