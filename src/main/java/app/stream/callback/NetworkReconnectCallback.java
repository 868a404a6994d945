/*
 * Watches connectivity changes for the stream activity. When a network becomes available, it moves
 * to the UI thread and, if a reconnect is in progress, shows the reconnect dialog again and
 * notifies the reconnect listener. Loss and capability changes are only logged.
 */
package app.stream.callback;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

public class NetworkReconnectCallback extends ConnectivityManager.NetworkCallback {
    public final StreamViewActivity activity;

    public NetworkReconnectCallback(StreamViewActivity activity) {
        this.activity = activity;
    }

    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        // Connectivity callbacks arrive off the main thread, so dialog and listener work is posted
        // to the UI thread. Reconnecting is read there, when the posted task runs.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("StreamViewActivity", "Network available isReconnecting: " + activity.reconnecting);
                if (activity.reconnecting) {
                    activity.showReconnectDialog();
                    activity.notifyReconnectListener();
                }
            }
        });
    }

    public void onLost(@NonNull Network network) {
        super.onLost(network);
        Log.d("StreamViewActivity", "Network lost");
    }

    public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {
        super.onCapabilitiesChanged(network, capabilities);
        // Only logs whether the network offers internet and whether it uses Wi-Fi or cellular
        // transport; nothing acts on it.
        Log.d("StreamViewActivity", "Internet: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) + ", WiFi: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) + ", Cellular: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
    }
}
