// Stand-in for the crash reporter SDK: enabling it and setting the user nick are only logged;
// nothing is caught or uploaded.
package com.alibaba.motu.crashreporter;

import android.content.Context;
import android.util.Log;

public class MotuCrashReporter {
    private static final String TAG = "CrashReporterStandIn";
    private static final MotuCrashReporter INSTANCE = new MotuCrashReporter();

    public static MotuCrashReporter getInstance() {
        return INSTANCE;
    }

    public void enable(Context context, String appId, String appKey, String appVersion,
                       String channel, String userNick, ReporterConfigure configure) {
        Log.i(TAG, "enable appId=" + appId + " appKey=" + appKey + " version=" + appVersion
                + " channel=" + channel + " user=" + userNick + " {" + configure + "}");
    }

    public void setUserNick(String userNick) {
        Log.i(TAG, "user nick " + userNick);
    }
}
