// Stand-in for the Flutter embedding: the messenger between native code and the Dart side. It
// keeps each channel's handler; invokeFromDart() plays a Dart call on a channel.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    synchronized void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Plays a Dart call: the channel's handler gets MethodCall(method, arguments) on the calling
     * thread. A handler that throws is answered with error("error", message, null).
     */
    public RecordedResult invokeFromDart(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        RecordedResult result = new RecordedResult();
        if (handler == null) {
            Log.w("FlutterStandIn", "no handler on channel " + channel + " for " + method);
            result.noHandler();
            return result;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            Log.e("FlutterStandIn", "handler of " + channel + "#" + method + " threw " + e);
            result.thrown = e;
            result.error("error", e.toString(), null);
        }
        return result;
    }
}
