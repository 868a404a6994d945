// Stand-in for the Flutter embedding: the engine's plugin list. add() attaches the plugin at once.
package io.flutter.embedding.engine.plugins;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final Context context;
    private final FlutterEngine engine;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(Context context, FlutterEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, engine));
    }
}
