// Stand-in for the Flutter embedding: the engine that would run the Dart pages. Here it only
// holds the plugin registry and the messenger the plugins' method channels register on.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(context, this);
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** Where method channels register; the Dart side is played through it. */
    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }
}
