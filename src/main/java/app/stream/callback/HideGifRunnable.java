/*
 * Hides the stream activity's loading view and stops and drops its loading GIF, but only when the
 * functionality reports draggable. Otherwise it does nothing.
 */
package app.stream.callback;

import android.view.View;

import app.core.AppContext;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.view.GifView;

public class HideGifRunnable implements Runnable {
    public final StreamViewActivity activity;

    public HideGifRunnable(StreamViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (AppContext.functionality.isDraggable()) {
            View loadingView = activity.loadingView;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            GifView gifView = activity.loadingGifView;
            if (gifView != null) {
                // Stop the animation before dropping the reference
                if (!gifView.paused) {
                    gifView.paused = true;
                    gifView.invalidate();
                }
                // Clearing the field makes a second run skip the GIF. A null view or GIF is
                // skipped without error.
                activity.loadingGifView = null;
            }
        }
    }
}
