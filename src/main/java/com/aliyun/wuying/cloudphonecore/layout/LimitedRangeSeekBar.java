/*
 * A SeekBar that pins its progress to minProgress..maxProgress after every setProgress overload,
 * touch, measure and state restore. initRange sets the range to 0 up to the bar's max once
 * construction is done. Both bounds are saved and restored with the view state through RangeState.
 */
package com.aliyun.wuying.cloudphonecore.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class LimitedRangeSeekBar extends SeekBar {
    public int maxProgress;
    public int minProgress;
    // Set by initRange; until then (inside the base constructor) progress is not clamped.
    private boolean rangeSet;

    public LimitedRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRange();
    }

    public final void initRange() {
        minProgress = 0;
        // Read once at construction, so a later setMax does not change this bound.
        maxProgress = getMax();
        rangeSet = true;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Moves an out-of-range progress to the nearest bound. For example, with the range 10..80, a
     * progress of 95 becomes 80. The nested setProgress runs this method again, which finds the
     * value inside the range and stops, provided minProgress is not above maxProgress.
     */
    public final void clampProgress() {
        if (!rangeSet) return;
        int currentProgress = getProgress();
        if (currentProgress < minProgress) {
            setProgress(minProgress);
        } else if (currentProgress > maxProgress) {
            setProgress(maxProgress);
        }
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Re-checks the range on each measure pass, so bounds changed through the public fields
        // take effect at the next layout.
        clampProgress();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        clampProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clamping runs after the base class has moved the progress to the touch point.
        boolean handled = super.onTouchEvent(event);
        clampProgress();
        return handled;
    }

    @Override
    public synchronized void onRestoreInstanceState(Parcelable state) {
        // Expects the RangeState built by onSaveInstanceState. The base state is restored first,
        // then the bounds, and the progress is clamped last.
        RangeState rangeState = (RangeState) state;
        super.onRestoreInstanceState(rangeState.getSuperState());
        minProgress = rangeState.minProgress;
        maxProgress = rangeState.maxProgress;
        clampProgress();
    }

    @Override
    public synchronized Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        RangeState rangeState = new RangeState(superState);
        rangeState.minProgress = minProgress;
        rangeState.maxProgress = maxProgress;
        return rangeState;
    }

    @Override
    public synchronized void setProgress(int progress, boolean animate) {
        super.setProgress(progress, animate);
        clampProgress();
    }

    public static class RangeState extends BaseSavedState {
        public int minProgress;
        public int maxProgress;

        public RangeState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(minProgress);
            out.writeInt(maxProgress);
        }

        public static final Creator<RangeState> CREATOR = new Creator<RangeState>() {
            @Override
            public RangeState createFromParcel(Parcel in) {
                return new RangeState(in);
            }

            @Override
            public RangeState[] newArray(int size) {
                return new RangeState[size];
            }
        };

        public RangeState(Parcel in) {
            super(in);
            minProgress = in.readInt();
            maxProgress = in.readInt();
        }
    }
}
