/*
 * Robolectric tests for the float window that carries the stream over other apps. Each test starts
 * StreamViewActivity with overlay permission granted, simulates the user leaving with userLeaving,
 * and inspects the FloatView2 held by the activity's floatViewManager. The window is switched on
 * either directly with setFloatViewEnabled or through the guide dialog. The tests then check
 * whether the window is attached, which container holds the stream view, how drags move the
 * window, and what back and close do.
 */
package app.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.device.StreamScreenStarter;
import app.floatview.FloatView2;
import app.resource.ids.ViewIds;
import app.stream.dialog.FloatWindowGuideDialog;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.cloudphone.EntryFlowTest;
import com.aliyun.wuying.cloudphone.R;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;


/**
 * The float window: the guide that enables it, the stream carried over other apps, back and close.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    ActivityController<StreamViewActivity> controller;
    StreamViewActivity activity;

    @Before
    public void setUp() {
        controller = StreamScreenStarter.start(EntryFlowTest.sessionArgs(2));
        activity = controller.get();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Simulates the user leaving the screen, runs the posted work, and returns whatever float view
     * the manager now holds.
     */
    private FloatView2 leave() {
        controller.userLeaving();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.floatViewManager.floatView;
    }

    @Test
    public void leavingOffersGuideWhoseOpenEnablesTheWindow() throws Exception {
        leave();
        FloatWindowGuideDialog guide = activity.dialogManager.floatViewGuideDialog;
        assertTrue(guide.isDialogShowing());
        guide.getDialog().findViewById(ViewIds.float_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isDialogShowing());
        assertFalse(activity.floatViewEnabled);
        // With overlay drawing denied, the open button enables the window and sends the user to
        // the overlay permission page for this package.
        ShadowSettings.setCanDrawOverlays(false);
        leave();
        guide.getDialog().findViewById(ViewIds.float_open_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isDialogShowing());
        assertTrue(activity.floatViewEnabled);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:" + activity.getPackageName(), page.getDataString());

        // Granted: the next stream screen keeps the choice and leaving carries the stream on.
        ShadowSettings.setCanDrawOverlays(true);
        // Waits on an empty task submitted to FlutterPrefs.executor, so the enable choice queued
        // earlier is handled before the screen is destroyed and a new one reads it.
        app.prefs.FlutterPrefs.executor.submit(() -> { }).get();
        controller.pause().stop().destroy();
        controller = StreamScreenStarter.start(EntryFlowTest.sessionArgs(2));
        activity = controller.get();
        // The new screen keeps the choice, so leaving attaches the window at once and no guide is
        // created.
        assertTrue(leave().isAttachedToWindow());
        assertNull(activity.dialogManager.floatViewGuideDialog);
    }

    @Test
    public void leavingCarriesStreamIntoDraggableWindow() {
        activity.setFloatViewEnabled(true, true, true);
        FloatView2 window = leave();
        assertTrue(window.isAttachedToWindow());
        // While floating, the stream view is moved into the window's floatStreamContainer.
        assertSame(window.findViewById(ViewIds.floatStreamContainer), activity.streamView.getParent());
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 90, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 120, 170, 0));
        assertTrue(window.params.x != 0 || window.params.y != 0);
    }

    @Test
    public void slowDragOnButtonMovesWindowInsteadOfClicking() {
        activity.setFloatViewEnabled(true, true, true);
        FloatView2 window = leave();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Ten 2 px moves take the pointer from 10 to 30. The window follows the drag, so params.x
        // ends at 20, the total x movement, and the up event does not count as a click.
        for (int x = 12; x <= 30; x += 2) {
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, x, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 30, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(window.isAttachedToWindow());
        assertEquals(20, window.params.x);
    }

    @Test
    public void dismissAfterDialogManagerCollectedStillRemovesWindow() {
        activity.setFloatViewEnabled(true, true, true);
        FloatView2 window = leave();
        // An empty WeakReference makes the dialog manager look collected; dismissFloatView must
        // still detach the window and clear isShowing.
        activity.floatViewManager.dialogManagerRef = new java.lang.ref.WeakReference<>(null);
        activity.floatViewManager.dismissFloatView();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isAttachedToWindow());
        assertFalse(activity.floatViewManager.isShowing);
    }

    @Test
    public void backGivesStreamBackAndCloseAlsoDisconnects() {
        activity.setFloatViewEnabled(true, true, true);
        FloatView2 window = leave();
        window.findViewById(ViewIds.floatBack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isAttachedToWindow());
        // Back returns the stream view to stream_container and sets its configured width back to
        // the largest side of the stream resolution.
        assertEquals(R.id.stream_container, ((View) activity.streamView.getParent()).getId());
        assertEquals(app.device.StreamResolution.getInstance().getMaxSide(), activity.streamView.getConfig().getInt(StreamView.CONFIG_WIDTH));

        ShadowLog.clear();
        window = leave();
        window.findViewById(ViewIds.floatClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(window.isAttachedToWindow());
        assertEquals(R.id.stream_container, ((View) activity.streamView.getParent()).getId());
        // Close also puts the stream back, then finishes the activity, and StreamView logs "stop
        // disconnect".
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("StreamView").stream().anyMatch(l -> l.msg.equals("stop disconnect")));
    }
}
