/*
 * Handles a popup's dismissal. It runs and clears the one-shot dismissCallback, detaches itself
 * from the PopupWindow, then calls release, so the next show must install both again.
 */
package app.ui.popup;

import android.widget.PopupWindow;

public class PopupDismissListener implements PopupWindow.OnDismissListener {

    public final BasePopupWindow popup;

    public PopupDismissListener(BasePopupWindow popup) {
        this.popup = popup;
    }

    @Override
    public void onDismiss() {
        if (popup.dismissCallback != null) {
            popup.dismissCallback.onDismiss();
        }

        if (popup.popupWindow != null) {
            popup.popupWindow.setOnDismissListener(null);
        }
        popup.dismissCallback = null;
        popup.release();
    }
}
