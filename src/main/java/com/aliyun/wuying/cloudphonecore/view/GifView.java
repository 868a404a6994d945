/*
 * Plays a GIF resource frame by frame, scaled down to fit the space the parent offers and centred
 * in the view. init decodes the resource into a Movie, onMeasure picks the scale and measured
 * size, onLayout turns that size into centring offsets, and onDraw advances the frame from elapsed
 * uptime. Each unpaused onDraw posts another invalidate while the visible flag is set, which keeps
 * the animation loop running. The visibility callbacks update that flag, and each of them restarts
 * the loop when the view becomes visible again.
 */
package com.aliyun.wuying.cloudphonecore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import app.resource.ids.AttrIds;
import app.resource.ids.StyleIds;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放GIF动画
 */
public class GifView extends View {
    /**
     * GIF文件资源
     */
    public int resourceId;
    /**
     * 用于解析GIF
     */
    public Movie movie;
    /**
     * 开始播放时间戳
     */
    public long startTime;
    /**
     * 当前播放时间相对于开始播放时间的偏移量
     */
    public int movieTime;
    /**
     * 是否暂停
     */
    public volatile boolean paused;
    /**
     * 是否可见，View本身visibility为VISIBLE仅是一个普通View的前提，这个View必须和父布局有关联才会真正可见
     * 比如该View在ScrollView的顶部，如果滑动了一大段，该View不可见，但visibility值仍为VISIBLE；
     * 再次下一个最基本的反例，对于一个新创建的View（new GifView(Context)，不添加到父布局），visibility也为VISIBLE，但它真正可见吗？
     * 按下面visible的逻辑，GifView动画不会播放
     */
    public boolean visible = true;
    /**
     * GIF文件宽度
     */
    public int movieWidth;
    /**
     * GIF文件高度
     */
    public int movieHeight;
    /**
     * 缩放比例
     */
    public float scale;
    /**
     * 绘制的x偏移量
     */
    public float offsetX;
    /**
     * 绘制的y偏移量
     */
    public float offsetY;

    public GifView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public GifView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * 可见时请求绘制下一帧
     */
    public final void postInvalidateIfVisible() {
        if (visible) {
            postInvalidateOnAnimation();
        }
    }

    /**
     * Reads the src and paused attributes and decodes the raw resource once. When no src is given,
     * movie stays null and the view measures to its suggested minimum and draws nothing. A decode
     * that throws an IOException is ignored in the same way.
     */
    public final void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Renders this view through a software layer, so Movie.draw paints onto a software-backed
        // canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        final TypedArray a = context.obtainStyledAttributes(
                attrs, AttrIds.gifView, defStyleAttr, StyleIds.gifViewDefault);
        resourceId = a.getResourceId(AttrIds.gifViewSrc, -1);
        paused = a.getBoolean(AttrIds.gifViewPaused, false);
        a.recycle();
        if (resourceId != -1) {
            try (InputStream in = context.getResources().openRawResource(resourceId)) {
                movie = Movie.decodeStream(in);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 绘画出来
     * @param canvas
     */
    public final void drawMovie(Canvas canvas) {
        // Divides the offsets by scale because they are in view pixels while the canvas is scaled.
        // With offsetX 50 and scale 0.5, the movie is drawn at 100 scaled units, which lands 50
        // pixels in.
        if (movie != null) {
            movie.setTime(movieTime);
        }
        canvas.save();
        canvas.scale(scale, scale);
        if (movie != null) {
            movie.draw(canvas, offsetX / scale, offsetY / scale);
        }
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (movie != null) {
            if (!paused) {
                long now = SystemClock.uptimeMillis();
                // A startTime of 0 means the animation has not started yet, so the first unpaused
                // frame fixes time zero.
                if (startTime == 0) {
                    // 记录开始播放时间
                    startTime = now;
                }
                int duration = (movie == null) ? 0 : movie.duration();
                if (duration == 0) {
                    // Falls back to 500 ms when the movie reports no duration, so the modulo below
                    // never divides by zero.
                    duration = 500;
                }
                // Wraps the elapsed time into the loop. For example, 1250 ms elapsed with a 1000
                // ms duration gives frame time 250.
                movieTime = (int) ((now - startTime) % duration);
                drawMovie(canvas);
                postInvalidateIfVisible();
            } else {
                // While paused, the last movieTime is redrawn and no further invalidate is posted.
                // After paused is cleared, a separate invalidate is needed to restart the loop,
                // and playback then resumes from the time elapsed since startTime.
                drawMovie(canvas);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        offsetX = (getWidth() - movieWidth) / 2.0f;
        offsetY = (getHeight() - movieHeight) / 2.0f;

        visible = getVisibility() == View.VISIBLE;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie != null) {
            int movieWidth = movie.width();
            int movieHeight = movie.height();

            float scaleW = 1.0f;
            if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumWidth = MeasureSpec.getSize(widthMeasureSpec);
                if (movieWidth > maximumWidth) {
                    // Computes a shrink factor only when the movie is wider than the limit. A
                    // 400-wide movie with a 200 limit gives 2. An UNSPECIFIED mode leaves the
                    // factor at 1.
                    scaleW = 1.0f * movieWidth / maximumWidth;
                }
            }

            float scaleH = 1.0f;
            if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                int maximumHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (movieHeight > maximumHeight) {
                    scaleH = 1.0f * movieHeight / maximumHeight;
                }
            }
            // The larger factor wins so that both dimensions fit. With factors 2 and 1, scale
            // becomes 0.5, and a 400x300 movie is measured as 200x150.
            scale = 1.0f / Math.max(scaleW, scaleH);
            this.movieWidth = (int) (movieWidth * scale);
            this.movieHeight = (int) (movieHeight * scale);
            setMeasuredDimension(this.movieWidth, this.movieHeight);
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        visible = screenState == SCREEN_STATE_ON;
        postInvalidateIfVisible();
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        postInvalidateIfVisible();
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        postInvalidateIfVisible();
    }
}
