/*
 * Tests the keyboard, hotkey and notice dialogs of the stream screen, and the key and motion
 * events they hand to the stream view, read back from its recorded event lists. Helpers turn
 * recorded keys into a short text of D or U plus key code, so whole sequences compare as strings.
 * Other helpers click or touch views by id inside a dialog's root view and idle the looper after
 * each click. The tests cover switching between the keyboard and hotkey dialogs, state kept across
 * reopening, input dropped after a lost connection, notice buttons and settings, forwarding of
 * touch, scroll and volume keys, and the float menu's keyboard tile.
 */
package app.stream.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.device.StreamScreenStarter;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream's input dialogs (keyboard, hotkeys, notice) and the input they pass on to the stream. */
@RunWith(RobolectricTestRunner.class)
public class StreamInputDialogsTest {

    /** The keys that reached the stream since the last call: D/U and key code, "c" when caps lock rides along. */
    static String sent(StreamViewActivity s) {
        // Tokens are joined by single spaces with none in front; a key down and up on code 29
        // gives D29 U29.
        StringBuilder b = new StringBuilder();
        for (KeyEvent e : s.streamView.getSentKeyEvents()) {
            b.append(b.length() > 0 ? " " : "").append(e.getAction() == KeyEvent.ACTION_DOWN ? "D" : "U").append(e.getKeyCode())
                    .append((e.getMetaState() & KeyEvent.META_CAPS_LOCK_ON) != 0 ? "c" : "");
        }
        // Clearing after each read means every call sees only the keys sent since the previous
        // call.
        s.streamView.clearSentEvents();
        return b.toString();
    }

    /**
     * Idles after the click so the work it posts, such as dismissing or showing a dialog, has run
     * before the caller checks.
     */
    static void click(BaseDialog d, int id) {
        d.rootView.findViewById(id).performClick();
        StreamScreenStarter.idle();
    }

