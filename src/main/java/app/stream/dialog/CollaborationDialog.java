/*
 * Bottom sheet that shows text from a shared remote-control helper. It lets the user copy that
 * text or the helper's url to the clipboard, or toggle the helper and close. Buttons are looked up
 * by id in onCreate, and each is wired only if it exists. onStart opens the sheet fully expanded
 * and refreshes the text each time it is shown.
 */
package app.stream.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.device.RemoteControlDialogHelper;
import app.device.VibrateUtil;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;

public class CollaborationDialog extends BottomSheetDialog {
    public TextView contentText;

    public CollaborationDialog(Context context) {
        super(context);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void copyContent(View view) {
        // Each button action gives haptic feedback before it does its work.
        VibrateUtil.startFeedbackVibration();
        copyToClipboard(RemoteControlDialogHelper.getInstance().getText());
    }

    private void clearAndClose(View view) {
        VibrateUtil.startFeedbackVibration();
        // Toggles the helper before closing the sheet.
        RemoteControlDialogHelper.getInstance().toggle();
        dismiss();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("CollaborationDialog", "onCreate");
        View closeView = findViewById(ViewIds.closeButton);
        if (closeView != null) {
            closeView.setOnClickListener(view -> this.onCloseClick(view));
        }
        // May be null if the layout lacks the view; onStart checks before using it.
        this.contentText = findViewById(ViewIds.contentText);
        View copyContentView = findViewById(ViewIds.copyContentButton);
        if (copyContentView != null) {
            copyContentView.setOnClickListener(view -> this.copyContent(view));
        }
        View copyAddressView = findViewById(ViewIds.copyAddressButton);
        if (copyAddressView != null) {
            copyAddressView.setOnClickListener(view -> this.copyAddress(view));
        }
        View clearView = findViewById(ViewIds.clearButton);
        if (clearView != null) {
            clearView.setOnClickListener(view -> this.clearAndClose(view));
        }
    }

    public void onStart() {
        super.onStart();
        // Expanded on every start, so the sheet does not open partly collapsed.
        getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        TextView textView = this.contentText;
        if (textView != null) {
            // Read again on each start so the shown text matches the helper's current value.
            textView.setText(RemoteControlDialogHelper.getInstance().getText());
        }
    }

    public void copyToClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text",  text);
        // The clip is set and the success toast shown only when a clipboard manager was found;
        // otherwise nothing happens.
        if (cm != null) {
            cm.setPrimaryClip(clip);
            String message = getContext().getString(StringIds.copySuccess);
            VibrateUtil.showToast(getContext(), message);
        }
    }

    public final void copyAddress(View view) {
        VibrateUtil.startFeedbackVibration();
        RemoteControlDialogHelper helper = RemoteControlDialogHelper.getInstance();
        // A null or empty url copies an empty string rather than null.
        copyToClipboard(TextUtils.isEmpty(helper.url) ? "" : helper.url);
    }
}
