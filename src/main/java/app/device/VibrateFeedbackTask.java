/*
 * Vibrates for 60 ms as touch feedback when the feedback_key preference allows it.
 */
package app.device;

import android.os.Vibrator;

import app.core.AppContext;
import app.prefs.FlutterPrefs;

public class VibrateFeedbackTask implements Runnable{

    @Override
    public void run() {
        FlutterPrefs prefs = FlutterPrefs.getInstance();
        boolean useFeedback;
        // A stored setting wins; when it is unset, feedback is off if functionality is enabled and
        // on otherwise.
        if(AppContext.functionality.isEnabled()){
            useFeedback = prefs.getBoolean("feedback_key", false);
        }
        else{
            useFeedback = prefs.getBoolean("feedback_key", true);
        }

        if(!useFeedback){
            return;
        }

        Vibrator vibrator = VibrateUtil.getVibrator();
        if(vibrator!=null){
            vibrator.vibrate(60);
        }
    }
}
