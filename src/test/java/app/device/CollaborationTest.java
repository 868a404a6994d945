/*
 * Robolectric tests of the collaboration feature as seen from the stream screen. The float menu's
 * collaboration tile, or the copy panel's button, opens a notice. Confirming that notice sends a
 * "RequestCollaboration" event through FlutterBoost, and the tests answer as Flutter would with a
 * "CollaborationResponse" map. Helpers idle the main looper, find the tile by id, and read back
 * the latest toast and the clipboard. The dialog helper singleton carries the code, the address
 * and the busy state, so it is reset before each test.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.floatmenu.FloatMenuDialog;
import app.resource.ids.MenuIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;
import app.stream.dialog.NoticeDialog;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.idlefish.flutterboost.FlutterBoost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Collaboration: open/close code through the Flutter side, copy, joined exit, busy. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationTest {
    StreamViewActivity stream;

    @Before
    public void launch() {
        // Clears the recorded events, so lastRequest() and the joined-exit loop see only this
        // test's events.
        FlutterBoost.instance().clearSentEvents();
        RemoteControlDialogHelper.instance = null;
        stream = StreamScreenStarter.open();
        idle();
    }

    static void idle() {
        // idleFor advances the clock by 300 ms, so delayed posts run too, not only those already
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    FloatMenuDialog.MenuItem tile() {
        stream.dialogManager.showDialog("float_menu");
        idle();
        FloatMenuDialog menu = stream.dialogManager.floatMenuDialog;
        // The tile is found by its id rather than a fixed position in the adapter's list.
        return menu.menuAdapter.getCurrentList().get(menu.menuAdapter.findPositionById(MenuIds.collaborationItem));
    }

    void clickTile() {
        FloatMenuDialog.MenuItem item = tile();
        FloatMenuDialog menu = stream.dialogManager.floatMenuDialog;
        // The click handler is called directly, so no layout of the list is needed.
        menu.onMenuItemClick(menu.menuList, item);
        idle();
    }

    NoticeDialog notice() {
        return stream.dialogManager.noticeDialog;
    }

    /** Taps the notice's action button, which is marked and does not say Cancel; the other one does. */
    void confirmNotice() {
        // The ids are crossed: noticeNegative is the action button and noticePositive reads
        // "Cancel". The checks make sure the tapped button is the marked one.
        TextView action = notice().getDialog().findViewById(ViewIds.noticeNegative);
        assertEquals("Cancel", ((TextView) notice().getDialog().findViewById(ViewIds.noticePositive)).getText().toString());
        assertNotEquals("Cancel", action.getText().toString());
        assertEquals(stream.getColor(com.aliyun.wuying.cloudphone.R.color.notice_button), action.getCurrentTextColor());
        action.performClick();
        idle();
    }

    Map<String, Object> lastRequest() {
        List<FlutterBoost.SentEvent> sent = FlutterBoost.instance().sentEvents();
        FlutterBoost.SentEvent last = sent.get(sent.size() - 1);
        // Asserting the key makes any other trailing event fail here rather than later.
        assertEquals("RequestCollaboration", last.key);
        return last.args;
    }

    void answer(String action, String status, String code, String url, String error) {
        Map<String, Object> m = new HashMap<>();
        m.put("action", action);
        m.put("status", status);
        // Code and url are only sent together; errorMessage is added only when given.
        if (code != null) { m.put("code", code); m.put("url", url); }
        if (error != null) m.put("errorMessage", error);
        // A count of exactly 1 means the screen has a single listener for the response.
        assertEquals(1, FlutterBoost.instance().sendEventFromFlutter("CollaborationResponse", m));
        idle();
    }

    String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(ViewIds.toast_text)).getText().toString();
    }

    String clip() {
        return ((ClipboardManager) stream.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void openShowsCodeEverywhere() {
        clickTile();
        assertEquals(stream.getString(StringIds.openNoticeTitle), notice().titleView.getText().toString());
        assertEquals("Confirm", notice().messageView.getText().toString());
        confirmNotice();
        assertEquals("open", lastRequest().get("action"));
        // A successful open with code 482913 must check the tile, show the copy panel ending in
        // ":482913", and fill the settings dialog.
        answer("open", "success", "482913", "collab.example:7000", null);
        assertTrue(tile().checked);
        assertEquals(View.VISIBLE, stream.floatView.copyPanel.getVisibility());
        assertTrue(stream.floatView.copyText.getText().toString().endsWith(":482913"));
        stream.dialogManager.showDialog("collaboration_setting");
        idle();
        assertEquals("482913", stream.dialogManager.collaborationSettingDialog.contentText.getText().toString());
    }

    @Test
    public void dialogCopiesAndClearClosesCode() {
        RemoteControlDialogHelper helper = RemoteControlDialogHelper.getInstance();
        // With a code already held, clicking the tile opens the settings dialog instead of the
        // open notice.
        helper.code = "482913";
        helper.url = "collab.example:7000";
        clickTile();
        android.app.Dialog dialog = stream.dialogManager.collaborationSettingDialog;
        assertTrue(dialog.isShowing());
        dialog.findViewById(ViewIds.copyContentButton).performClick();
        assertEquals("482913", clip());
        assertEquals(stream.getString(StringIds.copySuccess), toast());
        dialog.findViewById(ViewIds.copyAddressButton).performClick();
        assertEquals("collab.example:7000", clip());
        // Clearing asks for confirmation through the close notice before any request is sent.
        dialog.findViewById(ViewIds.clearButton).performClick();
        idle();
        assertEquals(stream.getString(StringIds.closeNoticeTitle), notice().titleView.getText().toString());
        confirmNotice();
        assertEquals("close", lastRequest().get("action"));
        // A successful close empties the code and text, unchecks the tile and hides the copy
        // panel.
        answer("close", "success", null, null, null);
        assertNull(helper.code);
        assertEquals("", helper.getText());
        assertEquals(false, tile().checked);
        assertEquals(View.GONE, stream.floatView.copyPanel.getVisibility());
    }

    @Test
    public void joinedParticipantGetsExitNotice() {
        stream.isJoinCollaboration = true;
        // setActivity is called again after the flag is set, so the panel is rebuilt in its joined
        // state.
        stream.floatView.setActivity(stream);
        View panel = stream.floatView.copyPanel;
        assertEquals(stream.getString(StringIds.collaborationJoinedButton),
                ((TextView) panel.findViewById(ViewIds.controlButton)).getText().toString());
        assertEquals(stream.getString(StringIds.collaborationJoinedHint), stream.floatView.copyText.getText().toString());
        panel.findViewById(ViewIds.controlButton).performClick();
        idle();
        assertEquals(stream.getString(StringIds.exitNoticeTitle), notice().titleView.getText().toString());
        assertEquals(stream.getString(StringIds.exitNoticeConfirm), notice().messageView.getText().toString());
        confirmNotice();
        // The joined exit sends no collaboration request; it only finishes the screen.
        for (FlutterBoost.SentEvent e : FlutterBoost.instance().sentEvents()) {
            assertTrue(!"RequestCollaboration".equals(e.key));
        }
        assertTrue(stream.isFinishing());
    }

    @Test
    public void requestsWhileTheScreenIsGoneLeaveNoNoticeBusy() {
        RemoteControlDialogHelper helper = RemoteControlDialogHelper.getInstance();
        // With no screen, both calls must return without leaving the helper busy; otherwise the
        // later tile click would show the busy toast instead of the open notice.
        helper.activityRef = null;
        helper.requestOpenDialog();
        idle();
        helper.toggle();
        idle();
        helper.activityRef = new WeakReference<>(stream);
        clickTile();
        assertEquals(stream.getString(StringIds.openNoticeTitle), notice().titleView.getText().toString());
    }

    @Test
    public void secondRequestIsBusyAndFailureShowsError() {
        clickTile();
        confirmNotice();
        // A second click while the first request is unanswered shows the busy toast.
        clickTile();
        assertEquals(stream.getString(StringIds.dialogBusyMessage), toast());
        // A failed answer shows its errorMessage as a toast, leaves the tile unchecked and clears
        // the busy state, so the next click opens the notice again.
        answer("open", "fail", null, null, "quota reached");
        assertEquals("quota reached", toast());
        assertEquals(false, tile().checked);
        clickTile();
        assertEquals(stream.getString(StringIds.openNoticeTitle), notice().titleView.getText().toString());
    }
}
