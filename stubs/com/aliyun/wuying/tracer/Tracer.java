// Stand-in for the maker's device tracer SDK: setup and every trace are only logged; nothing is
// sent.
package com.aliyun.wuying.tracer;

import android.util.Log;

public class Tracer {
    private static final String TAG = "TracerStandIn";

    public static void setup(TracerConfig config) {
        Log.i(TAG, "setup " + config.getProductConfig() + ", " + config.getDeviceConfig()
                + ", key " + (config.getKeyConfig() != null ? "set" : "missing"));
    }

    public static void add(String trace) {
        Log.i(TAG, "trace " + trace);
    }

    public static void addTraceWithTiming(String trace, String attachment, int duration) {
        Log.i(TAG, "trace " + trace + " [" + attachment + "] " + duration);
    }

    public static void addLinkTraceWithTiming(String trace, LinkSymbol symbol, String attachment, int duration) {
        Log.i(TAG, "trace " + trace + " " + symbol + " [" + attachment + "] " + duration);
    }
}
