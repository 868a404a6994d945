// Stand-in for FlutterBoost, the host of the Dart pages (which are not in the tree). setup()
// "starts" a stand-in engine and hands it to the callback; the top activity is tracked with
// lifecycle callbacks. The Dart side is played through the *FromFlutter methods, and the events
// native code sends to Flutter are recorded in sentEvents().
package com.idlefish.flutterboost;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.RecordedResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlutterBoost {
    private static final String TAG = "FlutterBoostStandIn";
    /** The id of the one cached engine, put in the page intents. */
    public static final String ENGINE_ID = "boost_engine";
    private static final FlutterBoost INSTANCE = new FlutterBoost();

    public interface Callback {
        void onStart(FlutterEngine engine);
    }

    /** An event native code sent to the Dart side. */
    public static class SentEvent {
        public final String key;
        public final Map<String, Object> args;

        SentEvent(String key, Map<String, Object> args) {
            this.key = key;
            this.args = args;
        }

        @Override
        public String toString() {
            return key + " " + args;
        }
    }

    private FlutterBoostDelegate delegate;
    private FlutterEngine engine;
    private Application trackedApp;
    private EventListener flutterSideListener;
    private final List<Activity> activities = new ArrayList<>();
    private final Map<String, List<EventListener>> listeners = new HashMap<>();
    private final List<SentEvent> sentEvents = new ArrayList<>();

    public static FlutterBoost instance() {
        return INSTANCE;
    }

    public synchronized void setupActivityLifecycleCallback(Application app, boolean ignored) {
        if (trackedApp == app) {
            return;
        }
        trackedApp = app;
        activities.clear();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity a, Bundle state) {
                toTop(a);
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
                toTop(a);
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle out) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                synchronized (FlutterBoost.this) {
                    activities.remove(a);
                }
            }
        });
    }

    private synchronized void toTop(Activity a) {
        activities.remove(a);
        activities.add(a);
    }

    /** Starts the stand-in engine and calls back with it on the calling thread. */
    public void setup(Application app, FlutterBoostDelegate delegate, Callback callback,
                      FlutterBoostSetupOptions options) {
        FlutterEngine started;
        synchronized (this) {
            setupActivityLifecycleCallback(app, false);
            this.delegate = delegate;
            listeners.clear();
            engine = new FlutterEngine(app);
            started = engine;
        }
        Log.i(TAG, "engine started: " + started);
        if (callback != null) {
            callback.onStart(started);
        }
    }

    /** The activity most recently created or resumed and not yet destroyed, or null. */
    public synchronized Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    public synchronized void addEventListener(String key, EventListener listener) {
        List<EventListener> list = listeners.get(key);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(key, list);
        }
        list.add(listener);
    }

    /** Records the event (see sentEvents()) and passes it to the Flutter-side listener, if set. */
    public void sendEventToFlutter(String key, Map<String, Object> args) {
        EventListener side;
        synchronized (this) {
            sentEvents.add(new SentEvent(key, args));
            side = flutterSideListener;
        }
        Log.i(TAG, "event to Flutter: " + key + " " + args);
        if (side != null) {
            side.onEvent(key, args);
        }
    }

    // ---- The Dart side, played by tests and the start example ----

    public synchronized FlutterEngine engine() {
        return engine;
    }

    public synchronized FlutterBoostDelegate delegate() {
        return delegate;
    }

    /** Plays a Dart call on a method channel; the handler runs on the calling thread. */
    public RecordedResult invokeMethodFromFlutter(String channel, String method, Object arguments) {
        FlutterEngine e = engine();
        if (e == null) {
            throw new IllegalStateException("engine not started");
        }
        return e.getBinaryMessenger().invokeFromDart(channel, method, arguments);
    }

    /** Plays a Dart event: the listeners added under key get it. Returns how many got it. */
    public int sendEventFromFlutter(String key, Map<String, Object> args) {
        List<EventListener> targets;
        synchronized (this) {
            List<EventListener> list = listeners.get(key);
            targets = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        Map<String, Object> a = args != null ? args : new HashMap<>();
        for (EventListener l : targets) {
            l.onEvent(key, a);
        }
        return targets.size();
    }

    /** Plays the Dart side opening a native page: delegate.pushNativeRoute(options). */
    public void pushNativeRouteFromFlutter(FlutterBoostRouteOptions options) {
        delegate().pushNativeRoute(options);
    }

    /** Plays the Dart side opening another Dart page: delegate.pushFlutterRoute(options). */
    public void pushFlutterRouteFromFlutter(FlutterBoostRouteOptions options) {
        delegate().pushFlutterRoute(options);
    }

    /** A copy of the events sent to Flutter so far, oldest first. */
    public synchronized List<SentEvent> sentEvents() {
        return new ArrayList<>(sentEvents);
    }

    public synchronized void clearSentEvents() {
        sentEvents.clear();
    }

    /** Set by whoever plays the Dart side to hear sendEventToFlutter as it happens. */
    public synchronized void setFlutterSideListener(EventListener listener) {
        flutterSideListener = listener;
    }

    /** Forgets engine, delegate, listeners, events and tracked activities (between tests). */
    public synchronized void reset() {
        delegate = null;
        engine = null;
        trackedApp = null;
        flutterSideListener = null;
        activities.clear();
        listeners.clear();
        sentEvents.clear();
    }
}
