/*
 * Each test starts from a connected stream screen built from EntryFlowTest's session arguments.
 * FlutterBoost's record of sent events is cleared first, so lastEvent() sees only what the test
 * itself caused. loseStream() simulates a lost connection and returns the reconnect dialog the
 * activity then holds. sendTicket() and networkBack() stand in for the Dart side's answer and the
 * system's network callback. Assertions follow the dialog's fragment state, the reconnecting flag
 * and the last event sent to Flutter while the controller drives lifecycle changes.
 */
package com.aliyun.wuying.cloudphonecore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.device.StreamScreenStarter;
import app.resource.ids.ViewIds;
import app.stream.dialog.ReconnectDialog;

import com.aliyun.wuying.cloudphone.EntryFlowTest;
import com.idlefish.flutterboost.FlutterBoost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The stream connection life: lost stream, reconnect dialog, new ticket, network return, stop and disconnect. */
@RunWith(RobolectricTestRunner.class)
public class StreamReconnectTest {
    /**
     * Kept so tests can pause, stop, resume and destroy the same activity.
     */
    private ActivityController<StreamViewActivity> controller;
    private StreamViewActivity stream;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void openStreamFromApp() {
        controller = StreamScreenStarter.start(EntryFlowTest.sessionArgs(2));
        stream = controller.get();
        // Every test relies on a connected start; this assertion fails the setup otherwise.
        assertTrue(stream.isStreamConnected());
        // Events sent while the screen opened are dropped, so only events from the test step
        // remain.
        FlutterBoost.instance().clearSentEvents();
    }

    private FlutterBoost.SentEvent lastEvent() {
        List<FlutterBoost.SentEvent> events = FlutterBoost.instance().sentEvents();
        // Throws IndexOutOfBoundsException when no event was sent since the last clear.
        return events.get(events.size() - 1);
    }

    private ReconnectDialog loseStream() {
        stream.streamView.simulateConnectionLost("network");
        idle();
        // Read after idle(), because the dialog is set up by work posted to the main looper.
        return stream.reconnectDialog;
    }

    /** The Dart side answers with a new ticket; returns how many listeners heard it. */
    private static int sendTicket(String value) {
        Map<String, Object> ticket = new HashMap<>();
        ticket.put("ticket", value);
        // The same "acp-1" that the reconnect event carries in
        // lostStreamShowsReconnectDialogAndTellsFlutter.
        ticket.put("desktopId", "acp-1");
        return FlutterBoost.instance().sendEventFromFlutter("TicketResponse", ticket);
    }

    private void networkBack() {
        ConnectivityManager cm = (ConnectivityManager) stream.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Every registered callback hears the network return, with a null Network argument.
            callback.onAvailable(null);
        }
        idle();
    }

    @Test
    public void lostStreamShowsReconnectDialogAndTellsFlutter() {
        ReconnectDialog dialog = loseStream();
        assertTrue(stream.reconnecting);
        assertTrue(dialog.isAdded());
        assertSame(dialog, stream.getSupportFragmentManager().findFragmentByTag("reconnect"));
        assertNotNull(dialog.reconnectView.getAnimation());
        FlutterBoost.SentEvent event = lastEvent();
        assertEquals("StreamViewReconnect", event.key);
        assertEquals("acp-1", event.args.get("desktopId"));
        assertEquals(0, event.args.get("reason"));
    }

    @Test
    public void ticketResponseReconnectsAndEndsReconnectState() {
        ReconnectDialog dialog = loseStream();
        // Exactly one listener, the stream screen, takes the ticket.
        assertEquals(1, sendTicket("ticket-2"));
        idle();
        assertEquals("ticket-2", stream.streamView.getConfig().getString("ticket"));
        assertTrue(stream.isStreamConnected());
        assertFalse(stream.reconnecting);
        assertNull(stream.reconnectDialog);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void networkReturnShowsDialogAgainWhileReconnecting() {
        ConnectivityManager cm = (ConnectivityManager) stream.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(stream.networkCallback));
        ReconnectDialog dialog = loseStream();
        // The dialog is dismissed first, so the network return below must be what adds it again.
        // Clearing the events makes lastEvent() show the newly sent reconnect event.
        stream.dismissReconnectDialog();
        idle();
        assertFalse(dialog.isAdded());
        FlutterBoost.instance().clearSentEvents();
        networkBack();
        assertTrue(dialog.isAdded());
        assertEquals("StreamViewReconnect", lastEvent().key);
        // Destroying the activity must remove its network callback, as the next assertion checks.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(stream.networkCallback));
    }

    @Test
    public void stopButtonDisconnectsAndEndsScreen() {
        ReconnectDialog dialog = loseStream();
        dialog.getView().findViewById(ViewIds.reconnectStop).performClick();
        idle();
        assertFalse(stream.reconnecting);
        assertNull(stream.reconnectDialog);
        assertFalse(dialog.isAdded());
        assertFalse(stream.isStreamConnected());
        assertTrue(stream.isFinishing());
        assertEquals("StreamViewEvent", lastEvent().key);
        assertEquals("disconnect", lastEvent().args.get("reason"));
        // A ticket arriving after the screen ended does not revive its stream.
        controller.pause().stop().destroy();
        // The listener count is not checked here; only the stream's state after the late ticket
        // matters.
        sendTicket("late");
        idle();
        assertFalse(stream.isStreamConnected());
        assertNotEquals("late", stream.streamView.getConfig().getString("ticket"));
    }

    @Test
    public void networkReturnInBackgroundWaitsForResumeToShowDialog() {
        // Stopping before the loss keeps the screen in the background for both the loss and the
        // network return.
        controller.pause().stop();
        ReconnectDialog dialog = loseStream();
        networkBack();
        // While the screen is stopped, the event still goes to Flutter, but the dialog waits for
        // resume.
        assertFalse(dialog.isAdded());
        assertEquals("StreamViewReconnect", lastEvent().key);
        controller.start().resume();
        idle();
        assertTrue(dialog.isAdded());
    }

    @Test
    public void pausedScreenKeepsDialogUntilResumeThenDisconnects() {
        ReconnectDialog dialog = loseStream();
        controller.pause();
        sendTicket("ticket-2");
        idle();
        // The ticket ends the reconnect state even while paused, yet the dialog stays until resume
        // removes it.
        assertFalse(stream.reconnecting);
        assertTrue(dialog.isAdded());
        controller.resume();
        idle();
        assertFalse(dialog.isAdded());
        // Ends the screen directly without idle(); the assertions after it show the disconnect
        // takes effect at once.
        stream.dialogManager.disconnectWithReason("timeout");
        assertFalse(stream.isStreamConnected());
        assertTrue(stream.isFinishing());
        assertEquals("StreamViewEvent", lastEvent().key);
        assertEquals("timeout", lastEvent().args.get("reason"));
    }
}
