/*
 * Non-cancelable overlay shown while the stream reconnects, with a spinning indicator and a stop
 * button that disconnects the host stream activity. The spinner starts in onViewCreated and is
 * cleared in onDestroyView.
 */
package app.stream.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

import app.resource.ids.AttrIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;
import app.stream.callback.DisconnectRunnable;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import androidx.fragment.app.DialogFragment;

public class ReconnectDialog extends DialogFragment {
    public View reconnectView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ReconnectDialog", "onCreateView " + this);
        // The window is set up here, before the view is inflated. It gets a transparent
        // background, and both back-press and outside-touch cancellation are turned off, so only
        // the stop button can end it.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        }
        return inflater.inflate(LayoutIds.dialogReconnect, container, false);
    }

    @Override
    public void onDestroyView() {
        Log.d("ReconnectDialog", "#onDestroyView " + this);
        super.onDestroyView();
        // Clears the rotation started in onViewCreated.
        reconnectView.clearAnimation();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("ReconnectDialog", "#onViewCreated " + this);
        super.onViewCreated(view, savedInstanceState);
        Animation rotate = AnimationUtils.loadAnimation(requireContext(), AttrIds.loadingRotate);
        // Linear interpolation keeps the spin at a constant speed across repeats.
        rotate.setInterpolator(new LinearInterpolator());
        reconnectView = view.findViewById(ViewIds.reconnectLoading);
        reconnectView.startAnimation(rotate);

        view.findViewById(ViewIds.reconnectStop).setOnClickListener(this::onStopClick);
    }

    public final void onStopClick(View view) {
        // The host activity is cast to StreamViewActivity, and the cast throws for any other host.
        // If the fragment is detached, the activity is null and nothing happens.
        StreamViewActivity activity = (StreamViewActivity) getActivity();
        if (activity != null) {
            Log.i("StreamViewActivity", "stopReconnect");
            // The disconnect runs on the UI thread through DisconnectRunnable, with the flag set
            // to true.
            activity.runOnUiThread(new DisconnectRunnable(activity, true));
        }
    }

}
