/*
 * Passes key events from a dialog to the stream activity, but only while a live dialog manager and
 * activity exist and the activity's firstLaunch flag is set. Down events go to the activity's
 * onKeyDown. For the volume keys, they also step the music stream volume with the system volume UI
 * shown. Up events go to onKeyUp. In that case the key counts as handled; otherwise false lets the
 * dialog treat it normally.
 */
package app.stream.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.KeyEvent;

import app.core.AppContext;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;

public class KeyEventForwarder implements DialogInterface.OnKeyListener {
    public final BaseDialog dialog;

    public KeyEventForwarder(BaseDialog baseDialog) {
        dialog = baseDialog;
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
        Log.i("BaseDialog", "onKey => " + keyEvent);
        if (dialog.getPresenter() != null) {
            DialogManager presenter = dialog.getPresenter();
            WeakReference<StreamViewActivity> activityRef = presenter.activityRef;
            // Once this holds, true is returned for any action, including ones that are neither
            // down nor up and are not forwarded.
            if (activityRef != null && activityRef.get() != null && presenter.activityRef.get().firstLaunch) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Each branch reads the weak references again and checks them for null before
                    // use.
                    DialogManager downPresenter = dialog.getPresenter();
                    WeakReference<StreamViewActivity> downRef = downPresenter.activityRef;
                    if (downRef != null && downRef.get() != null) {
                        downPresenter.activityRef.get().onKeyDown(keyEvent.getKeyCode(), keyEvent);
                    }
                    Log.i("BaseDialog", "adjustVolume => " + keyCode);
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                        // Uses the global context, so AppContext.context must be set before a
                        // volume key reaches this point.
                        AudioManager audioManager = (AudioManager) AppContext.context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                        AudioManager audioManager = (AudioManager) AppContext.context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null) {
                            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                        }
                    }
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    DialogManager upPresenter = dialog.getPresenter();
                    WeakReference<StreamViewActivity> upRef = upPresenter.activityRef;
                    if (upRef != null && upRef.get() != null) {
                        upPresenter.activityRef.get().onKeyUp(keyEvent.getKeyCode(), keyEvent);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
