/*
 * Process-wide holder for one config listener and one event listener, created lazily under a
 * static lock. Listeners are kept through weak references, so a registrant must be strongly held
 * elsewhere or the getters start returning null; they also return null before any setter runs.
 * Each setter replaces the previous listener.
 */
package app.talmevik.session;

import java.lang.ref.WeakReference;

public class SessionRegistry {

    public static Object lock = new Object();
    public static SessionRegistry instance = null;
    
    public WeakReference<SessionConfigListener> configListenerRef;
    public WeakReference<SessionEventListener> eventListenerRef;

    public static SessionRegistry getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SessionRegistry();
            }
        }
        return instance;
    }

    public SessionEventListener getEventListener() {
        return (this.eventListenerRef != null) ? this.eventListenerRef.get() : null;
    }

    public SessionConfigListener getConfigListener() {
        return (this.configListenerRef != null) ? this.configListenerRef.get() : null;
    }

    public void setEventListener(SessionEventListener listener) {
        this.eventListenerRef = new WeakReference<>(listener);
    }

    public void setConfigListener(SessionConfigListener listener) {
        this.configListenerRef = new WeakReference<>(listener);
    }
}
