/*
 * Forwards generic motion events, such as hover or scroll, from a dialog's root view to the stream
 * activity. The event is shifted by the root's position in its window so its coordinates match the
 * activity. It returns false, so the view still handles the event.
 */
package app.stream.dialog;

import android.view.MotionEvent;
import android.view.View;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import java.lang.ref.WeakReference;

public class GenericMotionForwarder implements View.OnGenericMotionListener {
    public final BaseDialog dialog;

    public GenericMotionForwarder(BaseDialog baseDialog) {
        dialog = baseDialog;
    }

    @Override
    public boolean onGenericMotion(View view, MotionEvent motionEvent) {
        int[] location = new int[2];
        if (dialog.rootView != null) {
            dialog.rootView.getLocationInWindow(location);
        }
        // The event is moved in place. With no root view the offset stays 0,0 and the event passes
        // through unchanged.
        motionEvent.offsetLocation(location[0], location[1]);
        if (dialog.getPresenter() != null) {
            DialogManager presenter = dialog.getPresenter();
            WeakReference<StreamViewActivity> activityRef = presenter.activityRef;
            if (activityRef != null && activityRef.get() != null) {
                presenter.activityRef.get().dispatchGenericMotionEvent(motionEvent);
            }
        }
        return false;
    }
}
