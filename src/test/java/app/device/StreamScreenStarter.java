package app.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.aliyun.wuying.cloudphone.EntryFlowTest;
import com.aliyun.wuying.cloudphone.MainActivity;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/**
 * Opens the stream screen from the app's own start (consent, Flutter login, the native route),
 * with fresh singletons for the sensor and phone channels.
 */
public final class StreamScreenStarter {
    private StreamScreenStarter() {
    }

    public static StreamViewActivity open() {
        return start(EntryFlowTest.sessionArgs(2)).get();
    }

    /**
     * The stream screen's controller, for tests that drive its lifecycle, launched with the given
     * session arguments.
     */
    public static ActivityController<StreamViewActivity> start(Map<String, Object> sessionArgs) {
        app.secure.storage.FlutterPrefs.instance = null;
        app.secure.storage.FlutterPrefs.getInstance().init(RuntimeEnvironment.getApplication());
        app.prefs.FlutterPrefs.instance = null;
        SensorUtil.instance = null;
        AdbShellChannel.instance = null;
        PhoneControlChannel.instance = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        if (main.agreementDialog != null && main.agreementDialog.isAdded()) {
            main.agreementDialog.confirmButton.performClick();
            idle();
        }
        shadowOf(main).getNextStartedActivity();
        FlutterBoost.instance().pushNativeRouteFromFlutter(new FlutterBoostRouteOptions.Builder()
                .pageName("StreamViewActivity").arguments(sessionArgs).requestCode(7).build());
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The route and login starts are also kept as starts for a result; the screen begins with none.
        while (shadowOf(main).getNextStartedActivityForResult() != null) {
            // drained
        }
        ActivityController<StreamViewActivity> controller = Robolectric.buildActivity(StreamViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
