/*
 * Callback contract for readiness, status map updates and error text.
 */
package app.talmevik.session;

import java.util.Map;

public interface SessionCallback {
    void onReady();

    void onStatusChanged(Map<String, Object> status);

    void onError(String error);
}
