package com.aliyun.wuying.cloudphonecore.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;

/**
 * LinearLayout that the user drags by its free area (touches its children do not take) within
 * the bounds set by the dialog. The position is kept as LayoutConfig JSON so a dialog can be
 * reopened where it was left.
 */
public class MovableLinearLayout extends LinearLayout {
    /**
     * Area the layout may be moved in; a width or height of 0 means not known yet, and the
     * position is then not limited.
     */
    public int boundLeft, boundTop, boundWidth, boundHeight;
    public RestoreLayoutListener restoreListener;
    public float lastRawX, lastRawY;

    /**
     * Saved position: the layout's x and y in its parent.
     */
    public static class LayoutConfig {
        public float x;
        public float y;
    }

    /**
     * Applies a saved position once the layout has been laid out, then removes itself.
     */
    public class RestoreLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final LayoutConfig config;

        public RestoreLayoutListener(LayoutConfig config) {
            this.config = config;
        }

        @Override
        public void onGlobalLayout() {
            moveTo(config.x, config.y);
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    public MovableLinearLayout(Context context) {
        super(context);
    }

    public MovableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getCurrentLayout() {
        LayoutConfig config = new LayoutConfig();
        config.x = getX();
        config.y = getY();
        return JSON.toJSONString(config);
    }

    /**
     * Moves to (x, y), kept inside the bounds when they are known.
     */
    public void moveTo(float x, float y) {
        if (boundWidth > 0) {
            x = Math.max(boundLeft, Math.min(x, boundLeft + boundWidth - getWidth()));
        }
        if (boundHeight > 0) {
            y = Math.max(boundTop, Math.min(y, boundTop + boundHeight - getHeight()));
        }
        setX(x);
        setY(y);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - lastRawX;
                float dy = event.getRawY() - lastRawY;
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                moveTo(getX() + dx, getY() + dy);
                return true;
            default:
                return true;
        }
    }
}
