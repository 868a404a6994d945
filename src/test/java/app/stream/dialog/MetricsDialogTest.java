/*
 * Drives the metrics panel end to end. Frames are pushed into the stream view, statistics are
 * reported and a few values are set by hand; then each row of the panel's list is read and
 * compared with what it should show. A long press on the panel's title opens the devices panel,
 * and the close button removes the panel.
 */
package app.stream.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;
import app.secure.storage.FlutterPrefs;

import app.device.StreamScreenStarter;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Metrics panel: live statistics of the stream, close, long press to the devices panel. */
@RunWith(RobolectricTestRunner.class)
public class MetricsDialogTest {

    /**
     * Opens the stream screen and lets its posted start-up work run; the other dialog tests in the
     * package use it too.
     */
    static StreamViewActivity openStream() {
        StreamViewActivity stream = StreamScreenStarter.open();
        idle();
        return stream;
    }

    /**
     * Advances the main looper's clock by 100 ms and runs whatever falls due, so delayed UI work
     * such as showing a dialog takes place.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Value text of one row. The row must already be laid out, or findViewHolderForAdapterPosition
     * returns null.
     */
    String tile(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(ViewIds.metricValue)).getText().toString();
    }

    @Test
    public void showsStreamStatisticsClosesAndOpensDevices() {
        StreamViewActivity stream = openStream();
        // 30 frames of 50,000 bytes, 33,000 apart in timestamp: 30 × 50,000 = 1,500,000 bytes,
        // which is why the total download checked below is at least 1.5.
        for (int i = 0; i < 30; i++) {
            stream.streamView.pushVideoFrame(new byte[50_000], i * 33_000L);
        }
        stream.streamView.reportStatistics();
        // Written straight into the statistics the panel reads; at 120 ms the panel shows the
        // value in red, 0xffff0000 in ARGB.
        stream.statisticsInfo.mPingGatewayRttMS = 120;
        // Per-instance picture settings keyed with the instance id acp-1; the panel shows 45 FPS
        // and quality level 1 from them.
        app.prefs.FlutterPrefs.getInstance().putInt("picture_fps_acp-1", 45);
        app.prefs.FlutterPrefs.getInstance().putInt("picture_quality_acp-1", 1);

        stream.dialogManager.showDialog("metrics");
        idle();
        MetricsDialog dialog = stream.dialogManager.metricsDialog;
        assertTrue(dialog.isDialogShowing());
        RecyclerView list = dialog.recyclerView;
        // Without a measure and layout pass the RecyclerView binds no rows, and tile() would find
        // no view holder.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("0ms", tile(list, 0));
        TextView rtt = list.findViewHolderForAdapterPosition(1).itemView.findViewById(ViewIds.metricValue);
        assertEquals("120ms", rtt.getText().toString());
        assertEquals(0xffff0000, rtt.getCurrentTextColor());
        assertEquals(stream.statisticsInfo.mRenderFps + "FPS", tile(list, 2));
        assertEquals("45FPS", tile(list, 3));
        int w = stream.getResources().getDisplayMetrics().widthPixels;
        int h = stream.getResources().getDisplayMetrics().heightPixels;
        // Longer side first, each rounded down to a multiple of 8 by clearing the low three bits:
        // 1083 & ~7 is 1080.
        assertEquals((Math.max(w, h) & ~7) + "x" + (Math.min(w, h) & ~7), tile(list, 4));
        assertEquals(stream.getString(StringIds.qualityLevel1), tile(list, 5));
        assertEquals(stream.getString(StringIds.pictureModeLabel0), tile(list, 6));
        assertEquals("H264", tile(list, 7));
        // The downstream rate is held in MB per second and shown as megabits with two decimals:
        // 0.5 × 8 prints 4.00Mbps.
        assertEquals(String.format("%.2f", stream.statisticsInfo.mDownstreamBandwithMBPerSecond * 8) + "Mbps", tile(list, 9));
        assertTrue(stream.statisticsInfo.mTotalDownstreamBandwidth >= 1.5);
        assertEquals(stream.statisticsInfo.mTotalDownstreamBandwidth + "MB", tile(list, 10));

        // The long press opens the devices panel on top, and the metrics panel stays until its
        // close button is clicked.
        dialog.getDialog().findViewById(ViewIds.metricsTitle).performLongClick();
        idle();
        assertTrue(stream.dialogManager.monitorSettingDialog.isShowing());
        dialog.getDialog().findViewById(ViewIds.closeButton).performClick();
        idle();
        assertFalse(dialog.isAdded());
    }
}
