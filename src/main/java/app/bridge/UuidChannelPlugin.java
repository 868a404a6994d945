/*
 * Lets Flutter report a changed user identifier to the native application over a method channel.
 * While attached to an engine it handles onUuidChanged by passing the uuid to
 * MyApplication.initUser and replying true, or replying false if no uuid argument was sent; any
 * other method is answered as not implemented.
 */
package app.bridge;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.aliyun.wuying.cloudphone.MyApplication;
import com.idlefish.flutterboost.FlutterBoost;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

public class UuidChannelPlugin implements FlutterPlugin, MethodCallHandler{
    public MethodChannel channel = null;
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        // The channel name must match the one used on the Dart side for calls to arrive.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.aliyun.wuying.enterprise/boost_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler before dropping the channel stops further calls reaching this
        // instance after detach.
        channel.setMethodCallHandler(null);
        channel = null;
    }
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        if (call.method.equals("onUuidChanged")) {
                if (call.hasArgument("uuid")) {
                    String uuid = call.argument("uuid");
                    // Needs FlutterBoost to have a current activity in order to reach the
                    // application object.
                    Activity activity = FlutterBoost.instance().currentActivity();
                    MyApplication application = (MyApplication)activity.getApplication();
                    application.initUser(uuid);
                    result.success(true);
                } else {
                    result.success(false);
                }

        } else {
            result.notImplemented();
        }

    }

}
