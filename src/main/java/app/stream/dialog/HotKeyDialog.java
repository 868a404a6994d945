/*
 * Shows a movable panel of shortcut buttons, each sending one fixed key combination to the remote
 * session through the presenter. show() attaches the dialog and then restores the panel layout
 * saved in FlutterPrefs under "keyboard_movable_fl_layouts", and dismissNow() writes the current
 * layout back under the same key, so the panel reopens where it was left. setupViews sizes the
 * panel to 45% of the screen's short side, scales the label text for phone or tablet, and
 * registers this class as the click listener. onClick maps each view id to sendKey, and the
 * keyboard button swaps this panel for the "keyboard" dialog.
 */
package app.stream.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.device.ScreenSizeUtil;
import app.device.VibrateUtil;
import app.prefs.FlutterPrefs;

import com.aliyun.wuying.sdlog.Log;

import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;

/** Hot-key shortcuts dialog. */
public class HotKeyDialog extends BaseDialog implements View.OnClickListener {

  /**
   * Returns null and shows nothing when the presenter has no fragment manager, so callers must
   * check the result. showNow commits synchronously, which lets restoreLayoutConfig run against a
   * dialog that is already attached.
   */
  public HotKeyDialog show(DialogManager presenter) {
    if (presenter.getFragmentManager() == null) {
      return null;
    }
    super.showNow(presenter.getFragmentManager(), "HotKeyDialog");
    restoreLayoutConfig("keyboard_movable_fl_layouts");
    Log.i("HotKeyDialog", "show " + this);
    return this;
  }

  /**
   * Takes Android KeyEvent codes, with 0 marking an unused slot, as in Ctrl+C = (CTRL_LEFT, C, 0).
   * The three trailing slots of dispatchShortcutKeys are always 0 here. Nothing is sent while
   * there is no presenter.
   */
  public final void sendKey(int key1, int key2, int key3) {
    if (getPresenter() != null) {
      getPresenter().dispatchShortcutKeys(key1, key2, key3, 0, 0, 0);
    }
  }

  /**
   * Subtitle size: 8 on phones and 14 on tablets, passed to TextView.setTextSize, which reads the
   * value as scaled pixels. The id must resolve to a TextView in the dialog's root view.
   */
  public final void applyKeyTextSmall(int id) {
    TextView v = findViewInRoot(id);
    float size = 8;
    if (ScreenSizeUtil.isTablet()) {
      size = 14;
    }
    v.setTextSize(size);
  }

  /**
   * Title size: 10 on phones and 19 on tablets, so titles stay larger than subtitles on both.
   */
  public final void applyKeyTextLarge(int id) {
    TextView v = findViewInRoot(id);
    float size = 10;
    if (ScreenSizeUtil.isTablet()) {
      size = 19;
    }
    v.setTextSize(size);
  }

  @Override
  public void dismissNow() {
    Log.i("HotKeyDialog", "dismissNow " + this);
    if (movableLayout != null) {
      String currentLayout = movableLayout.getCurrentLayout();
      FlutterPrefs.getInstance().putString("keyboard_movable_fl_layouts", currentLayout);
    }
    dismissInternal(false);
  }

