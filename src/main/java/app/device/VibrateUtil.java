/*
 * Device helpers: a feedback vibration run on its own thread, a custom toast rotated to the stored
 * screen orientation, and access to the system vibrator, which needs AppContext.context to be set.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import app.core.AppContext;
import app.prefs.FlutterPrefs;

import com.aliyun.wuying.sdlog.Log;

import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;

public class VibrateUtil {
    public static void startFeedbackVibration() {
        // Each call starts a new thread, so the preference read and the vibrate call run off the
        // caller's thread.
        new Thread(new VibrateFeedbackTask()).start();
    }

    public static void showToast(Context c, String toast) {
        // rotation of the screen in degrees
        int orientation = FlutterPrefs.getInstance().getInt("current_orientation", 0);
        final View view = LayoutInflater.from(c.getApplicationContext()).inflate(LayoutIds.toast_layout, null);
        ((TextView)view.findViewById(ViewIds.toast_text)).setText(toast);

        // The view rotates about its centre, so at 90 or 270 degrees the area it draws no longer
        // matches its laid-out width and height.
        view.setRotation(orientation);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs after the first layout, once sizes are known. Example: a 400x100 view at 90
                // degrees gets x = (100 - 400) / 2 = -150, and at 270 degrees x = 150. The
                // listener removes itself, so the shift happens only once.
                if (orientation == 90) {
                    float translationX = (view.getHeight() - view.getWidth()) / 2.0f;
                    view.setX(translationX);
                } else if (orientation == 270) {
                    float translationX = (view.getHeight() - view.getWidth()) / 2.0f;
                    view.setX(-translationX);
                }

                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        Toast result = new Toast(c.getApplicationContext());
        result.setDuration(Toast.LENGTH_SHORT);
        result.setView(view);
        result.show();
    }

    public static Vibrator getVibrator(){
        // API 31 and later reads the default vibrator through VibratorManager, and older versions
        // use the vibrator service; either path may give null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vibratorManager = AppContext.context.getSystemService(VibratorManager.class);
            return vibratorManager == null ? null : vibratorManager.getDefaultVibrator();
        }
        else{
            return (Vibrator) AppContext.context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    public static boolean hasVibrator(){
        Vibrator vibrator = getVibrator();
        // False when there is no vibrator service or the hardware reports no vibrator.
        boolean res = vibrator != null && vibrator.hasVibrator();
        Log.i("VibrateUtil", "hasVibrator " + res);
        return res;
    }
}
