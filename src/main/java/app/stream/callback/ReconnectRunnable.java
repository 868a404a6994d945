/*
 * Puts the stream activity into reconnect mode. It sets reconnecting, creates the reconnect dialog
 * once and reuses it after that, and shows it and notifies the listener only while the activity is
 * not paused.
 */
package app.stream.callback;

import app.stream.dialog.ReconnectDialog;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

public class ReconnectRunnable implements Runnable {
    public final StreamViewActivity activity;

    public ReconnectRunnable(StreamViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.reconnecting = true;
        if (activity.reconnectDialog == null) {
            Log.i("StreamViewActivity", "createReconnectDialog");
            activity.reconnectDialog = new ReconnectDialog();
        }
        // While paused, the flag and dialog are still prepared, so a later network-available
        // callback can show them.
        if (!activity.paused) {
            activity.showReconnectDialog();
            activity.notifyReconnectListener();
        }
    }
}
