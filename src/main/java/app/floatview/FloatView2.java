/*
 * A floating, draggable window view that holds the video stream while it is shown over other apps.
 * onInterceptTouchEvent records each press point and takes over the gesture once the finger moves
 * past 3dp. onTouchEvent then moves the window by rewriting params and calling
 * WindowManager.updateViewLayout. Clicks on the close and back buttons go to onClick, which
 * reaches the FloatViewManager through the FloatWindowListener and dismisses the window.
 * getStreamViewFromFloatView lets the manager take the StreamView back out before the window is
 * removed.
 */
package app.floatview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.device.ScreenSizeUtil;
import app.device.VibrateUtil;
import app.floatwindow.FloatViewManager;
import app.floatwindow.FloatWindowListener;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.sdlog.Log;

public class FloatView2 extends FrameLayout implements View.OnClickListener {

    public WindowManager windowManager;
    /**
     * Null until FloatViewManager.showFloatView assigns it; while it is null, onTouchEvent does
     * not move the window.
     */
    public WindowManager.LayoutParams params;
    public FloatViewClickListener clickListener;
    /**
     * Set to the result of inflate with attachToRoot true, which returns this view itself, so it
     * is the root used to find the stream container.
     */
    public View streamContainer;

    // 在 FloatView 被拖拽时，记录按下位置
    public float touchDownX, touchDownY;

    // 判断是否被拖拽
    public final boolean isDragging(float xOffset, float yOffset) {
        // Each axis is tested on its own against 3dp, so a move of 2dp in x and 4dp in y already
        // counts as a drag.
        boolean movedX = Math.abs(xOffset) > ScreenSizeUtil.dpToPx(3.0F);
        boolean movedY = Math.abs(yOffset) > ScreenSizeUtil.dpToPx(3.0F);
        return movedX || movedY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ViewGroup routes every ACTION_DOWN through this method, so the in-view press point is
        // recorded even when a child button receives the press.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float xOffset = ev.getX() - touchDownX;
                float yOffset = ev.getY() - touchDownY;
                if (isDragging(xOffset, yOffset)) {
                    // Returning true takes the gesture from the child: the button gets
                    // ACTION_CANCEL and never fires its click, and later moves go to onTouchEvent.
                    return true;
                }
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    // 处理拖拽事件，更新 FloatView 的位置
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates are used because the window moves under the finger, which shifts
        // the view-local coordinates.
        int rx = (int) event.getRawX();
        int ry = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // touchDownX/Y hold the in-view point of the press.
                float xOffset = event.getX() - touchDownX;
                float yOffset = event.getY() - touchDownY;
                if (isDragging(xOffset, yOffset) && params != null) {
                    // With START|TOP gravity, x and y are the window's top-left corner; pressing
                    // at (40, 20) in the view with the finger at raw (300, 500) puts the window at
                    // (260, 480), so the pressed point stays under the finger.
                    params.x = (int) (rx - touchDownX);
                    params.y = (int) (ry - touchDownY);
                    windowManager.updateViewLayout(this, params);
                }
                break;
            }
        }
        // Every event that reaches here is consumed, including ACTION_DOWN and ACTION_UP.
        return true;
    }

    // 获取画中画中缓存的视频流并从 FloatView 中摘除
    public View getStreamViewFromFloatView() {
        View view = null;
        if (streamContainer != null) {
            // Only the first child of the container is taken, and only if it is a StreamView;
            // otherwise null is returned and the view stays in place.
            FrameLayout streamContainer = this.streamContainer.findViewById(ViewIds.floatStreamContainer);
            if (streamContainer.getChildCount() > 0) {
                View child = streamContainer.getChildAt(0);
                if (child instanceof StreamView) {
                    // 摘除 StreamView
                    streamContainer.removeView(child);
                    view = child;
                }
            }
        }
        return view;
    }

    // 监听窗口点击事件
    public void onClick(View v) {
        Log.i("FloatWindowView", "onClick");
        VibrateUtil.startFeedbackVibration(); // 点击反馈震动
        // The close action dismisses the window and disconnects the session; the back action
        // dismisses the window but does not send "disconnect". Both bring the app's task forward.
        final int id = v.getId();
        if (id == ViewIds.floatClose) {
            if (clickListener != null) {
                // 关闭画中画
                FloatWindowListener listener = (FloatWindowListener) clickListener;
                Log.i("FloatViewManager", "setOnClickViewListener onClickClose");
                // The dismiss runs before "disconnect", so the stream view has already been handed
                // back to the activity.
                listener.floatViewManager.dismissFloatView();
                listener.floatViewManager.getDialogManager().handleAction("disconnect");
                FloatViewManager.bringAppToFront(listener.floatViewManager);
            }
        } else if (id == ViewIds.floatBack) {
            if (clickListener != null) {
                // 返回主页
                FloatWindowListener listener = (FloatWindowListener) clickListener;
                Log.i("FloatViewManager", "setOnClickViewListener onClickBack");
                listener.floatViewManager.dismissFloatView();
                FloatViewManager.bringAppToFront(listener.floatViewManager);
            }
        }
    }

    public void setOnClickViewListener(FloatViewClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public WindowManager.LayoutParams getParams () {
        return params;
    }

    /**
     * windowManager, params and streamContainer stay null until FloatViewManager fills them in.
     */
    public FloatView2(Context context) {
        super(context);
    }

    // 窗口点击事件监听器
    public interface FloatViewClickListener {
    }
}
