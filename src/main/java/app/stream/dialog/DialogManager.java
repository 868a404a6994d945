/*
 * Keeps one lazily built instance of each stream-screen dialog, shows or closes them by string
 * name, and passes actions such as disconnects, rotation and key input back to the streaming
 * activity. The activity is held only through a weak reference, so each method that reaches it
 * first checks that the reference and its referent still exist, and otherwise does nothing or
 * returns null or false. showDialog builds a dialog on the first request, configures it once and
 * reuses it afterwards. dismissDialog and the two dismiss helpers close the fragment-style
 * dialogs. release drops the cached instances, so the next showDialog builds fresh ones.
 */
package app.stream.dialog;

import app.floatmenu.FloatMenuDialog;
import app.stream.callback.ActivityHolder;
import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;
import app.ui.popup.BasePopupWindow;

import android.Manifest;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.wuying.aspsdk.aspengine.ScreenRotation;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the dialog cache for one streaming activity. Each dialog field stays null until showDialog
 * first asks for its name, and release sets it back to null.
 */
public class DialogManager {
    /**
     * Keyboard, notice, metrics, float guide, float menu and hotkey are fragment-style dialogs,
     * opened through show(this) or showNow and checked with isDialogShowing. The other five are
     * window dialogs built from the activity, opened with show() and checked with isShowing.
     */
    public KeyboardDialog keyboardDialog;
    public NoticeDialog noticeDialog;
    public MetricsDialog metricsDialog;
    public FloatWindowGuideDialog floatViewGuideDialog;
    public FloatMenuDialog floatMenuDialog;
    /**
     * This field and monitorSettingDialog are the only ones whose inner views and adapters release
     * takes apart explicitly.
     */
    public FileTransferDialog fileMenuDialog;
    public SensorSettingDialog sensorSettingDialog;
    public PictureSettingDialog pictureSettingDialog;
    public CollaborationDialog collaborationSettingDialog;
    public MonitorDialog monitorSettingDialog;
    public HotKeyDialog hotkeyDialog;
    /**
     * A weak reference, so the manager does not keep the activity reachable. Because the field is
     * public and the referent can be collected, every use checks both the field and get().
     */
    public WeakReference<StreamViewActivity> activityRef;


