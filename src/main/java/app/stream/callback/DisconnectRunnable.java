/*
 * Ends a reconnect attempt on the stream activity. It reports a cancelled reconnect when one was
 * in progress and a disconnect is requested, then clears the reconnecting flag. It tears down the
 * reconnect dialog unless the activity is paused, and asks for a disconnect when told to.
 */
package app.stream.callback;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.utils.WyTraceMgr;

public class DisconnectRunnable implements Runnable {
    public final StreamViewActivity activity;
    public final boolean sendDisconnect;

    public DisconnectRunnable(StreamViewActivity activity, boolean sendDisconnect) {
        this.activity = activity;
        this.sendDisconnect = sendDisconnect;
    }

    @Override
    public void run() {
        // Reconnecting must be read before it is cleared below, or the cancel traces would never
        // be sent.
        if (activity.reconnecting && sendDisconnect) {
            WyTraceMgr.report(WyTraceMgr.EventType.Reconnect, WyTraceMgr.EventStage.ClientStarted, true, 0, "用户取消回连");
            WyTraceMgr.report(WyTraceMgr.EventType.Disconnect, null, true, 0, "用户取消回连");
        }
        activity.reconnecting = false;
        if (!activity.paused) {
            activity.dismissReconnectDialog();
            activity.destroyReconnectDialog();
        }
        if (sendDisconnect) {
            activity.disconnectAsp("disconnect");
        }
    }

}
