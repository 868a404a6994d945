// Stand-in for the Flutter embedding: the background modes a Dart page container can be launched
// with. The stand-in page only records the choice in its intent.
package io.flutter.embedding.android;

public class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }
}
