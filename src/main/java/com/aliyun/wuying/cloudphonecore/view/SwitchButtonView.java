/*
 * Draws a two-state toggle as a rounded track with a round thumb at one end, and flips that state
 * on click. onSizeChanged must run before onDraw, because it sets the track rect and radius that
 * drawing uses. A click toggles the state, redraws, and notifies the listener. setSwitchStatus
 * changes the state and redraws without notifying.
 */
package com.aliyun.wuying.cloudphonecore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.resource.ids.AttrIds;
import app.resource.ids.ColorIds;

public class SwitchButtonView extends View implements View.OnClickListener {

    public final Paint paint;
    public final int onColor;
    public final int offColor;
    public final int thumbColor;

    public boolean switchStatus = false;

    public int viewWidth;
    public int viewHeight;
    public RectF rect;
    public int radius;

    public interface OnSwitchListener {
        void onSwitchChanged(boolean checked);
    }

    public OnSwitchListener listener;

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.switchButtonView);
        onColor = a.getColor(AttrIds.switchButtonOnColor, ContextCompat.getColor(context, ColorIds.switchOn));
        offColor = a.getColor(AttrIds.switchButtonOffColor, ContextCompat.getColor(context, ColorIds.switchOff));
        switchStatus = a.getBoolean(AttrIds.switchButtonChecked, false);
        a.recycle();

        thumbColor = ContextCompat.getColor(context, ColorIds.switchThumb);

        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(offColor);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setAntiAlias(true);
        paint.setDither(true);

        // The view is its own click listener, so any click on it toggles the state.
        setOnClickListener(this);
    }

    public boolean getSwitchStatus(){
        return switchStatus;
    }

    @Override
    public void onClick(View v) {
        // Only a user click reaches the listener; setSwitchStatus does not notify it.
        switchStatus = !switchStatus;
        invalidate();
        if (null != listener) {
            listener.onSwitchChanged(switchStatus);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (switchStatus) {
            // 绘制整个背景
            paint.setColor(onColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // 绘制滑动的圆点
            paint.setColor(thumbColor);
            // Keeps the thumb 8 px inside the track edge. For a 100x50 view, radius is 25 and the
            // thumb has radius 17, centred at (75,25) when on and at (25,25) when off.
            canvas.drawCircle(viewWidth - radius, radius, radius - 8, paint);
        } else {
            // 绘制整个背景
            paint.setColor(offColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            // 绘制滑动的圆点
            paint.setColor(thumbColor);
            canvas.drawCircle(radius, radius, radius - 8, paint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        rect = new RectF(0, 0, viewWidth, viewHeight);
        // Half the shorter side gives fully rounded track ends and the thumb's centre distance
        // from each end.
        radius = Math.min(viewWidth, viewHeight) / 2;
    }

    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    public void setSwitchStatus(boolean status){
        switchStatus = status;
        invalidate();
    }
}
