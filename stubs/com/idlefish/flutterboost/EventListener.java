// Stand-in for FlutterBoost: a native listener for events the Dart side sends under a key.
package com.idlefish.flutterboost;

import java.util.Map;

public interface EventListener {
    void onEvent(String key, Map<String, Object> args);
}
