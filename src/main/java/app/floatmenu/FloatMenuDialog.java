/*
 * Shows a floating menu over a streaming session: a grid of info tiles, a grid of quick-toggle
 * items, and buttons for navigation keys, unbind, shutdown, reboot and exit. setupViews builds
 * both RecyclerView lists from the compact flag, feature switches and preferences, then calls
 * refreshLayout, which picks column count, panel width and divider visibility from the
 * "current_orientation" preference. onCreate starts three main-thread loops on the shared handler
 * that keep the session clock, the file-transfer tile and two menu items up to date; onDestroy
 * removes every pending callback. Clicks travel from each adapter's ItemClickListener into
 * handleInfoClick or onMenuItemClick, which call the DialogManager presenter, the ADB shell
 * channel or the preferences, and many of them close the menu with dismissInternal(false). Item
 * objects in the adapters' current lists are changed in place and pushed to the views with payload
 * notifications, not with new submitList calls.
 */
package app.floatmenu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.stream.dialog.BaseDialog;
import app.stream.dialog.DialogManager;
import app.ui.popup.ColorPopup;
import app.device.AdbShellChannel;
import app.device.PhoneControlChannel;
import app.device.RemoteControlDialogHelper;
import app.device.ScreenSizeUtil;
import app.device.StreamControl;
import app.device.TimestampHolder;
import app.device.VibrateUtil;
import app.core.AppContext;
import app.prefs.FlutterPrefs;
import app.file.ops.OssTransferManager;
import app.resource.ids.AttrIds;
import app.resource.ids.ColorIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.MenuIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.aspsdk.aspengine.ErrorCode;
import com.aliyun.wuying.aspsdk.aspengine.ScreenRotation;
import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.utils.WyTraceMgr;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 悬浮菜单对话框：展示串流信息项、快捷开关菜单以及设备操作按钮。
 *
 * @see DialogManager
 */
public class FloatMenuDialog extends BaseDialog {

    // ============================== 实例字段 ==============================

    /** 网格间距装饰器——横屏时三列布局 */
    public final GridSpacingDecoration landscapeSpacing = new GridSpacingDecoration(3, ScreenSizeUtil.dpToPxScaled(8.0f));

    /** 简化模式标记 */
    public final boolean compact;

    /** RecyclerView 信息列表 */
    public RecyclerView infoList;

    /** RecyclerView 菜单列表 */
    public RecyclerView menuList;

    /** InfoAdapter 实例 */
    public InfoAdapter infoAdapter;

    /** MenuAdapter 实例 */
    public MenuAdapter menuAdapter;

    /** 菜单主面板容器 */
    public View panel;

    /** 会话时长文本 */
    public TextView timeText;

    /** 创建天数提示文本 */
    public TextView tipText;

    /** 数字正则匹配 */
    public final Pattern digitPattern = Pattern.compile("[0-9]+");

    /** 横屏导航按钮区域 */
    public View landscapeDivider;

    /** 旋转弹出框 */
    public ColorPopup rotationPopup;

    /** 图标颜色 */
    public static ColorStateList iconTint;

    /**
     * Main-looper handler created in onCreate that runs the three polling runnables. Each runnable
     * reschedules itself after every run, whether or not the dialog is showing, so the loops only
     * stop when onDestroy calls removeCallbacksAndMessages(null) and nulls this field.
     */
    public Handler handler;

    /** 竖屏网格间距装饰器——竖屏时两列布局 */
    public final GridSpacingDecoration portraitSpacing = new GridSpacingDecoration(2, ScreenSizeUtil.dpToPxScaled(8.0f));

    /** 竖屏导航按钮区域 */
    public View portraitDivider;

    // ============================== 构造方法 ==============================

    /** 构造方法，compact 指定是否为简化模式 */
    public FloatMenuDialog(boolean compact) {
        // When compact is true, setupViews hides the reboot, shutdown and compactHidden views,
        // leaves the quick-toggle list empty and builds only the latency and picture info tiles.
        this.compact = compact;
    }

    // ============================== 事件处理 ==============================

    /** 解绑确认 */
    private void confirmUnbind(View v) {
        // Hands the confirmation to the activity's disconnect notice with an empty title and the
        // action tag "unbind". The menu stays open while the notice is shown.
        StreamViewActivity act = getPresenter().getActivity();
        act.showDisconnectNotice("", getString(StringIds.unbindMessage),
                getString(StringIds.unbindConfirm), "unbind", false);
    }

    /** 信息列表项点击分发 */
    private void dispatchInfoClick(View view,Object item) {
        // Only InfoItem instances reach handleInfoClick; any other object passed by the adapter is
        // ignored.
        if (item instanceof InfoItem) {
            handleInfoClick(view,(InfoItem) item);
        }
    }

    /** 应用所选屏幕方向并关闭方向弹出框 */
    private void applyRotation(int rotation) {

        // Popup index to rotation: 0 maps to ROTATION_0, 1 to ROTATION_90 and 2 to ROTATION_180,
        // and any other value (3, or an unexpected -1) falls through to ROTATION_270. A null
        // presenter skips only the rotation; the relayout and the dismiss below still run.
        if (rotation == 0) {
            if (getPresenter() != null) {
                getPresenter().applyScreenRotation(ScreenRotation.ROTATION_0);
            }
        } else if (rotation == 1) {
            if (getPresenter() != null) {
                getPresenter().applyScreenRotation(ScreenRotation.ROTATION_90);
            }
        } else if (rotation == 2) {
            if (getPresenter() != null) {
                getPresenter().applyScreenRotation(ScreenRotation.ROTATION_180);
            }
        } else {
            if (getPresenter() != null) {
                getPresenter().applyScreenRotation(ScreenRotation.ROTATION_270);
            }
        }

        // rotationPopup is non-null here because the popup's own listener, set up in
        // handleInfoClick, is the only caller. refreshLayout rereads the orientation preference,
        // so the panel follows whatever value the rotation call has stored by then.
        refreshLayout();
        rotationPopup.dismiss();


    }


    /** 退出确认，根据设置决定是否弹确认框 */
    private void onExitClick(View v) {
        // The preference defaults to true, so without a stored value the exit confirmation is
        // shown. Only an explicit false disconnects at once with reason "exit".
        boolean shouldConfirm = FlutterPrefs.getInstance().getBoolean("phone_discon_reminder", true);
        if (shouldConfirm) {
            StreamViewActivity act = getPresenter().getActivity();
            act.showDisconnectNotice(getString(StringIds.exitTitle),
                    getString(StringIds.exitMessage), getString(StringIds.exitConfirm), "exit", true);
        } else {
            if (getPresenter() != null) {
                getPresenter().disconnectWithReason("exit");
            }
        }
    }

