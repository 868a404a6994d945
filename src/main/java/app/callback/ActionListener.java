package app.callback;

/**
 * Marker for the listener a WyFunctionality hands remote-control replies to.
 */
public interface ActionListener {
}
