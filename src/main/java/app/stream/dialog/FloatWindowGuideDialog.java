/*
 * Shows a guide dialog through the manager's fragment manager and closes it when either of its two
 * buttons is tapped. setupViews wires both buttons to onClick, which vibrates and dismisses at
 * once. Only for the open button, and only when a listener is set, onClick also enables the
 * floating view on the activity held by the listener.
 */
package app.stream.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.VibrateUtil;
import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;
import app.stream.callback.ActivityHolder;

import com.aliyun.wuying.sdlog.Log;

public class FloatWindowGuideDialog extends BaseDialog implements View.OnClickListener {

    public GuideListener guideListener;

    public interface GuideListener {
    }

    /**
     * Returns null without showing when the manager has no fragment manager; otherwise showNow
     * adds the dialog synchronously and returns this instance.
     */
    public FloatWindowGuideDialog show(DialogManager manager) {
        if (manager.getFragmentManager() == null) {
            return null;
        }
        super.showNow(manager.getFragmentManager(), "FloatWindowGuideDialog");
        Log.i("FloatWindowGuideDialog", "show " + this);
        return this;
    }

    @Override
    public void dismissNow() {
        Log.i("FloatWindowGuideDialog", "dismissNow " + this);
        dismissInternal(false);
    }

    @Override
    public void onClick(View v) {
        VibrateUtil.startFeedbackVibration();
        dismissNow();
        if (guideListener == null) {
            return;
        }
        // Only the open button goes further: guideListener is used as an ActivityHolder, and
        // setFloatViewEnabled is called on its activity with three true arguments.
        if (v.getId() != ViewIds.float_open_btn) {
            return;
        }
        ((ActivityHolder) this.guideListener).activity.setFloatViewEnabled(true, true, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FloatWindowGuideDialog", "onCreateView @ " + this);
        return inflater.inflate(LayoutIds.dialog_float_guide, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("FloatWindowGuideDialog", "onDestroy " + this);
    }

    @Override
    public void setupViews() {
        setOnClickListenerById(ViewIds.float_close_btn, this);
        setOnClickListenerById(ViewIds.float_open_btn, this);
    }
}
