/*
 * Shows a modal notice with a title, an optional hint, a message, an optional checkbox and two
 * buttons, sized to 40 percent of the screen's long side. Callers show it through a DialogManager,
 * then fill it with setTitle, setMessage, setHint, showCheckBox and setLoading. Those setters do
 * nothing while their view fields are null, which holds before setupViews finds the views and
 * again after dismissNow clears them. Pressing either button vibrates, runs the matching listener
 * if one is set, and dismisses the dialog.
 */
package app.stream.dialog;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.device.ScreenSizeUtil;
import app.device.VibrateUtil;
import app.prefs.FlutterPrefs;
import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.sdlog.Log;

public class NoticeDialog extends BaseDialog {

    public TextView titleView;

    public TextView messageView;
    public TextView hintView;

    public View progressView;

    public TextView statusView;

    /**
     * Copied from ScreenSizeUtil.longSide in setupViews and again on each configuration change, so
     * the width follows rotations and resizes.
     */
    public int screenLongSide;

    /**
     * Forty percent of screenLongSide, truncated toward zero: a long side of 2400 gives 960. It is
     * passed to setMoveViewSize with a height of 0.
     */
    public int dialogWidth;


    public NoticeDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("NoticeDialog", "onCreateView @ " + this);
        return  inflater.inflate(LayoutIds.dialogNotice, container, false);
    }

    public CheckBox checkBox;

    /**
     * Mirrors the checkbox while it is shown and is reset to false in dismissNow, so read it
     * before the dialog is dismissed.
     */
    public boolean checked;

    public PositiveListener positiveListener;

    public NegativeListener negativeListener;

    @Override
    public void onDestroy() { super.onDestroy();}

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupViews() {
        screenLongSide = ScreenSizeUtil.longSide;
        dialogWidth = (int) (screenLongSide * 0.4);
        setMoveViewSize(dialogWidth, 0);

        // 消费触摸事件，避免穿透到下层
        findViewInRoot(ViewIds.noticeContent).setOnTouchListener((v, event) -> true);

        hintView = findViewInRoot(ViewIds.noticeHint);
        titleView = findViewInRoot(ViewIds.noticeTitle);
        checkBox = findViewInRoot(ViewIds.noticeCheckBox);
        // The message text is bound to the view with the negative-button id and the status text to
        // the view with the positive-button id, so setMessage and setLoading change the same views
        // that the bind methods make clickable.
        messageView = findViewInRoot(ViewIds.noticeNegative);
        statusView = findViewInRoot(ViewIds.noticePositive);
        progressView = findViewInRoot(ViewIds.noticeProgress);
        // Rotates the content to the orientation saved under "current_orientation", or 90 degrees
        // when nothing is saved.
        findViewInRoot(ViewIds.noticeRotateContainer).setRotation(FlutterPrefs.getInstance().getInt("current_orientation", 90));

        // Buttons are looked up on dialog rather than the root; if dialog is null or lacks the id,
        // that button stays unbound.
        bindNegativeButton();
        bindPositiveButton();
    }

    private void onPositiveClick(View view) {
        VibrateUtil.startFeedbackVibration();
        if (positiveListener != null) {
            positiveListener.onPositiveClick();
        }
        // The listener runs before dismissNow because dismissNow nulls both listener fields.
        this.dismissNow();
    }

    private void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        VibrateUtil.startFeedbackVibration();
        checked = isChecked;
    }

    private void onNegativeClick(View view) {
        VibrateUtil.startFeedbackVibration();
        if (negativeListener != null) {
            negativeListener.onNegativeClick();
        }
        this.dismissNow();
    }

    public void setTitle(String title) {
        if (titleView == null) return;
        titleView.setText(title);
    }

    public void setHint(String hint) {
        if (hintView == null) return;
        // A null or empty hint hides the row with GONE so it takes no space; any other text shows
        // the row.
        if (hint == null || hint.isEmpty()) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(hint);
        }
    }

    public void bindPositiveButton() {
        if (dialog != null && dialog.findViewById(ViewIds.noticePositive) != null) {
            dialog.findViewById(ViewIds.noticePositive).setOnClickListener(this::onPositiveClick);
        }
    }

    public void bindNegativeButton() {
        if (dialog != null && dialog.findViewById(ViewIds.noticeNegative) != null) {
            dialog.findViewById(ViewIds.noticeNegative).setOnClickListener(this::onNegativeClick);

        }
    }

    public void showCheckBox() {
        if (checkBox == null) return;
        checkBox.setVisibility(View.VISIBLE);
        // The change listener is attached only here, so checked stays false unless showCheckBox
        // was called before the user toggles.
        checkBox.setOnCheckedChangeListener(this::onCheckedChanged);
    }

    public void hideCheckBox() {
        if (checkBox == null) return;
        checkBox.setVisibility(View.GONE);
    }

    public interface PositiveListener {
        void onPositiveClick();
    }

    public interface NegativeListener {
        void onNegativeClick();
    }

    public void setLoading(boolean loading) {
        if (statusView == null) return;
        // Loading swaps the status view for the progress view, and false swaps them back.
        statusView.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        if (messageView == null) return;
        messageView.setText(message);
    }

    @Override
    public void dismissNow() {
        // Fields are cleared before dismissal so later setter calls become no-ops and the
        // listeners cannot fire again. The checkbox is unticked first so a reused instance starts
        // unchecked.
        negativeListener = null;
        positiveListener = null;
        hintView = null;
        titleView = null;
        if (checkBox != null) {
            checkBox.setChecked(false);
            checkBox = null;
        }
        checked = false;
        Log.i("NoticeDialog", "dismissNow " + this);
        dismissInternal(false);
    }

    public NoticeDialog show(DialogManager dialogManager) {
        // Returns null instead of showing when the manager has no FragmentManager, so callers must
        // check the result before chaining calls.
        if (dialogManager.getFragmentManager() == null) return null;
        super.showNow(dialogManager.getFragmentManager(), "NoticeDialog");
        Log.i("NoticeDialog", "show " + this);
        return this;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("NoticeDialog", "onConfigurationChanged " + this);
        // Repeats the sizing from setupViews so the width tracks the new long side after a
        // rotation.
        screenLongSide = ScreenSizeUtil.longSide;
        dialogWidth = (int) (screenLongSide * 0.4);
        setMoveViewSize(dialogWidth, 0);
    }
}
