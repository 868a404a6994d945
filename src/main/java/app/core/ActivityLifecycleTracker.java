/*
 * Writes one info line under the ActivityLifecycle tag for each lifecycle event it receives,
 * except saving instance state. It keeps no state, so one instance can serve every activity.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.aliyun.wuying.sdlog.Log;

/**
 * Logs the lifecycle of every activity of the process once a session has been launched.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "ActivityLifecycle";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The activity is written through its toString, which gives its class and identity hash
        // unless the activity overrides it.
        Log.i(TAG, "created " + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "started " + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.i(TAG, "resumed " + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.i(TAG, "paused " + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "stopped " + activity);
    }

    /**
     * Left empty, so saving state adds no line to the log.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.i(TAG, "destroyed " + activity);
    }
}
