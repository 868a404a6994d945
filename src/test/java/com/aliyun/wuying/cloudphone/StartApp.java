/*
 * Drives the screens one after another in a single test. Robolectric starts no activity by itself,
 * so each next activity is built from the Intent the previous one recorded as started. The main
 * looper is drained after every step so posted work and fragment transactions finish before a view
 * is read. shot() then draws the chosen window's decor view into a PNG file.
 */
package com.aliyun.wuying.cloudphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.enterprise.flutterboost.MyFlutterBoostActivity;
import com.idlefish.flutterboost.FlutterBoost;
import com.idlefish.flutterboost.FlutterBoostRouteOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The start: runs the app in Robolectric as a user would (launcher, consent, Flutter login, the
 * Dart side's uuid call and native route with the session arguments of src/test/resources/
 * session.json), opens the exit notice from the float menu and the hotkey panel from the keyboard,
 * and saves a screenshot of each screen under target/start/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its window has
        // a decor view to draw.
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        idle();
        // The consent dialog is found by its fragment tag. When it is absent (null), the consent
        // step is skipped and the login Intent is read at once.
        DialogFragment consent = (DialogFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("AgreementDialog");
        if (consent != null) {
            shot(consent.getDialog().getWindow().getDecorView(), "1-consent");
            ((MainActivity) main).agreementDialog.confirmButton.performClick();
            idle();
        }
        // getNextStartedActivity returns the Intent the launcher activity asked to start, which is
        // then built by hand as the next activity.
        Intent login = shadowOf(main).getNextStartedActivity();
        Activity flutter = Robolectric.buildActivity(MyFlutterBoostActivity.class, login).setup().get();
        idle();
        shot(flutter.getWindow().getDecorView(), "2-flutter-login");

        Map<String, Object> uuid = new HashMap<>();
        uuid.put("uuid", "demo-user");
        // Calls the channel method as the Dart side would, with the map {"uuid": "demo-user"}, and
        // prints the value of the returned result.
        System.out.println("onUuidChanged -> " + FlutterBoost.instance().invokeMethodFromFlutter(
                "com.aliyun.wuying.enterprise/boost_plugin", "onUuidChanged", uuid).value);

        String json = new String(Files.readAllBytes(Paths.get("src/test/resources/session.json")), "UTF-8");
        // The parsed object is copied into a HashMap so the route gets a plain Map<String, Object>
        // rather than fastjson's JSON object.
        Map<String, Object> args = new HashMap<>(JSON.parseObject(json));
        FlutterBoost.instance().pushNativeRouteFromFlutter(new FlutterBoostRouteOptions.Builder()
                .pageName("StreamViewActivity").arguments(args).requestCode(1).build());
        // The native route ends as an Intent started from the Flutter activity, so it is read from
        // that activity's shadow.
        Intent streamIntent = shadowOf(flutter).getNextStartedActivity();
        StreamViewActivity stream = Robolectric.buildActivity(StreamViewActivity.class, streamIntent).setup().get();
        idle();
        System.out.println("stream connected: " + stream.isStreamConnected());
        shot(stream.getWindow().getDecorView(), "3-stream-connected");

        // The float menu's exit button asks first: the notice, upright, with its action and Cancel.
        stream.dialogManager.showDialog("float_menu");
        idle();
        stream.dialogManager.floatMenuDialog.findView(app.resource.ids.ViewIds.exitId).performClick();
        // The click has its effect only after this idle(), which lets the notice dialog's fragment
        // be added before its window is read.
        idle();
        shot(stream.dialogManager.noticeDialog.getDialog().getWindow().getDecorView(), "4-exit-notice");

        // The keyboard's hotkey switch opens the hotkey panel.
        stream.dialogManager.showDialog("keyboard");
        idle();
        stream.dialogManager.keyboardDialog.rootView.findViewById(app.resource.ids.ViewIds.key_hotkey).performClick();
        idle();
        shot(stream.dialogManager.hotkeyDialog.getDialog().getWindow().getDecorView(), "5-hotkeys");
    }

    /**
     * Runs the tasks queued on the main looper, such as fragment transactions and posted
     * callbacks, so each step sees the result of the one before.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void shot(View view, String name) throws Exception {
        // A view not yet laid out reports width 0. It is then measured at exactly 1080 wide with
        // at most 1920 high, and the bitmap takes its measured height. For example, a dialog that
        // measures 700 high gives a 1080x700 image. Only a zero width triggers measuring, so a
        // view with width but zero height is drawn into a 1920-high bitmap.
        int w = view.getWidth() > 0 ? view.getWidth() : 1080;
        int h = view.getHeight() > 0 ? view.getHeight() : 1920;
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, w, view.getMeasuredHeight());
            // Bitmap.createBitmap rejects a height of 0, so an empty view still gives a
            // 1-pixel-high image.
            h = Math.max(1, view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        // mkdirs does nothing when the folder exists, and FileOutputStream truncates, so repeated
        // runs overwrite files of the same name.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start/" + name + ".png");
    }
}
