package com.aliyun.wuying.cloudphonecore.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * App-side tracing: each report becomes one trace line handed to the TraceHandler that
 * MyApplication sets. Without a handler, reports are dropped.
 */
public class WyTraceMgr {
    public enum EventType { Reconnect, Disconnect }

    public enum EventStage { ClientStarted }

    public interface TraceHandler {
        boolean addTimedTrace(String trace, String attachment, int duration);

        boolean addLinkTimedTrace(String trace, String attachment, int duration, int symbolType, String symbolId, String symbolName, boolean isLinkTrace);

        boolean addTrace(String value);
    }

    public static TraceHandler handler;
    /**
     * The picture quality last reported, so a switch is traced only when it changes.
     */
    public static int currentQuality = -1;

    public static void setTraceHandler(TraceHandler traceHandler) {
        handler = traceHandler;
    }

    public static Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("platform", "android");
        return params;
    }

    public static void report(String event, String result, Map<String, String> params, String source, String extra) {
        add("event=" + event + ",result=" + result + ",source=" + source + ",extra=" + extra + "," + params);
    }

    public static void report(EventType type, EventStage stage, boolean success, int code, String message) {
        add("event=" + type + ",stage=" + stage + ",success=" + success + ",code=" + code + ",message=" + message);
    }

    private static void add(String trace) {
        TraceHandler h = handler;
        if (h != null) {
            h.addTrace(trace);
        }
    }
}