    /**
     * Asks for fine and coarse location together through the activity's sensorPermissionLauncher.
     * If the activity is gone, no request is made.
     */
    public void requestLocationPermission() {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().sensorPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        }
    }

    /**
     * Only the weak reference is created here. No dialog exists until showDialog is called.
     */
    public DialogManager(StreamViewActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Only the file menu's popup is dismissed here; the other dialogs merely lose their reference.
     * A dialog that is still on screen is not closed, but a later showDialog for that name
     * constructs a new instance instead of reusing it.
     */
    public void release() {
        hotkeyDialog = null;
        keyboardDialog = null;
        noticeDialog = null;
        metricsDialog = null;
        floatViewGuideDialog = null;
        floatMenuDialog = null;
        // The file dialog is taken apart from the inside out: popup first, then the list's
        // adapter, then the adapter's task list, and finally the dialog reference itself.
        if (fileMenuDialog != null) {
            BasePopupWindow moreMenu = fileMenuDialog.moreMenu;
            if (moreMenu != null) {
                moreMenu.dismiss();
                fileMenuDialog.moreMenu = null;
            }
            RecyclerView fileList = fileMenuDialog.fileList;
            if (fileList != null) {
                // Setting a null adapter detaches the old adapter from the RecyclerView before the
                // adapter reference is cleared.
                fileList.setAdapter(null);
            }
            FileTransferDialog.FileListAdapter adapter = fileMenuDialog.adapter;
            if (adapter != null) {
                // Clearing tasks empties the adapter's own list, so any other holder of that
                // adapter also sees it empty.
                adapter.tasks.clear();
                fileMenuDialog.adapter = null;
            }
            fileMenuDialog = null;
        }

        // For the sensor, picture and collaboration dialogs the null check only guards the
        // assignment; the effect matches setting the field to null unconditionally.
        if (sensorSettingDialog != null) {
            sensorSettingDialog = null;
        }

        if (pictureSettingDialog != null) {
            pictureSettingDialog = null;
        }

        if (monitorSettingDialog != null) {
            // The monitor dialog loses its adapter and its owner link (the manager it was built
            // with), which breaks the link from the dialog back to this manager.
            RecyclerView rv = monitorSettingDialog.recyclerView;
            if (rv != null) {
                rv.setAdapter(null);
            }
            monitorSettingDialog.adapter = null;
            monitorSettingDialog.owner = null;
            monitorSettingDialog = null;
        }

        if (collaborationSettingDialog != null) {
            collaborationSettingDialog = null;
        }
    }

    /**
     * Synchronous close. dismissNow runs only while the dialog reports itself showing, so a null
     * or hidden dialog is a no-op.
     */
    public final void dismissDialogFragment(BaseDialog baseDialog) {
        if (baseDialog != null) {
            if (baseDialog.isDialogShowing()){
                baseDialog.dismissNow();
            }
        }

    }

    /**
     * Unlike dismissDialogFragment, this tests isAdded and uses dismissAllowingStateLoss. That
     * queues the dismissal and does not fail if the activity's state has already been saved.
     */
    public final void closeDialogFragment(BaseDialog baseDialog) {
        if (baseDialog != null) {
            if (baseDialog.isAdded()) {
                baseDialog.dismissAllowingStateLoss();
            }
        }

    }


    /**
     * 设置流画面的屏幕方向
     */
    public void applyScreenRotation(ScreenRotation screenRotation) {
        // If the activity has been collected, the rotation request is dropped silently.
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().setScreenRotation(screenRotation);
        }
    }


    /**
     * Reports a Disconnect trace event first, then asks the activity to disconnect with the given
     * reason. Neither happens when the activity is gone.
     */
    public void disconnectWithReason(String reason) {
        if (activityRef != null && activityRef.get() != null) {
            WyTraceMgr.report(WyTraceMgr.EventType.Disconnect, null, true, 0, null);
            activityRef.get().disconnect(reason);
        }
    }

    /**
     * Returns null once the activity has been collected. Callers in showDialog pass that result
     * straight to dialog constructors.
     */
    public StreamViewActivity getActivity() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * Returns the activity's getDialogFragmentManager(), which is the manager the float menu is
     * shown on. Returns null when the activity is gone.
     */
    public FragmentManager getFragmentManager() {
        if (activityRef != null && activityRef.get() != null) {
            return activityRef.get().getDialogFragmentManager();
        }
        return null;
    }

    /**
     * Reads the current resource configuration. If the activity is gone or the orientation is
     * anything other than landscape, including undefined, the result is false.
     */
    public boolean isLandscape() {
        if (activityRef != null && activityRef.get() != null) {
            Configuration config = activityRef.get().getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defined as not landscape, so it also returns true when the activity is gone.
     */
    public boolean isPortrait() {
        return !isLandscape();
    }

    /**
     * Any action string is treated as a disconnect reason and forwarded unchanged.
     */
    public void handleAction(String action) {
        disconnectWithReason(action);
    }

    /**
     * A null name throws NullPointerException from the string switch, and an unknown name is only
     * logged. For a known name, the dialog is created and configured only when its field is null,
     * then shown unless it is already showing, so repeated calls never stack copies.
     */
    public void showDialog(String dialogName) {
        Log.i("DialogManager", "showDialog dialogName = " + dialogName);
        switch (dialogName) {
            case "keyboard":
                if (keyboardDialog == null) {
                    keyboardDialog = new KeyboardDialog();
                }
                // Arguments are replaced before every show, which keeps the keyboard dialog
                // non-cancelable by back press or outside touch each time it opens.
                if (!keyboardDialog.isDialogShowing()) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("Cancelable", false);
                    bundle.putBoolean("CanceledOnTouchOutSide", false);
                    keyboardDialog.setArguments(bundle);
                    keyboardDialog.show(this);
                }

                break;
            case "float_menu":
                // Creation needs a live activity for its compactFloatMenu. If the activity is
                // gone, the field stays null and the next check skips showing.
                if (floatMenuDialog == null && getActivity() != null) {
                    floatMenuDialog = new FloatMenuDialog(getActivity().compactFloatMenu);
                } 
                if (floatMenuDialog != null && !floatMenuDialog.isDialogShowing()) {
                    // Without a fragment manager, break leaves the whole switch and the menu is
                    // not shown. showNow then adds it synchronously under the tag FloatMenuDialog.
                    if (getFragmentManager() == null) {
                        break;
                    }
                    floatMenuDialog.showNow(getFragmentManager(), "FloatMenuDialog");
                    Log.i("FloatMenuDialog", "show " + floatMenuDialog);
                }

                break;
            case "float_view_guide":
                // The holder captures the activity at creation time only. A reused guide dialog
                // keeps pointing at that same activity through its guideListener.
                if (floatViewGuideDialog == null) {
                    floatViewGuideDialog = new FloatWindowGuideDialog();
                    ActivityHolder holder = new ActivityHolder();
                    holder.activity = getActivity();
                    floatViewGuideDialog.guideListener = holder;
                }
                if (!floatViewGuideDialog.isDialogShowing()) {
                    floatViewGuideDialog.show(this);
                }
                break;
            case "metrics":
                if (metricsDialog == null) {
                    metricsDialog = new MetricsDialog();
                }
                if (!metricsDialog.isDialogShowing()) {
                    metricsDialog.show(this);
                }
                break;
            case "notice":
                if (noticeDialog == null) {
                    noticeDialog = new NoticeDialog();
                }
                if (!noticeDialog.isDialogShowing()) {
                    noticeDialog.show(this);
                }
                break;
            case "file_menu":
                // This setup runs once per instance. Later requests reuse the configured dialog
                // and only call show() again.
                if(fileMenuDialog == null){
                    fileMenuDialog = new FileTransferDialog(getActivity());
                    fileMenuDialog.setContentView(LayoutIds.layout_file_menu);
                    //设置点击窗口外部取消
                    fileMenuDialog.setCanceledOnTouchOutside(true);
                    // Clears the background of the content view found in the dialog window, so the
                    // window's own background below is what shows.
                    if (fileMenuDialog.getWindow() != null) {
                        fileMenuDialog.getWindow().findViewById(ViewIds.content).setBackgroundResource(android.R.color.transparent);
                    }
                    // setLayerInsetTop exists only from API 23 (M). On older devices the window
                    // background is left as the dialog created it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Window dialogWindow = fileMenuDialog.getWindow();
                        if (dialogWindow != null) {
                            DisplayMetrics d = new DisplayMetrics();
                            dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(d);
                            GradientDrawable outSideDrawable = new GradientDrawable();
                            GradientDrawable insideDrawable = new GradientDrawable();
                            insideDrawable.setShape(GradientDrawable.RECTANGLE);
                            insideDrawable.setColor(Color.WHITE);
                            Drawable[] layerDrawable = {outSideDrawable, insideDrawable};
                            LayerDrawable menuDrawable = new LayerDrawable(layerDrawable);
                            // The white inner layer is inset from the top by the full display
                            // height. For example, on a display 2400 px tall the white rectangle
                            // starts 2400 px down, and above it only the outer layer, which has no
                            // color set, is drawn.
                            menuDrawable.setLayerInsetTop(1, d.heightPixels);
                            dialogWindow.setBackgroundDrawable(menuDrawable);
                        }
                    }
                }
                // Uses Dialog.isShowing rather than isDialogShowing, because this is a window
                // dialog, not a fragment.
                if (!fileMenuDialog.isShowing()) {
                    fileMenuDialog.show();
                }
                break;
            case "sensor_setting":
                    // Same creation recipe as file_menu: layout, cancel on outside touch,
                    // transparent content background, and on API 23+ the layered window
                    // background.
                    if(sensorSettingDialog == null){
                        sensorSettingDialog = new SensorSettingDialog(getActivity());
                        sensorSettingDialog.setContentView(LayoutIds.layout_sensor_setting);
                        //设置点击窗口外部取消
                        sensorSettingDialog.setCanceledOnTouchOutside(true);
                        if (sensorSettingDialog.getWindow() != null) {
                            sensorSettingDialog.getWindow().findViewById(ViewIds.content).setBackgroundResource(android.R.color.transparent);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Window dialogWindow = sensorSettingDialog.getWindow();
                            if (dialogWindow != null) {
                                DisplayMetrics d = new DisplayMetrics();
                                dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(d);
                                GradientDrawable outSideDrawable = new GradientDrawable();
                                GradientDrawable insideDrawable = new GradientDrawable();
                                insideDrawable.setShape(GradientDrawable.RECTANGLE);
                                insideDrawable.setColor(Color.WHITE);
                                Drawable[] layerDrawable = {outSideDrawable, insideDrawable};
                                LayerDrawable menuDrawable = new LayerDrawable(layerDrawable);
                                menuDrawable.setLayerInsetTop(1, d.heightPixels);
                                dialogWindow.setBackgroundDrawable(menuDrawable);
                            }
                        }
                    }
                    if (!sensorSettingDialog.isShowing()) {
                        sensorSettingDialog.show();
                    }
                    break;
            case "picture_setting":
                    // Same one-time setup as the other window dialogs, using the picture settings
                    // layout.
                    if(pictureSettingDialog == null){
                        pictureSettingDialog = new PictureSettingDialog(getActivity());
                        pictureSettingDialog.setContentView(LayoutIds.layout_picture_setting);
                        //设置点击窗口外部取消
                        pictureSettingDialog.setCanceledOnTouchOutside(true);
                        if (pictureSettingDialog.getWindow() != null) {
                            pictureSettingDialog.getWindow().findViewById(ViewIds.content).setBackgroundResource(android.R.color.transparent);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Window dialogWindow = pictureSettingDialog.getWindow();
                            if (dialogWindow != null) {
                                DisplayMetrics d = new DisplayMetrics();
                                dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(d);
                                GradientDrawable outSideDrawable = new GradientDrawable();
                                GradientDrawable insideDrawable = new GradientDrawable();
                                insideDrawable.setShape(GradientDrawable.RECTANGLE);
                                insideDrawable.setColor(Color.WHITE);
                                Drawable[] layerDrawable = {outSideDrawable, insideDrawable};
                                LayerDrawable menuDrawable = new LayerDrawable(layerDrawable);
                                menuDrawable.setLayerInsetTop(1, d.heightPixels);
                                dialogWindow.setBackgroundDrawable(menuDrawable);
                            }
                        }
                    }
                    if (!pictureSettingDialog.isShowing()) {
                        pictureSettingDialog.show();
                    }
                break;
            case "collaboration_setting":
                // Same one-time setup as the other window dialogs, using the collaboration layout.
                if(collaborationSettingDialog == null){
                    collaborationSettingDialog = new CollaborationDialog(getActivity());
                    collaborationSettingDialog.setContentView(LayoutIds.layout_collaboration);
                    //设置点击窗口外部取消
                    collaborationSettingDialog.setCanceledOnTouchOutside(true);
                    if (collaborationSettingDialog.getWindow() != null) {
                        collaborationSettingDialog.getWindow().findViewById(ViewIds.content).setBackgroundResource(android.R.color.transparent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Window dialogWindow = collaborationSettingDialog.getWindow();
                        if (dialogWindow != null) {
                            DisplayMetrics d = new DisplayMetrics();
                            dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(d);
                            GradientDrawable outSideDrawable = new GradientDrawable();
                            GradientDrawable insideDrawable = new GradientDrawable();
                            insideDrawable.setShape(GradientDrawable.RECTANGLE);
                            insideDrawable.setColor(Color.WHITE);
                            Drawable[] layerDrawable = {outSideDrawable, insideDrawable};
                            LayerDrawable menuDrawable = new LayerDrawable(layerDrawable);
                            menuDrawable.setLayerInsetTop(1, d.heightPixels);
                            dialogWindow.setBackgroundDrawable(menuDrawable);
                        }
                    }
                }
                if (!collaborationSettingDialog.isShowing()) {
                    collaborationSettingDialog.show();
                }
                break;
            case "monitor_setting":
                // The dialog is built with the activity and this manager. Unlike the other window
                // dialogs, it is also filled with a device list at creation.
                if(monitorSettingDialog == null){
                    monitorSettingDialog = new MonitorDialog(getActivity(), this);
                    monitorSettingDialog.setContentView(LayoutIds.layout_monitor);
                    //设置点击窗口外部取消
                    monitorSettingDialog.setCanceledOnTouchOutside(true);
                    if (monitorSettingDialog.getWindow() != null) {
                        monitorSettingDialog.getWindow().findViewById(ViewIds.content).setBackgroundResource(android.R.color.transparent);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Window dialogWindow = monitorSettingDialog.getWindow();
                        if (dialogWindow != null) {
                            DisplayMetrics d = new DisplayMetrics();
                            dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(d);
                            GradientDrawable outSideDrawable = new GradientDrawable();
                            GradientDrawable insideDrawable = new GradientDrawable();
                            insideDrawable.setShape(GradientDrawable.RECTANGLE);
                            insideDrawable.setColor(Color.WHITE);
                            Drawable[] layerDrawable = {outSideDrawable, insideDrawable};
                            LayerDrawable menuDrawable = new LayerDrawable(layerDrawable);
                            menuDrawable.setLayerInsetTop(1, d.heightPixels);
                            dialogWindow.setBackgroundDrawable(menuDrawable);
                        }
                    }
                    List deviceList;
                    // Reads the activity back through the dialog's owner field rather than this
                    // manager's field, and falls back to an empty list if that activity is gone.
                    if(monitorSettingDialog.owner.activityRef != null && monitorSettingDialog.owner.activityRef.get() != null){
                        deviceList = monitorSettingDialog.owner.activityRef.get().getDeviceList();
                    }else{
                        deviceList = new ArrayList<>();
                    }
                    // The device snapshot is taken only when the dialog is first built. Later
                    // showDialog calls reuse it and do not refresh the list until release forces a
                    // rebuild.
                    monitorSettingDialog.devices.clear();
                    monitorSettingDialog.devices.addAll(deviceList);
                }
                if (!monitorSettingDialog.isShowing()) {
                    monitorSettingDialog.show();
                }
                break;
            case "hotkey":
                if(hotkeyDialog == null){
                    hotkeyDialog = new HotKeyDialog();
                }
                if (!hotkeyDialog.isDialogShowing()) {
                    hotkeyDialog.show(this);
                }
                break;
            default:
                Log.i("DialogManager", "showDialog switch default...");
                break;

        }
    }

    public void dismissDialog(String dialogName) {
        Log.i("DialogManager", "dismissDialog dialogName = " + dialogName);
        // Covers only the fragment dialogs keyboard, metrics, notice and hotkey, and each is
        // closed synchronously only if it exists and is showing. Any other name, including window
        // dialogs such as file_menu, just logs.
        switch (dialogName) {
            case "keyboard":
                if(keyboardDialog != null){
                    if(keyboardDialog.isDialogShowing()){
                        keyboardDialog.dismissNow();
                    }
                }
                break;
            case "metrics":
                if(metricsDialog != null){
                    if(metricsDialog.isDialogShowing()){
                        metricsDialog.dismissNow();
                    }
                }
                break;
            case "notice":
                if(noticeDialog != null){
                    if(noticeDialog.isDialogShowing()){
                        noticeDialog.dismissNow();
                    }
                }
                break;
            case "hotkey":
                if(hotkeyDialog != null){
                    if(hotkeyDialog.isDialogShowing()){
                        hotkeyDialog.dismissNow();
                    }
                }
                break;
            default:
                Log.i("DialogManager", "showDialog switch default...");
                break;

        }
    }

    /**
     * 向云端发送快捷键组合：依次按下 key1~key5（值为 0 的键跳过），再按相反顺序抬起，key6 作为 metaState
     */
    public void dispatchShortcutKeys(int key1,int key2,int key3,int key4,int key5,int key6){
        // Runs on the calling thread and sleeps between steps: 20 ms before each nonzero key2 to
        // key5 down and 20 ms after the last down, so the total is up to 100 ms. Example: key1 =
        // KEYCODE_CTRL_LEFT, key2 = KEYCODE_C, the rest 0. The sequence is Ctrl down, 20 ms, C
        // down, 20 ms, C up, Ctrl up, about 40 ms blocked.
        if (activityRef != null && activityRef.get() != null) {
            StreamViewActivity streamViewActivity = activityRef.get();
            Log.i("StreamViewActivity",
                    "dispatchShortcutKeyEvent " + key1 + " " + key2 + " " + key3 + " " + key4 + " " + key5 + " " + key6);
            // Nothing is sent unless the stream reports itself connected. The activity being
            // present is not enough.
            if (streamViewActivity.isStreamConnected()) {
                // Each key's downTime is taken just before its down event and reused for its up
                // event, so the remote side can see how long each key was held.
                long downTime1 = SystemClock.uptimeMillis();
                long eventTime1 = SystemClock.uptimeMillis();
                if (key1 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime1, eventTime1, KeyEvent.ACTION_DOWN, key1, 0, key6));
                }
                long downTime2 = SystemClock.uptimeMillis();
                long eventTime2 = SystemClock.uptimeMillis();
                // A zero key1 does not remove this pause, so with only key2 set the call still
                // waits 20 ms before key2 goes down.
                if (key2 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime2, eventTime2, KeyEvent.ACTION_DOWN, key2, 0, key6));
                }
                long downTime3 = SystemClock.uptimeMillis();
                long eventTime3 = SystemClock.uptimeMillis();
                if (key3 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime3, eventTime3, KeyEvent.ACTION_DOWN, key3, 0, key6));
                }
                long downTime4 = SystemClock.uptimeMillis();
                long eventTime4 = SystemClock.uptimeMillis();
                if (key4 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime4, eventTime4, KeyEvent.ACTION_DOWN, key4, 0, key6));
                }
                long downTime5 = SystemClock.uptimeMillis();
                long eventTime5 = SystemClock.uptimeMillis();
                if (key5 != 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (Exception e) {}
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime5, eventTime5, KeyEvent.ACTION_DOWN, key5, 0, key6));
                }
                // This pause always runs, even when every key is 0. It keeps all keys held
                // together briefly before the releases begin.
                try {
                    Thread.sleep(20L);
                } catch (Exception e) {}
                // 按相反顺序抬起
                long upTime5 = SystemClock.uptimeMillis();
                // Releases run from key5 back to key1, so modifiers pressed first stay down until
                // the keys pressed after them are up. key6 is passed as metaState on both down and
                // up events.
                if (key5 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime5, upTime5, KeyEvent.ACTION_UP, key5, 0, key6));
                }
                long upTime4 = SystemClock.uptimeMillis();
                if (key4 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime4, upTime4, KeyEvent.ACTION_UP, key4, 0, key6));
                }
                long upTime3 = SystemClock.uptimeMillis();
                if (key3 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime3, upTime3, KeyEvent.ACTION_UP, key3, 0, key6));
                }
                long upTime2 = SystemClock.uptimeMillis();
                if (key2 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime2, upTime2, KeyEvent.ACTION_UP, key2, 0, key6));
                }
                long upTime1 = SystemClock.uptimeMillis();
                if (key1 != 0) {
                    streamViewActivity.streamView.sendKeyEvent(new KeyEvent(downTime1, upTime1, KeyEvent.ACTION_UP, key1, 0, key6));
                }
            }
        }
    }
}