    /** 信息列表项点击处理——按钮分发 */
    public final void handleInfoClick(View view,InfoItem item) {
        if (item == null) {
            return;
        }
        // Because the icon resource doubles as the tile's identity, a new tile needs a distinct
        // icon resource to get its own branch here. It also needs one to be found by the transfer
        // poll's indexOf probe.
        int id = item.iconRes;//图标资源 ID 同时作为信息项 ID
        // Each of these five branches asks the presenter to open the named dialog and then closes
        // this menu. If the presenter is null, the menu still closes and no dialog opens.
        if (id == MenuIds.metricsItem) {
            if (getPresenter() != null) {
                getPresenter().showDialog("metrics");
            }
            dismissInternal(false);
        } else if (id == MenuIds.fileMenuItem) {
            if (getPresenter() != null) {
                getPresenter().showDialog("file_menu");
            }
            dismissInternal(false);
        } else if (id == MenuIds.sensorSettingItem) {
            if (getPresenter() != null) {
                getPresenter().showDialog("sensor_setting");
            }
            dismissInternal(false);
        } else if (id == MenuIds.monitorSettingItem) {
            if (getPresenter() != null) {
                getPresenter().showDialog("monitor_setting");
            }
            dismissInternal(false);
        } else if (id == MenuIds.pictureSettingItem) {
            if (getPresenter() != null) {
                getPresenter().showDialog("picture_setting");
            }
            dismissInternal(false);
        }else if (id == MenuIds.rotationPopupItem) {
            // The rotation popup is created once, on first use, and then reused; its listener
            // routes the chosen index to applyRotation. This branch anchors the popup at the
            // tapped tile and does not dismiss the menu.
            if(rotationPopup == null){
                rotationPopup= new ColorPopup(requireContext());
                rotationPopup.listener= (rotation)->{
                    applyRotation(rotation);
                };
             }
            rotationPopup.show(view);
        }
    }

    // ============================== 操作处理 ==============================