    /** A view's rotation with all its parents', as drawn. */
    public static float totalRotation(View v) {
        // Walks from the view up through its parents until a parent is no longer a View, summing
        // rotations; the sum is taken mod 360, so 270 + 90 gives 0.
        float r = 0;
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            r += ((View) p).getRotation();
        }
        return r % 360;
    }

    /**
     * One raw touch at (1, 1). Unlike click, it lets a test hold a modifier down across other key
     * presses.
     */
    static void touch(BaseDialog d, int id, int action) {
        d.rootView.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void keyboardSendsKeysSwitchesToHotkeysAndRestoresItsState() {
        StreamViewActivity s = StreamScreenStarter.open();
        s.dialogManager.showDialog("keyboard");
        StreamScreenStarter.idle();
        KeyboardDialog kb = s.dialogManager.keyboardDialog;
        assertTrue(kb.isDialogShowing());
        // Drops whatever was sent while the dialog opened, so the first check starts empty.
        s.streamView.clearSentEvents();

        click(kb, ViewIds.key_a);
        // Ctrl is held by touch across the click on C, so C's down and up land between Ctrl's down
        // and up.
        touch(kb, ViewIds.key_ctrl, MotionEvent.ACTION_DOWN);
        click(kb, ViewIds.key_c);
        touch(kb, ViewIds.key_ctrl, MotionEvent.ACTION_UP);
        touch(kb, ViewIds.key_alt, MotionEvent.ACTION_DOWN);
        touch(kb, ViewIds.key_alt, MotionEvent.ACTION_UP);
        click(kb, ViewIds.key_shift_right);
        click(kb, ViewIds.key_up);
        click(kb, ViewIds.key_f5);
        assertEquals("D29 U29 D113 D31 U31 U113 D113 U113 D57 U57 D60 U60 D19 U19 D135 U135", sent(s));

        // Caps lock relabels the letter keys to upper case and adds the c flag to every key sent
        // after it, shifted keys included.
        click(kb, ViewIds.key_caps);
        assertEquals("A", ((Button) kb.rootView.findViewById(ViewIds.key_a)).getText().toString());
        click(kb, ViewIds.key_b);
        click(kb, ViewIds.key_shift);
        click(kb, ViewIds.key_1);
        // Shift wraps the next key: its down comes first and its up last, as in D59c D8c U8c U59c,
        // and afterwards the label of A reads lower case again.
        assertEquals("D30c U30c D59c D8c U8c U59c", sent(s));
        assertEquals("a", ((Button) kb.rootView.findViewById(ViewIds.key_a)).getText().toString());

        // Moves the keyboard to y = 30; the close and reopen below must keep this position and the
        // caps and shift flags.
        kb.movableLayout.moveTo(0, 30);
        assertEquals(30f, kb.movableLayout.getY(), 0f);
        click(kb, ViewIds.key_close);
        assertFalse(kb.isDialogShowing());
        s.dialogManager.showDialog("keyboard");
        StreamScreenStarter.idle();
        assertTrue(kb.capsSelected && kb.shiftSelected);
        assertEquals(30f, kb.movableLayout.getY(), 0f);

        click(kb, ViewIds.key_hotkey);
        assertFalse(kb.isDialogShowing());
        assertTrue(s.dialogManager.hotkeyDialog.isDialogShowing());
    }

    @Test
    public void hotkeysSendCombinationsOnlyWhileConnectedAndSwitchBack() {
        StreamViewActivity s = StreamScreenStarter.open();
        s.dialogManager.showDialog("hotkey");
        StreamScreenStarter.idle();
        HotKeyDialog hk = s.dialogManager.hotkeyDialog;
        s.streamView.clearSentEvents();
        click(hk, ViewIds.ctrlShiftAKey);
        click(hk, ViewIds.metaRKey);
        click(hk, ViewIds.ctrlTabKey);
        // Each hotkey presses its keys down in order and releases them in reverse, e.g. D113 D59
        // D29 then U29 U59 U113.
        assertEquals("D113 D59 D29 U29 U59 U113 D117 D46 U46 U117 D113 D61 U61 U113", sent(s));

        // After the connection is lost, hotkey clicks send nothing.
        s.streamView.simulateConnectionLost("network");
        StreamScreenStarter.idle();
        click(hk, ViewIds.ctrlCKey);
        assertEquals("", sent(s));

        click(hk, ViewIds.keyboardButton);
        assertFalse(hk.isDialogShowing());
        assertTrue(s.dialogManager.keyboardDialog.isDialogShowing());
    }

    @Test
    public void noticeShowsItsSettersAndRunsItsButtons() {
        StreamViewActivity s = StreamScreenStarter.open();
        s.showDisconnectNotice("Exit", "Leave the phone?", "Leave", "exit", true);
        NoticeDialog n = s.dialogManager.noticeDialog;
        // The title is drawn upright: its rotation and its parents' rotations add up to a multiple
        // of 360.
        assertEquals(0f, totalRotation(n.titleView), 0f);
        assertEquals("Exit", ((TextView) n.rootView.findViewById(ViewIds.noticeTitle)).getText().toString());
        assertEquals("Leave the phone?", ((TextView) n.rootView.findViewById(ViewIds.noticeHint)).getText().toString());
        assertEquals("Leave", ((TextView) n.rootView.findViewById(ViewIds.noticeNegative)).getText().toString());
        // While loading, the positive button gives way to a progress view; loading is turned off
        // again before the buttons are used.
        n.setLoading(true);
        assertEquals(View.GONE, n.rootView.findViewById(ViewIds.noticePositive).getVisibility());
        assertEquals(View.VISIBLE, n.rootView.findViewById(ViewIds.noticeProgress).getVisibility());
        n.setLoading(false);
        // With the box ticked, the negative button stores false under phone_discon_reminder; it is
        // read with default true, so false proves the write.
        n.rootView.findViewById(ViewIds.noticeCheckBox).performClick();
        // The negative button closes the notice, disconnects the stream and finishes the activity.
        click(n, ViewIds.noticeNegative);
        assertFalse(n.isDialogShowing());
        assertFalse(app.prefs.FlutterPrefs.getInstance().getBoolean("phone_discon_reminder", true));
        assertFalse(s.isStreamConnected());
        assertTrue(s.isFinishing());

        boolean[] dismissed = {false};
        // An empty hint hides the hint view; the positive button closes the notice and the second
        // callback runs.
        s.showNoticeDialog("Notice", "", () -> { }, () -> dismissed[0] = true);
        assertEquals(View.GONE, n.rootView.findViewById(ViewIds.noticeHint).getVisibility());
        click(n, ViewIds.noticePositive);
        assertTrue(dismissed[0]);
        assertFalse(n.isDialogShowing());
    }

    @Test
    public void touchMotionAndKeysOnADialogReachTheStream() {
        StreamViewActivity s = StreamScreenStarter.open();
        // For each dialog, the newest fragment is taken as the dialog just shown. A down, a move
        // and an up on its window must all be passed on to the stream, ending with the up.
        for (String name : new String[]{"keyboard", "notice", "float_view_guide", "metrics", "hotkey"}) {
            s.dialogManager.showDialog(name);
            StreamScreenStarter.idle();
            BaseDialog d = (BaseDialog) s.getSupportFragmentManager().getFragments().get(s.getSupportFragmentManager().getFragments().size() - 1);
            s.streamView.clearSentEvents();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                d.dialog.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, 2, 0));
            }
            assertEquals(name, 3, s.streamView.getSentMotionEvents().size());
            assertEquals(name, MotionEvent.ACTION_UP, s.streamView.getSentMotionEvents().get(2).getActionMasked());
        }
        HotKeyDialog hk = s.dialogManager.hotkeyDialog;
        s.streamView.clearSentEvents();

        // A mouse scroll on the hotkey dialog's root view is passed on as ACTION_SCROLL.
        MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 20, 20, 0);
        scroll.setSource(InputDevice.SOURCE_MOUSE);
        hk.rootView.dispatchGenericMotionEvent(scroll);
        assertEquals(MotionEvent.ACTION_SCROLL, s.streamView.getSentMotionEvents().get(0).getActionMasked());

        AudioManager audio = (AudioManager) app.core.AppContext.context.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 3. Volume up is consumed by the dialog, sent to the stream as D24
        // U24, and also raises the local volume to 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        long t = SystemClock.uptimeMillis();
        assertTrue(hk.dialog.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        hk.dialog.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP, 0));
        assertEquals("D24 U24", sent(s));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void floatMenuKeyboardTileOpensTheKeyboard() {
        StreamViewActivity s = StreamScreenStarter.open();
        View button = s.floatView.floatButton;
        // A down and an up at the same point count as a tap on the float button, which opens the
        // float menu.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        StreamScreenStarter.idle();
        app.floatmenu.FloatMenuDialog menu = s.dialogManager.floatMenuDialog;
        // findPositionById maps the keyboard item's id to its adapter position; the row must be
        // bound for the view holder to exist.
        menu.menuList.findViewHolderForAdapterPosition(menu.menuAdapter.findPositionById(app.resource.ids.MenuIds.keyboardItem)).itemView.performClick();
        StreamScreenStarter.idle();
        assertFalse(menu.isDialogShowing());
        assertTrue(s.dialogManager.keyboardDialog.isDialogShowing());
    }
}
