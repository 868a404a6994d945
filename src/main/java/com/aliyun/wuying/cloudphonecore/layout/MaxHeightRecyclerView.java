/*
 * A RecyclerView whose height is capped at maxHeight through an AT_MOST measure spec, taken from
 * the layout attributes with a default of 300 px. When limitHeight is set it asks its parents not
 * to intercept touches, and it never intercepts its children's touches itself, so drags inside it
 * are not taken by an enclosing scroller.
 */
package com.aliyun.wuying.cloudphonecore.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import app.resource.ids.StyleableIds;

public class MaxHeightRecyclerView extends RecyclerView {
    public int maxHeight;
    public boolean limitHeight;
    public boolean intercepting;

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.MaxHeightRecyclerView);
        maxHeight = a.getLayoutDimension(StyleableIds.maxHeight, 300);
        limitHeight = a.getBoolean(StyleableIds.limitHeight, false);
        a.recycle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!limitHeight) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new gesture resets intercepting, so the disallow request is sent on the down and
            // once more on the first move.
            getParent().requestDisallowInterceptTouchEvent(true);
            intercepting = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!intercepting) {
                intercepting = true;
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // With limitHeight set, the base interception is skipped and false is always returned, so
        // child views get every event first.
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec. Content shorter than maxHeight wraps, and longer
        // content is capped: with a maxHeight of 300, ten rows 50 tall measure 300.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Does not request a layout, so the new cap applies at the next measure pass.
     */
    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

}
