/*
 * Moves the stream view into a draggable overlay window and back again. showFloatView builds a
 * FloatView2, inflates the window layout into it, re-parents the stream view, connects the close
 * and back buttons, and adds the window. dismissFloatView reverses this. It returns the stream
 * view to the activity found through the DialogManager, reloads the resolution config keyed by
 * sessionId, applies the layout and resolution sizes, and removes the window. isShowing is shared
 * state, refreshed by isFloatViewAttached.
 */
package app.floatwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.device.StreamResolution;
import app.floatview.FloatView2;
import app.resource.ids.LayoutIds;
import app.resource.ids.ViewIds;
import app.stream.dialog.DialogManager;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class FloatViewManager {
    /**
     * A new instance is created on each show that is not blocked by an attached window.
     */
    public FloatView2 floatView;
    public WindowManager windowManager;
    /**
     * Held weakly, so getDialogManager returns null once the DialogManager is collected.
     */
    public WeakReference<DialogManager> dialogManagerRef;
    public Context context;
    // 当前是否在展示悬浮窗
    public boolean isShowing;
    // 作为分辨率配置的 key 使用
    public String sessionId = null;


    public FloatViewManager(Context context, DialogManager dialogManager, String sessionId) {
        this.context = context;
        this.dialogManagerRef = new WeakReference<>(dialogManager);
        this.sessionId = sessionId;
        // The WindowManager is fetched once here and reused for adding and removing the window.
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Moves the stream view into a window over other apps; dismissFloatView hands it back.
     */
    public void showFloatView(View streamView) {
        // An already attached window makes this a no-op, so repeated calls never add a second
        // window and the stream view keeps its current parent.
        if (isFloatViewAttached()) {
            return;
        }
        floatView = new FloatView2(context);
        floatView.windowManager = windowManager;
        floatView.streamContainer = LayoutInflater.from(context).inflate(LayoutIds.floatWindow, floatView, true);
        // A view can have only one parent, and addView throws IllegalStateException if it still
        // has one.
        if (streamView.getParent() != null) {
            ((ViewGroup) streamView.getParent()).removeView(streamView);
        }
        ((FrameLayout) floatView.findViewById(ViewIds.floatStreamContainer)).addView(streamView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Both buttons go to FloatView2.onClick, which uses the listener set below to reach this
        // manager.
        floatView.findViewById(ViewIds.floatClose).setOnClickListener(floatView);
        floatView.findViewById(ViewIds.floatBack).setOnClickListener(floatView);
        FloatWindowListener listener = new FloatWindowListener();
        listener.floatViewManager = this;
        floatView.setOnClickViewListener(listener);
        // Android 8.0 (API 26) and later require TYPE_APPLICATION_OVERLAY for app overlays.
        // FLAG_NOT_FOCUSABLE sends key input to whatever is behind the window.
        floatView.params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // START|TOP makes params.x and params.y offsets from the top-left corner, which is how
        // FloatView2.onTouchEvent positions the window.
        floatView.params.gravity = Gravity.START | Gravity.TOP;
        windowManager.addView(floatView, floatView.params);
        isShowing = true;
        Log.i("FloatViewManager", "showFloatView");
    }

    public DialogManager getDialogManager() {
        return dialogManagerRef.get();
    }

    public boolean isFloatViewAttached() {
        boolean isAttached;
        // 这里的判断需要区分API版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // View.isAttachedToWindow exists from API 19. On those versions it also overwrites
            // isShowing; older versions rely on isShowing alone.
            isAttached = floatView != null && floatView.isAttachedToWindow();
            isShowing = isAttached;
            Log.i("FloatViewManager", "isAttachedToWindow isAttach = " + isAttached);
        }
        else {
            isAttached = isShowing;
            Log.i("FloatViewManager", "isAttachedToWindow isShowing = " + isShowing);
        }
        return isAttached;
    }

    public static void bringAppToFront(FloatViewManager floatViewManager) {
        ActivityManager activityManager = (ActivityManager) floatViewManager.context.getSystemService(Context.ACTIVITY_SERVICE);
        // Up to 10 tasks are scanned. The first one whose base activity is in this app's package
        // is moved to the front, and nothing happens if none matches.
        List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(10);
        for (ActivityManager.RunningTaskInfo task : runningTasks) {
            String packageName = task.baseActivity.getPackageName();
            if (packageName.equals(floatViewManager.context.getPackageName())) {
                activityManager.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_WITH_HOME);
                break;
            }
        }
    }

    public void dismissFloatView() {
        Log.i("FloatViewManager", "dismissFloatView");
        // A call with no attached window does nothing, so dismissing twice is harmless.
        if (!isFloatViewAttached()) {
            Log.i("FloatViewManager", "dismissFloatView isAttachedToWindow is false");
            return;
        }
        if (floatView != null && windowManager != null) {
            // 从画中画中取回视频流
            View videoStreamView = floatView.getStreamViewFromFloatView();
            DialogManager dialogManager = getDialogManager();
            // If the DialogManager or its activity has been collected, no sizes are applied, but
            // the window is still removed.
            WeakReference<StreamViewActivity> activityRef = dialogManager != null ? dialogManager.activityRef : null;
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().setStreamViewToAct(videoStreamView);
            }
            // 恢复画布分辨率
            StreamResolution streamResolution = StreamResolution.getInstance();
            // The session id selects which saved resolution config loadResolutionConfig reads.
            streamResolution.mResolutionKey = sessionId;
            streamResolution.loadResolutionConfig();
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().setLayoutSize(
                        streamResolution.mAlignedMaxSide,
                        streamResolution.mAlignedMinSide);
            }
            if (activityRef != null && activityRef.get() != null) {
                activityRef.get().setResolutionSize(
                        streamResolution.getMaxSide(),
                        streamResolution.getMinSide());
            }
            // 关闭自身悬浮窗
            windowManager.removeView(floatView);
            isShowing = false;
        }
    }
}
