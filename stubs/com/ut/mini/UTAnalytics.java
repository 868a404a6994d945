// Stand-in for the analytics SDK: starting it only logs what the app's callbacks answer; nothing
// is tracked or sent.
package com.ut.mini;

import android.app.Application;
import android.util.Log;

public class UTAnalytics {
    private static final UTAnalytics INSTANCE = new UTAnalytics();

    public static UTAnalytics getInstance() {
        return INSTANCE;
    }

    /** Starts analytics with the app's settings callbacks (channel, version, app key, flags). */
    public void h(Application app, g.l.a.a_2 settings) {
        Log.i("AnalyticsStandIn", "start channel=" + settings.a() + " version=" + settings.b()
                + " appKey=" + settings.d() + " debug=" + settings.g());
    }
}