  @Override
  public void onClick(View v) {
    VibrateUtil.startFeedbackVibration();
    // Each id needs a branch here and a registration in setupViews, and an id with no branch only
    // vibrates. In three-key combos Shift goes second and the final key third.
    int id = v.getId();
    // dismissNow runs first, which saves the panel layout, and only then is the keyboard dialog
    // requested, so the two never show together from this path.
    if (id == ViewIds.keyboardButton) {
      dismissNow();
      if (getPresenter() != null) {
        getPresenter().showDialog("keyboard");
      }
    } else if (id == ViewIds.ctrlAKey) {
      // Ctrl+A
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_A, 0);
    } else if (id == ViewIds.ctrlCKey) {
      // Ctrl+C
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_C, 0);
    } else if (id == ViewIds.ctrlVKey) {
      // Ctrl+V
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_V, 0);
    } else if (id == ViewIds.ctrlXKey) {
      // Ctrl+X
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_X, 0);
    } else if (id == ViewIds.ctrlSKey) {
      // Ctrl+S
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_S, 0);
    } else if (id == ViewIds.ctrlZKey) {
      // Ctrl+Z
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_Z, 0);
    } else if (id == ViewIds.ctrlShiftAKey) {
      // Ctrl+Shift+A
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_A);
    } else if (id == ViewIds.ctrlShiftKey) {
      // Ctrl+Shift
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
    } else if (id == ViewIds.hotKeyCloseButton) {
      // Closes the panel without sending any key.
      dismissNow();
    } else if (id == ViewIds.metaRKey) {
      // Meta+R
      sendKey(KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_R, 0);
    } else if (id == ViewIds.metaEKey) {
      // Meta+E
      sendKey(KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_E, 0);
    } else if (id == ViewIds.metaDKey) {
      // Meta+D
      sendKey(KeyEvent.KEYCODE_META_LEFT, KeyEvent.KEYCODE_D, 0);
    } else if (id == ViewIds.ctrlEKey) {
      // Ctrl+E
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_E, 0);
    } else if (id == ViewIds.ctrlWKey) {
      // Ctrl+W
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_W, 0);
    } else if (id == ViewIds.ctrlShiftTKey) {
      // Ctrl+Shift+T
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_T);
    } else if (id == ViewIds.ctrlTabKey) {
      // Ctrl+Tab
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_TAB, 0);
    } else if (id == ViewIds.ctrlShiftEscKey) {
      // Ctrl+Shift+Esc
      sendKey(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_ESCAPE);
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Log.i("HotKeyDialog", "onConfigurationChanged " + this);
    // The height is 45% of the short side, truncated, so 1080 gives 486. setupViews does the
    // same, and the two must stay equal.
    screenShortSide = ScreenSizeUtil.shortSide;
    dialogHeight = (int) (screenShortSide * 0.45);
    setMoveViewSize(0, dialogHeight);
  }

  @Override
  public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    Log.i("HotKeyDialog", "onCreateView @ " + this);
    // attachToRoot is false because the fragment attaches the returned view itself.
    return layoutInflater.inflate(LayoutIds.dialogHotKey, viewGroup, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i("HotKeyDialog", "onDestroy " + this);
  }

  @Override
  public void setupViews() {
    // The screen fields are shared with onConfigurationChanged, which recomputes them the same way
    // after rotation.
    screenShortSide = ScreenSizeUtil.shortSide;
    dialogHeight = (int) (screenShortSide * 0.45);
    setMoveViewSize(0, dialogHeight);
    // Titles 1–16 and the keyboard button get the large size, and subtitles 1–16 get the small
    // size. On a tablet that gives 19 and 14.
    applyKeyTextLarge(ViewIds.keyTitle1);
    applyKeyTextLarge(ViewIds.keyTitle2);
    applyKeyTextLarge(ViewIds.keyTitle3);
    applyKeyTextLarge(ViewIds.keyTitle4);
    applyKeyTextLarge(ViewIds.keyTitle5);
    applyKeyTextLarge(ViewIds.keyTitle6);
    applyKeyTextLarge(ViewIds.keyTitle7);
    applyKeyTextLarge(ViewIds.keyTitle8);
    applyKeyTextLarge(ViewIds.keyTitle9);
    applyKeyTextLarge(ViewIds.keyTitle10);
    applyKeyTextLarge(ViewIds.keyTitle11);
    applyKeyTextLarge(ViewIds.keyTitle12);
    applyKeyTextLarge(ViewIds.keyTitle13);
    applyKeyTextLarge(ViewIds.keyTitle14);
    applyKeyTextLarge(ViewIds.keyTitle15);
    applyKeyTextLarge(ViewIds.keyTitle16);
    applyKeyTextLarge(ViewIds.keyboardButton);
    applyKeyTextSmall(ViewIds.keySubtitle1);
    applyKeyTextSmall(ViewIds.keySubtitle2);
    applyKeyTextSmall(ViewIds.keySubtitle3);
    applyKeyTextSmall(ViewIds.keySubtitle4);
    applyKeyTextSmall(ViewIds.keySubtitle5);
    applyKeyTextSmall(ViewIds.keySubtitle6);
    applyKeyTextSmall(ViewIds.keySubtitle7);
    applyKeyTextSmall(ViewIds.keySubtitle8);
    applyKeyTextSmall(ViewIds.keySubtitle9);
    applyKeyTextSmall(ViewIds.keySubtitle10);
    applyKeyTextSmall(ViewIds.keySubtitle11);
    applyKeyTextSmall(ViewIds.keySubtitle12);
    applyKeyTextSmall(ViewIds.keySubtitle13);
    applyKeyTextSmall(ViewIds.keySubtitle14);
    applyKeyTextSmall(ViewIds.keySubtitle15);
    applyKeyTextSmall(ViewIds.keySubtitle16);
    // All 18 ids registered here have a matching branch in onClick, and the close button is among
    // them.
    setOnClickListenerById(ViewIds.keyboardButton, this);
    setOnClickListenerById(ViewIds.ctrlAKey, this);
    setOnClickListenerById(ViewIds.ctrlCKey, this);
    setOnClickListenerById(ViewIds.ctrlVKey, this);
    setOnClickListenerById(ViewIds.ctrlXKey, this);
    setOnClickListenerById(ViewIds.ctrlSKey, this);
    setOnClickListenerById(ViewIds.ctrlZKey, this);
    setOnClickListenerById(ViewIds.ctrlShiftAKey, this);
    setOnClickListenerById(ViewIds.ctrlShiftKey, this);
    setOnClickListenerById(ViewIds.hotKeyCloseButton, this);
    setOnClickListenerById(ViewIds.metaRKey, this);
    setOnClickListenerById(ViewIds.metaEKey, this);
    setOnClickListenerById(ViewIds.metaDKey, this);
    setOnClickListenerById(ViewIds.ctrlEKey, this);
    setOnClickListenerById(ViewIds.ctrlWKey, this);
    setOnClickListenerById(ViewIds.ctrlShiftTKey, this);
    setOnClickListenerById(ViewIds.ctrlTabKey, this);
    setOnClickListenerById(ViewIds.ctrlShiftEscKey, this);
  }
}
