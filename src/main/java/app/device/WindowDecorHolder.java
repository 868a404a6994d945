/*
 * Keeps the decor view of a dialog's or an activity's window, cast to ViewGroup; attachWindow can
 * be called again to switch to another window.
 */
package app.device;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;

public class WindowDecorHolder {
    public ViewGroup decorView;

    public final void attachWindow(Window window) {
        decorView = (ViewGroup) window.getDecorView();
    }

    public WindowDecorHolder(Dialog dialog) {
        attachWindow(dialog.getWindow());
    }
    public WindowDecorHolder(Activity activity) {
        attachWindow(activity.getWindow());
    }
}
