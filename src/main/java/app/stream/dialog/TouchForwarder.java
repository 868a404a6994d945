/*
 * Forwards touches on a dialog's root view to the stream activity. It shifts the event by the
 * root's position in its window so coordinates match the activity. It returns false, so the root's
 * own touch handling still runs.
 */
package app.stream.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import java.lang.ref.WeakReference;

public class TouchForwarder implements View.OnTouchListener {
    public final BaseDialog dialog;

    public TouchForwarder(BaseDialog baseDialog) {
        dialog = baseDialog;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int[] location = new int[2];
        if (dialog.rootView != null) {
            dialog.rootView.getLocationInWindow(location);
        }
        // The event is moved in place. With no root view the offset stays 0,0 and coordinates are
        // unchanged.
        motionEvent.offsetLocation(location[0], location[1]);
        if (dialog.getPresenter() != null) {
            DialogManager presenter = dialog.getPresenter();
            WeakReference<StreamViewActivity> activityRef = presenter.activityRef;
            if (activityRef != null && activityRef.get() != null) {
                presenter.activityRef.get().dispatchTouchEvent(motionEvent);
            }
        }
        return false;
    }
}
