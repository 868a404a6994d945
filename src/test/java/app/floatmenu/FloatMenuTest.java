/*
 * Robolectric tests for the stream screen's floating button and the FloatMenuDialog it opens. Each
 * test launches StreamViewActivity through StreamScreenStarter with a session created three days
 * earlier and opens the menu with a tap on the button. The tests then check what the tiles and
 * buttons do to the stream view, the adb shell channel, saved preferences, notices and toasts.
 * Touches are built with MotionEvent.obtain and dispatched straight to the views, and the main
 * looper is idled after each action so that posted UI work runs before the assertions.
 */
package app.floatmenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.AdbShellChannel;
import app.device.StreamScreenStarter;
import app.prefs.FlutterPrefs;
import app.resource.ids.MenuIds;
import app.resource.ids.ViewIds;
import app.stream.dialog.NoticeDialog;
import app.stream.dialog.StreamInputDialogsTest;
import app.talmevik.session.settings.SettingsBridge;

import com.aliyun.wuying.aspsdk.aspengine.ScreenRotation;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.cloudphone.EntryFlowTest;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * The stream screen's floating button and the float menu it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatMenuTest {

    ActivityController<StreamViewActivity> controller;
    StreamViewActivity activity;

    @Before
    public void setUp() {
        // A create_time three days in the past, in "yyyy-MM-dd HH:mm:ss" form, is why
        // menuFrameShowsTimeAndDaysAndCloses finds "3" in the tip text.
        controller = start(LocalDateTime.now().minusDays(3).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        activity = controller.get();
    }

    private ActivityController<StreamViewActivity> start(String createTime) {
        Map<String, Object> args = EntryFlowTest.sessionArgs(2);
        args.put("create_time", createTime);
        return StreamScreenStarter.start(args);
    }

    /**
     * Down time and event time are the same uptime value and the meta state is 0.
     */
    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
    }

    /**
     * A down and an up at the same point, with no move in between, is a tap, which opens the menu
     * rather than dragging the button.
     */
    private FloatMenuDialog openMenu() {
        View button = activity.floatView.floatButton;
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        FloatMenuDialog menu = activity.dialogManager.floatMenuDialog;
        assertTrue(menu.isDialogShowing());
        return menu;
    }

    private void clickMenuTile(FloatMenuDialog menu, int id) {
        // Looks the tile up by id through the adapter. If the tile is not laid out,
        // findViewHolderForAdapterPosition returns null and the click throws.
        menu.menuList.findViewHolderForAdapterPosition(menu.menuAdapter.findPositionById(id)).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans the info tiles by icon id and clicks every one that matches, then drains the looper
     * once.
     */
    private void clickInfoTile(FloatMenuDialog menu, int id) {
        for (int i = 0; i < menu.infoAdapter.getItemCount(); i++) {
            if (menu.infoAdapter.getCurrentList().get(i).iconRes == id) {
                menu.infoList.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastToast() {
        // Toasts use a custom view, so the text is read from its toast_text view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ViewIds.toast_text)).getText().toString();
    }

    @Test
    public void floatButtonTapOpensMenuDragSnapsAndPositionIsKept() {
        openMenu().dismissNow();
        View button = activity.floatView.floatButton;
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_MOVE, 5, 305);
        touch(button, MotionEvent.ACTION_UP, 5, 305);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("bottom", activity.floatView.edgePosition);
        assertEquals(422f, button.getY(), 1f);
        controller.pause().stop().destroy();
        assertTrue(SettingsBridge.getString("FloatViewPositionX").startsWith("-"));
        float y = button.getY();
        StreamViewActivity again = start("").get();
        assertEquals(y, again.floatView.floatButton.getY(), 2f);
    }

    @Test
    public void menuFrameShowsTimeAndDaysAndCloses() {
        FloatMenuDialog menu = openMenu();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        // After two seconds the elapsed-time text still starts with "00:00:0", meaning under ten
        // seconds.
        assertTrue(menu.timeText.getText().toString().contains("00:00:0"));
        assertTrue(menu.tipText.getText().toString().contains("3"));
        assertEquals(View.VISIBLE, menu.findView(ViewIds.rebootContainerId).getVisibility());
        menu.findView(ViewIds.closeId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isDialogShowing());
        activity.compactFloatMenu = true;
        // Clearing the cached dialog makes openMenu build it again with the compact flag, in which
        // the reboot row is gone and an up event on the root closes the menu.
        activity.dialogManager.floatMenuDialog = null;
        FloatMenuDialog compact = openMenu();
        assertEquals(View.GONE, compact.findView(ViewIds.rebootContainerId).getVisibility());
        touch(compact.findView(ViewIds.rootId), MotionEvent.ACTION_UP, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(compact.isDialogShowing());
    }

    @Test
    public void infoTilesOpenDialogsAndRotationPopupRotatesStream() {
        FloatMenuDialog menu = openMenu();
        clickInfoTile(menu, MenuIds.metricsItem);
        assertTrue(activity.dialogManager.metricsDialog.isDialogShowing());
        assertFalse(menu.isDialogShowing());
        menu = openMenu();
        clickInfoTile(menu, MenuIds.rotationPopupItem);
        RecyclerView rows = menu.rotationPopup.popupWindow.getContentView().findViewById(ViewIds.b2);
        // Row 2 of the rotation popup turns the stream to 180°.
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(ScreenRotation.ROTATION_180, activity.streamView.getScreenRotation());
    }

    @Test
    public void menuTilesSendKeysScreenshotOrientationAndHaptics() {
        FloatMenuDialog menu = openMenu();
        AdbShellChannel.getInstance().clearSent();
        // Expanding the menu shows the portrait divider; the home button and the screenshot tile
        // then send their shell commands, and the toast names a .png file.
        clickMenuTile(menu, MenuIds.expandItem);
        assertEquals(View.VISIBLE, menu.portraitDivider.getVisibility());
        menu.findView(ViewIds.homeId).performClick();
        clickMenuTile(menu, MenuIds.screenshotItem);
        String sent = AdbShellChannel.getInstance().getSentStrings().toString();
        assertTrue(sent.contains("input keyevent KEYCODE_HOME"));
        assertTrue(sent.contains("screencap -p"));
        assertTrue(lastToast().contains(".png"));
        // The orientation tile toggles the stream between 0° and 90° and saves the angle under
        // current_orientation. The haptic tile flips touch feedback and saves it under
        // feedback_key.
        assertEquals(0, FlutterPrefs.getInstance().getInt("current_orientation", -1));
        clickMenuTile(menu, MenuIds.orientationItem);
        assertEquals(ScreenRotation.ROTATION_90, activity.streamView.getScreenRotation());
        assertEquals(90, FlutterPrefs.getInstance().getInt("current_orientation", -1));
        boolean before = activity.streamView.isTouchFeedbackEnabled();
        clickMenuTile(menu, MenuIds.hapticItem);
        assertEquals(!before, activity.streamView.isTouchFeedbackEnabled());
        assertEquals(!before, FlutterPrefs.getInstance().getBoolean("feedback_key", before));
        clickMenuTile(menu, MenuIds.orientationItem);
        assertEquals(ScreenRotation.ROTATION_0, activity.streamView.getScreenRotation());
    }

    @Test
    public void networkTileShowsStreamLatency() {
        // The RTT is static, so it is reset in finally to keep other tests at 0. After two seconds
        // of looper time, the metrics tile shows it as "87 ms".
        StreamView.simulatedRttMs = 87;
        try {
            FloatMenuDialog menu = openMenu();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            int index = menu.infoAdapter.getCurrentList().indexOf(new FloatMenuDialog.InfoItem("", "", MenuIds.metricsItem));
            assertEquals("87 ms", ((FloatMenuDialog.InfoViewHolder) menu.infoList.findViewHolderForAdapterPosition(index)).subtitle.getText().toString());
        } finally {
            StreamView.simulatedRttMs = 0;
        }
    }

    @Test
    public void exitAsksThenDisconnectsWithItsReason() {
        ShadowLog.clear();
        FloatMenuDialog menu = openMenu();
        menu.findView(ViewIds.exitId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NoticeDialog notice = activity.dialogManager.noticeDialog;
        assertTrue(notice.isDialogShowing());
        // Unrotated, the notice title's total rotation is 0. The positive button dismisses the
        // notice and leaves the activity running.
        assertEquals(0f, StreamInputDialogsTest.totalRotation(notice.titleView), 0f);
        notice.getDialog().findViewById(ViewIds.noticePositive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        // Turned to 90° by the menu, the notice is drawn turned 90°, once.
        menu = openMenu();
        clickMenuTile(menu, MenuIds.orientationItem);
        menu.findView(ViewIds.exitId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90f, StreamInputDialogsTest.totalRotation(notice.titleView), 0f);
        notice.getDialog().findViewById(ViewIds.noticeNegative).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button ends the session: the activity finishes and StreamView logs "stop
        // exit".
        assertTrue(activity.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("StreamView").stream().anyMatch(l -> l.msg.equals("stop exit")));
    }
}