    /** 面板触摸拦截——拦截穿透，up 时关闭 */
    public final boolean onPanelTouch(View v, MotionEvent ev) {
        // Every event is consumed so touches do not pass through the backdrop, and the menu closes
        // only when the finger lifts.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            dismissInternal(false);
        }
        // Returning true for every action consumes DOWN and MOVE as well, which is what lets
        // ACTION_UP arrive here and close the menu.
        return true;
    }

    /** 关机确认，先埋点再弹确认框 */
    public final void onShutdownClick(View v) {
        // The trace event is reported when the button is tapped, before the user confirms, with
        // the outcome already set to "success".
        WyTraceMgr.report("Shutdown", "success", WyTraceMgr.getCommonParams(), "FromPostLaunch", null);
        StreamViewActivity act = getPresenter().getActivity();
        act.showDisconnectNotice("", getString(StringIds.shutdownMessage),
                getString(StringIds.shutdownConfirm), "shutdown", false);
    }

    /** 菜单列表项点击分发 */
    public final void onMenuItemClick(View v,Object item) {
        // Menu items arrive here from MenuAdapter.dispatchClick, and only for enabled items,
        // because bindClick removes the click listener from disabled ones. For toggleable items
        // the adapter repaints the checked look after this method returns, so flips of
        // menuItem.checked made here appear on screen.
        if (item instanceof MenuItem) {
            MenuItem menuItem = (MenuItem) item;
            if (menuItem == null) {
                return;
            }
            int itemId = menuItem.id;
            if (itemId == MenuIds.expandItem) {
                // The expand item only shows or hides the extra navigation row for the current
                // orientation. The opposite orientation's row is reset by refreshLayout the next
                // time the layout changes.
                menuItem.checked = !menuItem.checked;
                if (isPortrait()) {
                    this.portraitDivider.setVisibility(menuItem.checked ? View.VISIBLE : View.GONE);
                } else {
                    this.landscapeDivider.setVisibility(menuItem.checked ? View.VISIBLE : View.GONE);
                }
            } else if (itemId == MenuIds.keyboardItem) {
                // Opens the keyboard dialog and closes this menu. Unlike the info-tile branches,
                // there is no presenter null check before showDialog.
                getPresenter().showDialog("keyboard");
                dismissInternal(false);
            } else {
                if (itemId == MenuIds.orientationItem) {
                    if (menuItem.enabled) {
                        if (getPresenter() != null) {
                            FlutterPrefs prefs = FlutterPrefs.getInstance();
                            // The default here is 90, while isPortrait and refreshLayout default
                            // to 0. With no stored value this branch therefore applies ROTATION_0.
                            // With a stored 0 it applies ROTATION_90, and with a stored 90, 180 or
                            // 270 it applies ROTATION_0, so the item toggles between two
                            // orientations.
                            if (prefs.getInt("current_orientation", 90) == 0) {
                                getPresenter().applyScreenRotation(ScreenRotation.ROTATION_90);
                            } else {
                                getPresenter().applyScreenRotation(ScreenRotation.ROTATION_0);
                            }
                            refreshLayout();
                        }
                    } else {
                        VibrateUtil.showToast(getPresenter().getActivity().getApplicationContext(), getString(StringIds.orientationUnavailable));
                    }
                } else {
                    if (itemId == MenuIds.hapticItem) {
                        // The flag is flipped first, and the new value is used for the live stream
                        // view, the "feedback_key" preference and the trace tag ("true" or
                        // "false"). The stream view is updated only while the activity reference
                        // is alive and the stream is connected; the preference is written in every
                        // case.
                        menuItem.checked = !menuItem.checked;
                        if (getPresenter() != null) {
                            DialogManager manager = getPresenter();
                            boolean enabled = menuItem.checked;
                            WeakReference<StreamViewActivity> activityRef = manager.activityRef;
                            if (activityRef != null && activityRef.get() != null) {
                                StreamViewActivity activity = manager.activityRef.get();
                                if (activity.isStreamConnected()) {
                                    activity.streamView.enableTouchFeedback(enabled);
                                }
                            }
                        }
                        FlutterPrefs.getInstance().putBoolean("feedback_key", menuItem.checked);
                        String tagString = String.valueOf(menuItem.checked);
                        WyTraceMgr.report("SwitchHapticFeedback", "success", WyTraceMgr.getCommonParams(), "FromPostLaunch", tagString);
                    } else {
                        if (itemId == MenuIds.screenshotItem) {
                            AdbShellChannel adbController = AdbShellChannel.getInstance();
                            String result = null;
                            if (adbController.connected) {
                                // The file name joins the local timestamp pattern yyyyMMdd_HHmmss,
                                // an underscore, six characters drawn with the channel's
                                // SecureRandom from AdbShellChannel.upperCaseLetters, and ".png".
                                // The random part keeps two shots taken in the same second from
                                // sharing a name.
                                String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                                char[] captchars = new char[6];
                                for (int i = 0; i < 6; i++) {
                                    SecureRandom secureRandom = adbController.random;
                                    char[] pool = AdbShellChannel.upperCaseLetters;
                                    captchars[i] = pool[secureRandom.nextInt(pool.length)];
                                }
                                String fileName = dateTime + "_" + new String(captchars) + ".png";
                                // mkdir -p succeeds when the directory already exists, and the
                                // shell "&&" runs screencap only if mkdir succeeded.
                                String cmdWithFile = "mkdir -m 777 -p /storage/emulated/0/send && screencap -p /storage/emulated/0/send/" + fileName;
                                String jsonData = adbController.buildJson(adbController.nextId(), cmdWithFile);
                                // result stays null when ADB is not connected, the JSON could not
                                // be built or sendString returns a code other than OK; all these
                                // cases show the failure toast.
                                if (jsonData == null) {
                                    Log.i("AspAdbUtil", "Send screenshot Data is null");
                                } else {
                                    ErrorCode code = adbController.sendString(jsonData);
                                    Log.i("AspAdbUtil", "Send screenshot Code = " + code.getValue() + " | data:" + jsonData);
                                    // Success here means only that sendString returned
                                    // ErrorCode.OK. Nothing in this method checks that the file
                                    // was written, so the saved toast reports the generated name.
                                    if (code == ErrorCode.OK) {
                                        result = fileName;
                                    }
                                }
                            }
                            if (result != null) {
                                VibrateUtil.showToast(requireContext().getApplicationContext(), getString(StringIds.screenshotSaved, result));
                            } else {
                                VibrateUtil.showToast(requireContext().getApplicationContext(), getString(StringIds.screenshotFailed));
                            }
                        } else {
                            if (itemId == MenuIds.collaborationItem) {
                                // If the helper already has content, the collaboration settings
                                // dialog opens; otherwise the helper is asked to open its own
                                // dialog. The menu stays open either way, and the item's checked
                                // state is kept in step by the 200 ms poll in onCreate.
                                if (RemoteControlDialogHelper.getInstance().hasContent()) {
                                    getPresenter().showDialog("collaboration_setting");
                                } else {
                                    RemoteControlDialogHelper.getInstance().requestOpenDialog();
                                }
                            } else if (itemId == MenuIds.exportContactsItem) {
                                // The permission check and the export itself are left to the
                                // activity.
                                StreamViewActivity act = getPresenter().getActivity();
                                act.exportContactsIfPermitted();
                            }
                        }
                    }
                }
            }
        }
    }

    // ============================== 布局方法 ==============================

    /** 设置创建天数标签 */
    public void showDaysSinceCreate(int days) {
        if (this.tipText != null) {
            // A negative day count hides the tip; setupViews passes -1 when the create time is
            // missing or unparseable.
            if (days >= 0) {
                this.tipText.setVisibility(View.VISIBLE);
                String text = requireContext().getString(StringIds.daysSinceCreate, days);
                SpannableString spannable = new SpannableString(text);
                // Every run of digits in the localized text is styled, not only the day count:
                // with 12 days, "12" gets the colour and 1.2x size.
                Matcher matcher = this.digitPattern.matcher(spannable);
                // The highlight colour is fixed and does not follow the theme.
                int textColor = Color.parseColor("#0075FF");
                while (matcher.find()) {
                    int start = matcher.start();
                    int end = matcher.end();
                    spannable.setSpan(new ForegroundColorSpan(textColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(1.2f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                this.tipText.setText(spannable);
            } else {
                this.tipText.setVisibility(View.GONE);
            }
        }
    }

    /** 重启确认，先埋点再弹确认框 */
    public final void onRebootClick(View v) {
        WyTraceMgr.report("Restart", "success", WyTraceMgr.getCommonParams(), "FromPostLaunch", null);
        StreamViewActivity act = getPresenter().getActivity();
        act.showDisconnectNotice("", getString(StringIds.rebootMessage),
                getString(StringIds.rebootConfirm), "reboot", false);
    }

    /** 按当前屏幕方向刷新面板布局 */
    public final void refreshLayout() {
        // Width is written into the panel's current LayoutParams: 386 dp for portrait and 466 dp
        // for landscape.
        ViewGroup.LayoutParams lp = this.panel.getLayoutParams();
        int indexExpand = this.menuAdapter.findPositionById(MenuIds.expandItem);

        // The stored degree value also sets the panel's view rotation; a stored 270, for example,
        // rotates the panel by 270 degrees while it still uses the portrait layout.
        int currentOrientation = FlutterPrefs.getInstance().getInt("current_orientation", 0);
        if (isPortrait()) {
            // 竖屏状态
            this.panel.setRotation(currentOrientation);
            lp.width = ScreenSizeUtil.dpToPxScaled(386.0f);
            // Swapping the decoration needs exactly one decoration already on infoList; setupViews
            // adds portraitSpacing for this. RecyclerView throws IndexOutOfBoundsException if
            // index 0 does not exist, so an extra addItemDecoration elsewhere would make the
            // spacing pile up.
            this.infoList.removeItemDecorationAt(0);
            this.infoList.addItemDecoration(this.portraitSpacing);
            // A fresh two-column manager replaces the previous one; scrolling is disabled, so the
            // grid shows all tiles at full height.
            this.infoList.setLayoutManager(new GridLayoutManager(requireContext(), 2) {
                /** 禁止滚动 */
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            // Divider visibility follows the expand item's checked flag. In compact mode the menu
            // list is empty, findPositionById returns -1, and both dividers keep their current
            // visibility.
            if (indexExpand != -1) {
                if (this.menuAdapter.getCurrentList().get(indexExpand).checked) {
                    this.portraitDivider.setVisibility(View.VISIBLE);
                    this.landscapeDivider.setVisibility(View.GONE);
                } else {
                    this.portraitDivider.setVisibility(View.GONE);
                    this.landscapeDivider.setVisibility(View.GONE);
                }
            }
        } else {
            // 横屏状态
            this.panel.setRotation(currentOrientation);
            // Landscape uses three columns and the wider panel; as in the portrait branch, the
            // single decoration is swapped for its landscape twin.
            lp.width = ScreenSizeUtil.dpToPxScaled(466.0f);
            this.infoList.removeItemDecorationAt(0);
            this.infoList.addItemDecoration(this.landscapeSpacing);
            this.infoList.setLayoutManager(new GridLayoutManager(requireContext(), 3) {
                /** 禁止滚动 */
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            if (indexExpand != -1) {
                if (this.menuAdapter.getCurrentList().get(indexExpand).checked) {
                    this.portraitDivider.setVisibility(View.GONE);
                    this.landscapeDivider.setVisibility(View.VISIBLE);
                    return;
                } else {
                    this.portraitDivider.setVisibility(View.GONE);
                    this.landscapeDivider.setVisibility(View.GONE);
                    return;
                }
            }
            return;
        }


    }

    /** 关闭菜单 */
    public final void onCloseClick(View v) {
        // Closes the menu without any further action.
        dismissInternal(false);
    }

    // ============================== 事件绑定 ==============================

    /** 绑定竖屏和横屏导航按钮的触摸和点击 */
    public final void bindButtons() {
        // The dividers must be looked up here before refreshLayout runs, because refreshLayout and
        // the expand item change their visibility. setupViews keeps this order.
        this.portraitDivider = findView(ViewIds.portraitDividerId);
        View btnBackLong = findView(ViewIds.backLongId);
        // Each of the six buttons gets the press feedback listener; it returns false, so the click
        // listener still fires. The "Long" and plain variants send the same key codes.
        btnBackLong.setOnTouchListener(new TouchAlphaListener());
        btnBackLong.setOnClickListener(this::onBackLongClick);
        View btnHomeLong = findView(ViewIds.homeLongId);
        btnHomeLong.setOnTouchListener(new TouchAlphaListener());
        btnHomeLong.setOnClickListener(this::onHomeLongClick);
        View btnRecents = findView(ViewIds.recentsId);
        btnRecents.setOnTouchListener(new TouchAlphaListener());
        btnRecents.setOnClickListener(this::onRecentsClick);
        this.landscapeDivider = findView(ViewIds.landscapeDividerId);
        View btnBack = findView(ViewIds.backId);
        btnBack.setOnTouchListener(new TouchAlphaListener());
        btnBack.setOnClickListener(this::onBackClick);
        View btnHome = findView(ViewIds.homeId);
        btnHome.setOnTouchListener(new TouchAlphaListener());
        btnHome.setOnClickListener(this::onHomeClick);
        View btnRecentsLong = findView(ViewIds.recentsLongId);
        btnRecentsLong.setOnTouchListener(new TouchAlphaListener());
        btnRecentsLong.setOnClickListener(this::onRecentsLongClick);
    }

    /** 发送最近任务按键 */
    public final void onRecentsClick(View v) {
        // sendKeyEvent returning null or an empty string counts as failure and shows the key-event
        // toast. All six navigation handlers follow this same pattern.
        String result = AdbShellChannel.getInstance().sendKeyEvent("KEYCODE_APP_SWITCH");
        if (TextUtils.isEmpty(result)) {
            String msg = getString(StringIds.keyEventFailed);
            VibrateUtil.showToast(requireContext(), msg);
        }
    }

    /** 发送返回按键 */
    public final void onBackClick(View v) {
        String result = AdbShellChannel.getInstance().sendKeyEvent("KEYCODE_BACK");
        if (TextUtils.isEmpty(result)) {
            String msg = getString(StringIds.keyEventFailed);
            VibrateUtil.showToast(requireContext(), msg);
        }
    }

    /** 当前方向为 0 或 270 时按竖屏布局处理 */
    public final boolean isPortrait() {
        // Stored 0 and 270 count as portrait; 90, 180 and any other value count as landscape. With
        // no stored value the default 0 makes the layout portrait.
        FlutterPrefs prefs = FlutterPrefs.getInstance();
        int orientation = prefs.getInt("current_orientation", 0);
        return (orientation == 0 || orientation == 270);
    }

    /** 发送 Home 按键 */
    public final void onHomeClick(View v) {
        String result = AdbShellChannel.getInstance().sendKeyEvent("KEYCODE_HOME");
        if (TextUtils.isEmpty(result)) {
            String msg = getString(StringIds.keyEventFailed);
            VibrateUtil.showToast(requireContext(), msg);
        }
    }

    /** 发送最近任务按键 */
    public final void onRecentsLongClick(View v) {
        String result = AdbShellChannel.getInstance().sendKeyEvent("KEYCODE_APP_SWITCH");
        if (TextUtils.isEmpty(result)) {
            String msg = getString(StringIds.keyEventFailed);
            VibrateUtil.showToast(requireContext(), msg);
        }
    }

    /** 发送返回按键 */
    public final void onBackLongClick(View v) {
        String result = AdbShellChannel.getInstance().sendKeyEvent("KEYCODE_BACK");
        if (TextUtils.isEmpty(result)) {
            String msg = getString(StringIds.keyEventFailed);
            VibrateUtil.showToast(requireContext(), msg);
        }
    }

    /** 发送 Home 按键 */
    public final void onHomeLongClick(View v) {
        String result = AdbShellChannel.getInstance().sendKeyEvent("KEYCODE_HOME");
        if (TextUtils.isEmpty(result)) {
            String msg = getString(StringIds.keyEventFailed);
            VibrateUtil.showToast(requireContext(), msg);
        }
    }

    // ============================== Fragment 生命周期 ==============================

    /** 配置变化——响应旋转改变重新应用布局 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // refreshLayout needs setupViews to have run, because it reads panel, menuAdapter,
        // infoList and both dividers.
        super.onConfigurationChanged(newConfig);
        Log.i("FloatMenuDialog", "onConfigurationChanged " + newConfig + " " + this);
        refreshLayout();
    }

    /**
     * 创建回调——启动三个轮询任务：会话时长（每秒）、文件传输状态（每秒）、
     * 菜单项状态（每 200 毫秒），状态变化时才触发 Adapter 局部刷新。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so the runnables run on the UI thread, where they update views
        // and adapter items.
        this.handler = new Handler(Looper.getMainLooper());
        Runnable sessionTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (FloatMenuDialog.this.isDialogShowing()) {
                    FloatMenuDialog dialog = FloatMenuDialog.this;
                    TimestampHolder holder = TimestampHolder.getInstance();
                    // The elapsed time counts from TimestampHolder.timestamp. For example, 3725
                    // seconds gives h=1, mins=2 and s=5, formatted as "01:02:05". Past 99 hours
                    // the hour field just grows wider, because %02d only pads.
                    long elapsedSeconds = (System.currentTimeMillis() - holder.timestamp) / 1000L;
                    if (dialog.timeText != null) {
                        int h = (int) (elapsedSeconds / 3600L);
                        int mins = (int) (elapsedSeconds % 3600L / 60L);
                        int s = (int) (elapsedSeconds % 60L);
                        String formatted = String.format("%02d:%02d:%02d", h, mins, s);
                        dialog.timeText.setText(dialog.requireContext().getString(StringIds.sessionDuration, formatted));
                    }

                }
                // postAtTime with uptime + 1000 schedules the next tick one second after this run
                // ends, so the interval drifts by the run time.
                FloatMenuDialog.this.handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            }
        };
        Runnable transferStateRunnable = new Runnable() {
            @Override
            public void run() {
                if (FloatMenuDialog.this.isDialogShowing()) {
                    InfoAdapter adapter = FloatMenuDialog.this.infoAdapter;
                    int targetIcon = MenuIds.fileMenuItem;
                    // InfoItem.equals compares only iconRes, so this throwaway probe finds the
                    // file-transfer tile whatever its title or subtitle. The index is -1 in
                    // compact mode or when the file menu feature is off, and the loop then just
                    // reschedules itself.
                    InfoItem probe = new InfoItem("", "", targetIcon);
                    List<InfoItem> snapshot = adapter.getCurrentList();
                    int index = snapshot.indexOf(probe);
                    if (index != -1) {
                        // CopyOnWriteArrayList iterators walk a snapshot, so transfers added or
                        // removed during the scan cannot throw ConcurrentModificationException
                        // here.
                        CopyOnWriteArrayList<StreamControl> upload = OssTransferManager.getInstance().uploadTasks;
                        CopyOnWriteArrayList<StreamControl> download = OssTransferManager.getInstance().downloadTasks;

                        // 任一任务处于活动状态即视为正在传输
                        boolean isUpload = false;

                        if (!upload.isEmpty()) {
                            Iterator<StreamControl> iterator = upload.iterator();
                            while (iterator.hasNext()) {
                                StreamControl task = iterator.next();
                                // In progress as the file panel shows it: running, not waiting.
                                if (task.isRecording() && !task.isMuted()) {
                                    isUpload = true;
                                    break;
                                }
                            }
                        }

                        boolean isDownload = false;
                        if (!download.isEmpty()) {

                            Iterator<StreamControl> iterator = download.iterator();
                            while (iterator.hasNext()) {
                                StreamControl task = iterator.next();
                                // In progress as the file panel shows it: running, not waiting.
                                if (task.isRecording() && !task.isMuted()) {
                                    isDownload = true;
                                    break;
                                }
                            }
                        }
                        // The tile object is changed in place inside the adapter's current list.
                        InfoItem fileItem = FloatMenuDialog.this.infoAdapter.getCurrentList().get(index);
                        boolean next = (isUpload || isDownload);
                        // The view is notified only when the loading flag changes. The subtitle is
                        // transferBoth when both directions are active, transferUploading or
                        // transferDownloading when only one is, and transferIdle when none is. The
                        // "showLoading" payload makes InfoAdapter update just the spinner and
                        // subtitle.
                        if (fileItem.loading != next) {
                            fileItem.loading = next;
                            if (fileItem.loading) {
                                if (isUpload && isDownload) {
                                    fileItem.subtitle = FloatMenuDialog.this.getString(StringIds.transferBoth);
                                } else if (isUpload) {
                                    fileItem.subtitle = FloatMenuDialog.this.getString(StringIds.transferUploading);
                                } else {
                                    fileItem.subtitle = FloatMenuDialog.this.getString(StringIds.transferDownloading);
                                }
                            } else {
                                fileItem.subtitle = FloatMenuDialog.this.getString(StringIds.transferIdle);
                            }
                            FloatMenuDialog.this.infoAdapter.notifyItemChanged(index, "showLoading");
                        }
                    }
                }
                // This loop uses postDelayed with the same one-second interval as the session
                // clock.
                FloatMenuDialog.this.handler.postDelayed(this, 1000);


            }
        };
        // Polls every 200 ms, with the first run at once. The export item's enabled flag follows
        // PhoneControlChannel.isReady(), and the collaboration item's checked flag follows
        // RemoteControlDialogHelper.hasContent(). Each is changed in place and notified with
        // "isClick" only when it differs. Because MenuAdapter's payload bind also calls the base
        // method, which runs a full bindMenu, both the click state and the checked look are
        // refreshed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (FloatMenuDialog.this.isDialogShowing()) {
                    int exportIndex = FloatMenuDialog.this.menuAdapter.findPositionById(MenuIds.exportContactsItem);
                    if (exportIndex != -1) {
                        MenuItem exportItem = FloatMenuDialog.this.menuAdapter.getCurrentList().get(exportIndex);
                        if (exportItem.enabled != PhoneControlChannel.getInstance().isReady()) {
                            exportItem.enabled = PhoneControlChannel.getInstance().isReady();
                            FloatMenuDialog.this.menuAdapter.notifyItemChanged(exportIndex, "isClick");
                        }
                    }
                    int collabIndex = FloatMenuDialog.this.menuAdapter.findPositionById(MenuIds.collaborationItem);
                    if (collabIndex != -1) {
                        MenuItem collabItem = FloatMenuDialog.this.menuAdapter.getCurrentList().get(collabIndex);
                        if (collabItem.checked != RemoteControlDialogHelper.getInstance().hasContent()) {
                            collabItem.checked = RemoteControlDialogHelper.getInstance().hasContent();
                            FloatMenuDialog.this.menuAdapter.notifyItemChanged(collabIndex, "isClick");
                        }

                    }

                }
                FloatMenuDialog.this.handler.postAtTime(this, SystemClock.uptimeMillis() + 200);

            }
        });
        // Both one-second loops get their first run immediately.
        handler.post(sessionTimeRunnable);
        handler.post(transferStateRunnable);
    }

    /** 创建视图——通过 inflate 加载主布局 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("FloatMenuDialog", "onCreateView @ " + this);
        // attachToRoot is false, so the inflated view is only returned here and not added to
        // container.
        return inflater.inflate(LayoutIds.floatMenuLayout, container, false);
    }

    /** 销毁回调——清理 Adapter 引用和 Handler */
    @Override
    public void onDestroy() {

        // Detaching the adapters lets the RecyclerViews release their view holders. Nulling the
        // adapters and handler means any later access to these fields sees null.
        if (this.infoList != null) {
            this.infoList.setAdapter(null);
            this.infoAdapter = null;
        }
        if (this.menuList != null) {
            this.menuList.setAdapter(null);
            this.menuAdapter = null;
        }
        if (this.handler != null) {
            // A null token removes every pending runnable and message, which ends all three
            // polling loops started in onCreate.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }
        if (this.rotationPopup != null) {
            this.rotationPopup = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only delegates to the base class; the adapters are released in onDestroy, not here.
        super.onDestroyView();
    }

    // ============================== 初始化 ==============================

    /** 初始化视图、列表和按钮 */
    @Override
    @SuppressLint({"ClickableViewAccessibility", "UseCompatLoadingForColorStateLists"})
    public void setupViews() {
        Log.i("FloatMenuDialog", "init @ " + this);
        // A touch anywhere on the root view goes to onPanelTouch, which consumes it and closes the
        // menu when the finger lifts.
        View root = findView(ViewIds.rootId);
        // iconTint is static so the static adapters can read it during binding. It must be
        // assigned before submitList, or the first binds tint with null.
        iconTint = getResources().getColorStateList(ColorIds.menuIconTint);
        if (root != null) {
            root.setOnTouchListener((v, event) -> onPanelTouch(v,event));
        }
        this.timeText = findView(ViewIds.timeTextId);
        this.tipText = findView(ViewIds.tipTextId);
        this.infoList = findView(ViewIds.infoListId);
        this.menuList = findView(ViewIds.menuListId);
        this.panel = findView(ViewIds.panelId);
        View btnUnbind = findView(ViewIds.unbindId);
        btnUnbind.setOnTouchListener(new TouchAlphaListener());
        btnUnbind.setOnClickListener(v->{confirmUnbind(v);});
        View btnShutdown = findView(ViewIds.shutdownId);
        btnShutdown.setOnTouchListener(new TouchAlphaListener());
        btnShutdown.setOnClickListener(v->onShutdownClick(v));
        // The shutdown and reboot containers are hidden when their feature switch is off. Compact
        // mode hides both below anyway.
        if (!AppContext.functionality.isShutdownEnabled()) {
            findView(ViewIds.shutdownContainerId).setVisibility(View.GONE);
        }
        View btnReboot = findView(ViewIds.rebootId);
        btnReboot.setOnTouchListener(new TouchAlphaListener());
        btnReboot.setOnClickListener(this::onRebootClick);
        if (!AppContext.functionality.isRebootEnabled()) {
            findView(ViewIds.rebootContainerId).setVisibility(View.GONE);
        }
        View btnExit = findView(ViewIds.exitId);
        btnExit.setOnTouchListener(new TouchAlphaListener());
        btnExit.setOnClickListener(this::onExitClick);
        if (this.compact) {
            findView(ViewIds.rebootContainerId).setVisibility(View.GONE);
            findView(ViewIds.shutdownContainerId).setVisibility(View.GONE);
            findView(ViewIds.compactHiddenId).setVisibility(View.GONE);
        }
        if (!AppContext.functionality.isExtraEnabled()) {
            findView(ViewIds.extraContainerId).setVisibility(View.GONE);
        }
        // Starts in the two-column portrait setup. This one portraitSpacing decoration is the
        // entry refreshLayout later swaps at index 0.
        this.infoList.setLayoutManager(new GridLayoutManager(requireContext(), 2) {
            /** 禁止滚动 */
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        this.infoList.addItemDecoration(this.portraitSpacing);
        // One Animation instance is shared by every loading icon the adapter shows.
        Animation loadingAnimation = AnimationUtils.loadAnimation(requireContext(), AttrIds.loadingRotate);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        InfoAdapter adapterInfo = new InfoAdapter(loadingAnimation);
        this.infoAdapter = adapterInfo;
        adapterInfo.clickListener = (v,item)-> dispatchInfoClick(v,item);
        this.infoList.setAdapter(adapterInfo);
        // The quick-toggle grid has four fixed columns and its own spacing decoration, which
        // refreshLayout never changes.
        this.menuList.setLayoutManager(new GridLayoutManager(requireContext(), 4) {
            /** 禁止滚动 */
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        this.menuList.addItemDecoration(new GridSpacingDecoration(4, ScreenSizeUtil.dpToPxScaled(8.0f)));
        MenuAdapter adapterMenu = new MenuAdapter();
        this.menuAdapter = adapterMenu;

        adapterMenu.clickListener = (v,item)->onMenuItemClick(v,item);
        this.menuList.setAdapter(adapterMenu);
        List<MenuItem> deviceMenu = new ArrayList<>();
        // In compact mode no menu items are added, so the list is empty and every findPositionById
        // lookup returns -1.
        if (!this.compact) {
            Context context = requireContext();
            FlutterPrefs flutterPrefs = FlutterPrefs.getInstance();
            String postfixId = StreamViewActivity.currentInstance.instanceId;
            deviceMenu.add(new MenuItem(context.getString(StringIds.expandLabel), MenuIds.expandItem, true));
            // The rotate item is not toggleable and is enabled only when the sensor flag for this
            // instance is false or unset. The key is "current_open_sensor" followed by the current
            // activity's instanceId.
            deviceMenu.add(new MenuItem(context.getString(StringIds.rotateLabel), MenuIds.orientationItem, false,false,!flutterPrefs.getBoolean("current_open_sensor" + postfixId, false)));
            deviceMenu.add(new MenuItem(context.getString(StringIds.screenshotLabel), MenuIds.screenshotItem, false));
            deviceMenu.add(new MenuItem(context.getString(StringIds.keyboardLabel), MenuIds.keyboardItem, false));
            // The haptic toggle is offered only on devices with a vibrator; its initial state
            // comes from "feedback_key", defaulting to off.
            if (VibrateUtil.hasVibrator()) {
                deviceMenu.add(new MenuItem(context.getString(StringIds.hapticFeedbackLabel), MenuIds.hapticItem, true, flutterPrefs.getBoolean("feedback_key", false), true));
            }
            deviceMenu.add(new MenuItem(context.getString(StringIds.collaborationLabel), MenuIds.collaborationItem, true, RemoteControlDialogHelper.getInstance().hasContent(), true));
            deviceMenu.add(new MenuItem(context.getString(StringIds.exportContactsLabel), MenuIds.exportContactsItem, false,false,PhoneControlChannel.getInstance().isReady()));
        }
        List<MenuItem> menuItems = new ArrayList<>();
        // Each item is copied field by field, so the adapter's list holds its own MenuItem
        // objects, separate from deviceMenu.
        for (MenuItem it : deviceMenu) {
            menuItems.add(new MenuItem(it.title, it.id, it.toggleable, it.checked, it.enabled));
        }
        this.menuAdapter.submitList(menuItems);
        Context context = requireContext();
        List<InfoItem> deviceInfo = new ArrayList<>();
        if (this.compact) {
            // Compact mode gets the latency and picture tiles. Full mode adds the sensor tile,
            // then the file-transfer and rotation tiles when their feature switches are on. "0 ms"
            // and "2" are initial subtitles that later updates replace.
            deviceInfo.add(new InfoItem(context.getString(StringIds.metricsLabel), "0 ms", MenuIds.metricsItem));
            deviceInfo.add(new InfoItem(context.getString(StringIds.pictureLabel), context.getString(StringIds.pictureDefault), MenuIds.pictureSettingItem));
        } else {
            deviceInfo.add(new InfoItem(context.getString(StringIds.metricsLabel), "0 ms", MenuIds.metricsItem));
            deviceInfo.add(new InfoItem(context.getString(StringIds.pictureLabel), context.getString(StringIds.pictureDefault), MenuIds.pictureSettingItem));
            deviceInfo.add(new InfoItem(context.getString(StringIds.sensorLabel), "2", MenuIds.sensorSettingItem));
            if (AppContext.functionality.isFileMenuEnabled()) {
                deviceInfo.add(new InfoItem(context.getString(StringIds.fileTransferLabel), context.getString(StringIds.transferIdle), MenuIds.fileMenuItem));
            }
            if (AppContext.functionality.isRotationEnabled()) {
                deviceInfo.add(new InfoItem(context.getString(StringIds.rotateLabel), context.getString(StringIds.rotateDefault), MenuIds.rotationPopupItem));
            }

        }
        List<InfoItem> infoItems = new ArrayList<>();
        // As with the menu, the adapter receives fresh InfoItem copies.
        for (InfoItem it : deviceInfo) {
            infoItems.add(new InfoItem(it.title, it.subtitle, it.iconRes, it.loading));
        }
        this.infoAdapter.submitList(infoItems);
        findView(ViewIds.closeId).setOnClickListener(this::onCloseClick);
        // bindButtons runs before refreshLayout so the dividers exist when refreshLayout sets
        // their visibility.
        bindButtons();
        refreshLayout();
        StreamViewActivity activity = StreamViewActivity.currentInstance;
        if (activity != null) {
            String dateStr = activity.createTime;
            Log.i("FloatMenuDialog", "CREATE_TIME time ->" + dateStr);
            if (!TextUtils.isEmpty(dateStr)) {
                try {
                    // createTime is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time
                    // zone. The day count is diffMillis divided by DAY_IN_MILLIS, truncated toward
                    // zero: 36 hours ago gives 1, 10 hours ago gives 0 and shows the tip with 0. A
                    // create time 36 hours in the future gives -1 and hides it. An unparseable
                    // string goes through ParseException to -1.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date create = sdf.parse(dateStr);
                    if (create != null) {
                        long nowMillis = System.currentTimeMillis();
                        long diffMillis = nowMillis - create.getTime();
                        int diffDays = (int) (diffMillis / DateUtils.DAY_IN_MILLIS);
                        showDaysSinceCreate(diffDays);
                        return;
                    } else {
                        showDaysSinceCreate(-1);
                        return;
                    }
                } catch (ParseException e) {
                    showDaysSinceCreate(-1);
                    return;
                }
            } else {
                showDaysSinceCreate(-1);
                return;
            }
        } else {
            showDaysSinceCreate(-1);
            return;
        }


    }

    // ============================== 内部类 ==============================

    /**
     * 网格间距装饰器——为每个列表项添加统一间距。
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Spacing in pixels, split half to each side horizontally and applied in full above rows
         * after the first.
         */
        public final int spacing;
        public final int spanCount;

        /**
         * spanCount must match the grid's column count; the first spanCount positions are treated
         * as the top row.
         */
        public GridSpacingDecoration(int spanCount, int spacing) {
            this.spanCount = spanCount;
            this.spacing = spacing;
        }

        /** 左右各留半个间距，非首行再加上边距 */
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Positions below zero, such as RecyclerView.NO_POSITION for a view being removed, get
            // no offsets from this method.
            int position = parent.getChildAdapterPosition(view);
            if (position >= 0) {
                // With spanCount 3 and spacing 24, every item gets 12 px on each side, positions 0
                // to 2 get no top offset, and position 3 onward gets 24. An odd spacing loses one
                // pixel to integer division.
                outRect.left = this.spacing / 2;
                outRect.right = this.spacing / 2;
                if (position > this.spanCount - 1) {
                    outRect.top = this.spacing;
                }
            }
        }
    }

    /**
     * 触摸反馈——按下时震动并半透明，松开恢复。
     */
    public static class TouchAlphaListener implements View.OnTouchListener{
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            // ACTION_DOWN vibrates and dims to half alpha; ACTION_UP restores full alpha.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Every ACTION_DOWN vibrates, whether or not the view's click later fires.
                VibrateUtil.startFeedbackVibration();
                view.setAlpha(0.5f);
            } else {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    view.setAlpha(1.0f);
                }
            }
            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs after the alpha change.
            return false;
        }
    }

    // ------------------------------ 数据模型 ------------------------------

    /**
     * 底部菜单项数据模型，按 id 判断相等。
     */
    public static class MenuItem {
        /**
         * Starts as true for the three-argument constructor; the five-argument one sets it
         * explicitly. The 200 ms poll changes it for the export item.
         */
        public boolean enabled = true;
        /**
         * Changed in place by onMenuItemClick and the collaboration poll; adapters read it back
         * when binding.
         */
        public boolean checked;
        public final boolean toggleable;
        /**
         * Doubles as the identity used by equals and findPositionById and as the drawable resource
         * bindMenu loads for the icon.
         */
        public final int id;
        public final String title;

        /**
         * Leaves checked false and enabled true.
         */
        public MenuItem(String title, int id, boolean toggleable) {
            this.checked = false;
            this.id = id;
            this.title = title;
            this.toggleable = toggleable;
        }
        /** 按 ID 匹配比较 */
        @Override
        public boolean equals(Object obj) {
            // Equality by id alone lets findPositionById locate an item with a probe that has a
            // null title.
            if (obj instanceof MenuItem) {
                return ((MenuItem) obj).id == this.id;
            }
            return super.equals(obj);
        }

        public MenuItem(String title, int id, boolean toggleable, boolean checked, boolean enabled) {
            this.checked =checked;
            this.toggleable = toggleable;
            this.id = id;
            this.title = title;
            this.enabled = enabled;
        }
    }

    /**
     * 列表项点击回调接口——由 InfoAdapter 和 MenuAdapter 调用。
     */
    public interface ItemClickListener {
        /** 列表项点击回调 */
        void onItemClick(View view,Object item);
    }

    /**
     * 顶部信息项数据模型，按图标资源 ID 判断相等。
     */
    public static class InfoItem {
        /**
         * Set by the file-transfer poll; true makes the adapter show and animate the loading icon.
         */
        public boolean loading = false;
        public final String title;
        public String subtitle;
        public final int iconRes;

        /** 按图标资源 ID 比较 */
        @Override
        public boolean equals(Object obj) {
            // Equality by iconRes alone lets the transfer poll find its tile with a probe that has
            // empty title and subtitle.
            if (obj instanceof InfoItem) {
                return ((InfoItem) obj).iconRes == this.iconRes;
            }
            return super.equals(obj);
        }

        /**
         * The three-argument form leaves loading false.
         */
        public InfoItem(String title, String subtitle, int iconRes) {
            this.subtitle = subtitle;
            this.title = title;
            this.iconRes = iconRes;
        }
        public InfoItem(String title, String subtitle, int iconRes, boolean loading) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
            this.loading = loading;
        }
    }

    // ------------------------------ InfoAdapter ------------------------------

    /**
     * 信息项 ViewHolder——持有标题、副标题、图标和加载图标。
     */
    public static class InfoViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final ImageView loadingIcon;
        public final TextView title;
        public final TextView subtitle;

        public InfoViewHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(ViewIds.titleId);
            this.subtitle = itemView.findViewById(ViewIds.subtitleId);
            this.icon = itemView.findViewById(ViewIds.iconId);
            // loadingIcon is shown only while the item's loading flag is true; updateLoading
            // toggles it.
            this.loadingIcon = itemView.findViewById(ViewIds.loadingIconId);
        }
    }

    /**
     * Tile adapter: DiffUtil treats items with the same iconRes as the same tile. Later in-place
     * changes are pushed with notifyItemChanged payloads, since changing an object already in the
     * list gives DiffUtil nothing new to compare.
     */
    public static class InfoAdapter extends ListAdapter<InfoItem, InfoViewHolder> {
        /**
         * The shared rotation animation started on every visible loading icon.
         */
        public final Animation animation;
        /** 外部可设置的信息项点击回调 */
        public ItemClickListener clickListener;

        public InfoAdapter(Animation animation) {
            super(new DiffUtil.ItemCallback<InfoItem>() {
                @Override
                public boolean areContentsTheSame(InfoItem oldItem, InfoItem newItem) {
                    // title and subtitle must be non-null here, because equals is called on the
                    // old item's values.
                    return oldItem.title.equals(newItem.title)
                            && oldItem.subtitle.equals(newItem.subtitle)
                            && oldItem.iconRes == newItem.iconRes
                            && oldItem.loading == newItem.loading;
                }

                @Override
                public boolean areItemsTheSame(InfoItem oldItem, InfoItem newItem) {
                    return oldItem.iconRes == newItem.iconRes;
                }
            });
            this.animation = animation;
        }

        /** 分发信息项点击事件 */
        private void dispatchClick(InfoItem item, View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v,item);
            }
        }

        /** 绑定信息项数据到视图 */
        public void bindInfo(InfoViewHolder holder, int position) {
            InfoItem infoItem = getItem(position);
            holder.title.setText(infoItem.title);
            holder.subtitle.setText(infoItem.subtitle);
            // The plain resource is set first; it is replaced by a drawable tinted with iconTint
            // when ContextCompat returns one.
            holder.icon.setImageResource(infoItem.iconRes);
            Drawable iconDrawable = ContextCompat.getDrawable(holder.icon.getContext(), infoItem.iconRes);
            if (iconDrawable != null) {
                DrawableCompat.setTintList(iconDrawable, FloatMenuDialog.iconTint);
                holder.icon.setImageDrawable(iconDrawable);
            }
            // Listeners are set again on every full bind and capture this position's item, so a
            // recycled holder never keeps a previous item's click target.
            holder.itemView.setOnTouchListener(new TouchAlphaListener());
            holder.itemView.setOnClickListener(v-> dispatchClick(infoItem,v));
            updateLoading(holder, infoItem);
        }

        /** 更新加载状态动画 */
        public final void updateLoading(InfoViewHolder holder, InfoItem item) {
            // Loading shows the icon and starts the shared animation; otherwise the icon is hidden
            // and its animation cleared, so a recycled holder does not keep spinning.
            if (item.loading) {
                holder.loadingIcon.setVisibility(View.VISIBLE);
                holder.loadingIcon.startAnimation(animation);
            } else {
                holder.loadingIcon.setVisibility(View.GONE);
                holder.loadingIcon.clearAnimation();
            }
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position) {

            bindInfo(holder, position);
        }

        @Override
        public void onBindViewHolder(InfoViewHolder holder, int position, List<Object> payloads) {
            // Only the first payload is inspected. "pingValue" updates just the subtitle,
            // "showLoading" updates the spinner and subtitle, and an empty list or any other
            // payload triggers a full bindInfo.
            if (payloads.isEmpty()) {
                bindInfo(holder, position);
                return;
            } else if("pingValue".equals(payloads.get(0))) {
                holder.subtitle.setText(getItem(position).subtitle);
            }else if("showLoading".equals(payloads.get(0))){
                InfoItem item = getItem(position);
                updateLoading(holder,item);
                holder.subtitle.setText(item.subtitle);
            }else {
                bindInfo(holder, position);
            }
        }

        @Override
        public InfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated without attaching; RecyclerView adds the item view itself.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(LayoutIds.infoItemLayout, parent, false);
            return new InfoViewHolder(view);
        }

    }

    // ------------------------------ MenuAdapter ------------------------------

    /**
     * 菜单项 ViewHolder——持有图标、标签和背景容器。
     */
    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView label;
        public final LinearLayout container;

        public MenuViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(ViewIds.iconId);
            this.label = itemView.findViewById(ViewIds.titleId);
            this.container = itemView.findViewById(ViewIds.containerId);
        }
        /** 切换选中态的背景、文字颜色和图标状态 */
        public void setChecked(boolean checked) {
            // An empty state set selects the icon's default state; the checked set selects its
            // checked variant, alongside the checked background and white label.
            int[] stateSpec;
            if (!checked) {
                stateSpec = new int[0];
                this.container.setBackground(ContextCompat.getDrawable(this.container.getContext(), MenuIds.itemBackground));
                // Unchecked items use a fixed dark grey label and the normal background drawable.
                this.label.setTextColor(Color.parseColor("#474A52"));
            } else {
                // state_checked lets the icon's state list pick its checked variant.
                stateSpec = new int[]{android.R.attr.state_checked};
                this.container.setBackground(ContextCompat.getDrawable(this.container.getContext(), MenuIds.itemBackgroundChecked));
                this.label.setTextColor(Color.WHITE);
            }
            this.icon.setImageState(stateSpec, true);
        }
    }

    /**
     * Quick-toggle adapter: items are the same when their ids match, and the same in content when
     * enabled, checked, toggleable and title all match. title must be non-null for that
     * comparison.
     */
    public static class MenuAdapter extends ListAdapter<MenuItem, MenuViewHolder> {
        /** 外部可设置的菜单项点击回调 */
        public ItemClickListener clickListener;


        public MenuAdapter() {
            super(new DiffUtil.ItemCallback<MenuItem>() {
                @Override
                public boolean areContentsTheSame(MenuItem oldItem, MenuItem newItem) {
                    return oldItem.enabled == newItem.enabled
                            && oldItem.checked == newItem.checked
                            && oldItem.toggleable == newItem.toggleable
                            && oldItem.title.equals(newItem.title);
                }

                @Override
                public boolean areItemsTheSame(MenuItem oldItem, MenuItem newItem) {
                    return oldItem.id == newItem.id;
                }
            });
        }

        /** 根据菜单 ID 查找在列表中的位置 */
        public int findPositionById(int menuId) {
            // Returns -1 when no item has this id, for example in compact mode where the list is
            // empty.
            return getCurrentList().indexOf(new MenuItem(null, menuId, false));
        }

        /** 分发菜单项点击事件 */
        private void dispatchClick(MenuItem item, MenuViewHolder holder, View v) {
            // The listener runs first and may flip item.checked. Toggleable items are then
            // repainted from the new value. Without a listener a tap does nothing at all.
            if (clickListener != null) {
                clickListener.onItemClick(v,item);
                if (item.toggleable) {
                    holder.setChecked(item.checked);
                }
            }
        }

        /** 完整绑定——设置图标、标签、点击、选中态 */
        public void bindMenu(MenuViewHolder holder,int position) {

            MenuItem menuItem = getItem(position);
            // The menu id is used as the icon's drawable resource, so every item id must name a
            // drawable.
            holder.icon.setImageResource(menuItem.id);
            Drawable iconDrawable = ContextCompat.getDrawable(holder.icon.getContext(), menuItem.id);
            if (iconDrawable != null) {
                DrawableCompat.setTintList(iconDrawable, FloatMenuDialog.iconTint);
                holder.icon.setImageDrawable(iconDrawable);
            }
            holder.label.setText(menuItem.title);
            bindClick(holder, menuItem);
            // The checked look is applied on every full bind, including for items that are not
            // toggleable.
            holder.setChecked(menuItem.checked);
        }

        /** 绑定点击——可用项设置点击，不可用项禁用并降低透明度 */
        public final void bindClick(MenuViewHolder holder, MenuItem item) {
            // Disabled items are drawn at 0.3 alpha with their touch and click listeners removed,
            // so taps on them never reach onMenuItemClick.
            holder.itemView.setAlpha(item.enabled ? 1.0f : 0.3f);
            if (item.enabled) {
                holder.itemView.setOnTouchListener(new TouchAlphaListener());
                holder.itemView.setOnClickListener(v->dispatchClick(item,holder,v));
            } else {
                holder.itemView.setOnTouchListener(null);
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            bindMenu(holder, position);
        }

        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position, List<Object> payloads) {
            // "isClick" rebinds only alpha and click listeners; an empty list or any other payload
            // does a full bindMenu.
            if (payloads.isEmpty()) {
                bindMenu(holder, position);
            } else if ("isClick".equals(payloads.get(0))) {
                bindClick(holder, getItem(position));
            } else {
                bindMenu(holder, position);
            }
            // The base three-argument method calls the two-argument onBindViewHolder, so every
            // bind here, payload or not, also ends with a full bindMenu.
            super.onBindViewHolder(holder, position, payloads);
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the item layout without attaching it; the holder looks up the icon, title
            // and container views by id.
            return new MenuViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.menuItemLayout, parent, false));
        }
    }

}
