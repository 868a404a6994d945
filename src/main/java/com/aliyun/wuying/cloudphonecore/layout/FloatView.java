/*
 * Puts a draggable floating button over the screen, together with a popup panel, a copy panel that
 * shows a collaboration code, and a container of edge markers. onTouch moves the button within the
 * layout bounds and treats a short, nearly still touch as a tap. When the button is released near
 * an edge it snaps to that edge and records edgePosition, which slideToEdge later reads. The
 * position is saved on detach as negated fractions of the layout size, and restorePosition reads
 * it back on the first layout and on every size change. setActivity must run before persistence,
 * collaboration checks and the copy-panel buttons work, because it sets activityRef and calls
 * bindListeners, which assigns copyText.
 */
package com.aliyun.wuying.cloudphonecore.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppContext;
import app.device.RemoteControlDialogHelper;
import app.device.VibrateUtil;
import app.floatview.FloatViewAnimatorListener;
import app.prefs.FlutterPrefs;
import app.resource.ids.AttrIds;
import app.resource.ids.LayoutIds;
import app.resource.ids.StringIds;
import app.resource.ids.ViewIds;
import app.talmevik.session.settings.SettingsBridge;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.sdlog.Log;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class FloatView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
    public View floatButton, popupPanel, container, copyPanel;
    public View topEdge, bottomEdge, leftEdge, rightEdge;
    public ImageView iconView;
    public Animation hoverAnimation;
    public OnClickListener clickListener;
    /**
     * Holds "left", "top", "right", "bottom" or "other". The drag-release snap writes it, and
     * slideToEdge reads it. With "other", slideToEdge only hides the markers.
     */
    public String edgePosition = "other";
    public float downX, downY;
    /**
     * Raw coordinates of the previous touch event, so each MOVE adds only the change since the
     * last event, not since the down.
     */
    public int lastRawX, lastRawY;
    /**
     * Cleared when the slide-back animation ends. onClick slides the button back only while this
     * is true.
     */
    public boolean expanded = false;
    /**
     * Width of the left edge marker, read on the first layout. Panel offsets are measured in
     * multiples of it.
     */
    public int buttonSize;
    public int panelWidth;
    public long downTime;
    /**
     * When true, a snap pushes the button past the edge instead of leaving it flush, and the
     * animations take 200 ms instead of 400.
     */
    public boolean useHidden = false;
    /**
     * A weak reference, so the activity can still be collected. A null or cleared reference turns
     * off position saving and counts as not joined to a collaboration.
     */
    public WeakReference<Activity> activityRef;
    public TextView statusText;
    public TextView copyText;
    /**
     * Dialog-helper callbacks post their view changes through this handler, so the updates run on
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    public FloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * The four children are inflated without being attached, then added in the order copy panel,
     * popup, button, edge container. Children added later draw on top of earlier ones.
     */
    public final void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        floatButton = inflater.inflate(LayoutIds.floatButton, this, false);
        container = inflater.inflate(LayoutIds.edgeContainer, this, false);
        popupPanel = inflater.inflate(LayoutIds.popupPanel, this, false);
        copyPanel = inflater.inflate(LayoutIds.copyPanel, this, false);
        topEdge = container.findViewById(ViewIds.topEdge);
        bottomEdge = container.findViewById(ViewIds.bottomEdge);
        leftEdge = container.findViewById(ViewIds.leftEdge);
        rightEdge = container.findViewById(ViewIds.rightEdge);
        iconView = floatButton.findViewById(ViewIds.floatIcon);
        statusText = floatButton.findViewById(ViewIds.floatStatusText);
        container.setOnClickListener(this);
        floatButton.setOnTouchListener(this);
        popupPanel.setOnTouchListener(this);
        floatButton.setOnHoverListener((view, motionEvent) -> onHover(view, motionEvent));
        if (floatButton != null) {
            // The stored orientation, with a default of 0, is applied to the button as a rotation
            // in degrees.
            int rotation = FlutterPrefs.getInstance().getInt("current_orientation", 0);
            floatButton.setRotation(rotation);
        }
        addView(copyPanel);
        addView(popupPanel);
        addView(floatButton);
        addView(container);
        // View sizes are only known after layout. The listener removes itself at the end of its
        // first call, so this setup runs once.
        floatButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressLint("UseCompatLoadingForDrawables")
            public void onGlobalLayout() {
                buttonSize = leftEdge.getWidth();
                int width = copyPanel.getWidth();
                // Centres the copy panel horizontally and places it three button sizes above the
                // bottom. For example, a layout 1080 wide with a panel 600 wide gives x = 540 -
                // 300 = 240.
                copyPanel.setX(getWidth() / 2 - width / 2);
                copyPanel.setY(getHeight() - buttonSize * 3);
                panelWidth = popupPanel.getWidth();
                // The button is placed first, so the popup opens beside its final position.
                restorePosition();
                // When joined to a collaboration the popup opens at once. Otherwise both panels
                // start hidden.
                if (getIsJoinCollaboration()) {
                    showPopup();
                } else {
                    popupPanel.setVisibility(View.GONE);
                    copyPanel.setVisibility(View.GONE);
                }
                hideEdgeViews();
                floatButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        hoverAnimation = AnimationUtils.loadAnimation(getContext(), AttrIds.attrFirst);
        hoverAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * Only the edge container has this listener. Tapping it while expanded slides the button back
     * to its visible edge position.
     */
    @Override
    public void onClick(View v) {
        VibrateUtil.startFeedbackVibration();
        if (expanded) {
            slideToEdge(false);
        }
    }


    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs again so that saved fractions map onto the new layout size.
        restorePosition();
    }

    /**
     * Both the button and the popup panel use this handler, so either can be dragged. Returning
     * true consumes the whole gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                VibrateUtil.startFeedbackVibration();
                downX = event.getRawX();
                downY = event.getRawY();
                lastRawX = (int) downX;
                lastRawY = (int) downY;
                downTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - lastRawX);
                int dy = (int) (event.getRawY() - lastRawY);
                // Clamps the view's left position to the range 0 to layout width minus view width.
                // For example, with width 1080, a view 120 wide, getX 950 and dx 50, the result is
                // min(1000, 960) = 960.
                int newX = (int) Math.max(0, Math.min(v.getX() + dx, getWidth() - v.getMeasuredWidth()));
                int newY = (int) Math.max(0, Math.min(v.getY() + dy, getHeight() - v.getMeasuredHeight()));
                v.setX(newX);
                v.setY(newY);
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                // A tap means under 800 ms and under 10 px of movement on each axis from the down
                // point. Tapping the button calls clickListener, and tapping the popup toggles the
                // copy panel. The early return skips snapping.
                if (System.currentTimeMillis() - downTime < 800 && Math.abs(downX - event.getRawX()) < 10 && Math.abs(downY - event.getRawY()) < 10) {
                    if (v == floatButton) {
                        if (clickListener != null) {
                            clickListener.onClick(v);
                        }
                    } else {
                        if (copyPanel.getVisibility() == GONE) {
                            showCopyPanel();
                        } else {
                            copyPanel.setVisibility(GONE);
                        }
                    }
                    return true;
                }
                // Only the float button snaps. The popup stays exactly where it is dropped.
                if (v == floatButton) {
                    float buttonX = v.getX();
                    float buttonY = v.getY();
                    Rect rect = new Rect((int) buttonX, (int) buttonY, (int) buttonX + floatButton.getMeasuredWidth(), (int) buttonY + floatButton.getMeasuredHeight());
                    ObjectAnimator animator = null;
                    int halfWidth = floatButton.getMeasuredWidth() / 2;
                    int halfHeight = floatButton.getMeasuredHeight() / 2;
                    // Orientation picks the axis: landscape tests left and then right, portrait
                    // tests top and then bottom. For example, a button 120 wide whose left is at
                    // 50 (less than 60) snaps left in landscape.
                    boolean portrait = StreamViewActivity.currentInstance.dialogManager.isPortrait();
                    if (rect.left < halfWidth && !portrait) {
                        edgePosition = "left";
                        // In hidden mode the target translation is minus the button's right
                        // coordinate, which pushes it off the left side. Otherwise the target is
                        // 0.
                        int targetX = useHidden ? -rect.right : 0;
                        animator = ObjectAnimator.ofFloat(floatButton, "translationX", targetX);
                    } else if (rect.top < halfHeight && portrait) {
                        edgePosition = "top";
                        int targetY = useHidden ? -rect.bottom : 0;
                        animator = ObjectAnimator.ofFloat(floatButton, "translationY", targetY);
                    } else if (rect.right > getWidth() - halfWidth && !portrait) {
                        edgePosition = "right";
                        // In hidden mode the translation equals the layout width. Otherwise it is
                        // the layout width minus the button width, which leaves the button flush
                        // with the right edge.
                        int targetX = useHidden ? getWidth() : getWidth() - floatButton.getWidth();
                        animator = ObjectAnimator.ofFloat(floatButton, "translationX", targetX);
                    } else if (rect.bottom > getHeight() - halfHeight && portrait) {
                        edgePosition = "bottom";
                        int targetY = useHidden ? getHeight() : getHeight() - floatButton.getHeight();
                        animator = ObjectAnimator.ofFloat(floatButton, "translationY", targetY);
                    } else {
                        edgePosition = "other";
                    }
                    // A drop away from every edge leaves the animator null, so the button stays
                    // where it was released.
                    if (animator != null) {
                        if (useHidden) {
                            animator.setDuration(200);
                        } else {
                            animator.setDuration(400);
                        }
                        animator.addListener(new FloatViewAnimatorListener(this));
                        animator.start();
                    }
                }
                break;
        }
        return true;
    }

    private boolean onHover(View view, MotionEvent motionEvent) {
        // Runs the hover animation on the icon while the pointer is over the button. Returning
        // false leaves hover events unconsumed.
        if (motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            iconView.startAnimation(hoverAnimation);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            iconView.clearAnimation();
        }
        return false;
    }

    /**
     * With open true, shows the single edge marker that matches edgePosition and moves the
     * container beside the button. With open false, animates the button back to its flush edge
     * position and clears expanded when the animation ends.
     */
    public final void slideToEdge(boolean open) {
        if (open) {
            // Every marker is hidden first, so only the marker for the current edge is visible
            // afterwards.
            hideEdgeViews();
            switch (edgePosition) {
                case "left":
                    leftEdge.setVisibility(VISIBLE);
                    container.setX(0.0F);
                    container.setY(floatButton.getY());
                    break;
                case "top":
                    topEdge.setVisibility(VISIBLE);
                    container.setVisibility(VISIBLE);
                    container.setX(floatButton.getX());
                    container.setY(0.0F);
                    break;
                case "right":
                    rightEdge.setVisibility(VISIBLE);
                    // The right marker sits one button size in from the right side of the layout,
                    // level with the button.
                    container.setX(getWidth() - buttonSize);
                    container.setY(floatButton.getY());
                    break;
                case "bottom":
                    bottomEdge.setVisibility(VISIBLE);
                    container.setVisibility(VISIBLE);
                    container.setX(floatButton.getX());
                    container.setY(getHeight() - buttonSize);
                    break;
            }
        } else {
            ObjectAnimator animator = null;
            hideEdgeViews();
            switch (edgePosition) {
                case "left":
                    animator = ObjectAnimator.ofFloat(floatButton, "translationX", 0.0F);
                    break;
                case "top":
                    animator = ObjectAnimator.ofFloat(floatButton, "translationY", 0.0F);
                    break;
                case "right":
                    // Returns to the same flush position that a non-hidden right snap uses.
                    animator = ObjectAnimator.ofFloat(floatButton, "translationX", getWidth() - floatButton.getWidth());
                    break;
                case "bottom":
                    animator = ObjectAnimator.ofFloat(floatButton, "translationY", getHeight() - floatButton.getHeight());
                    break;
            }
            if (animator != null) {
                if (useHidden) {
                    animator.setDuration(200);
                } else {
                    animator.setDuration(400);
                }
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        FloatView.this.expanded = false;
                    }
                });
                animator.start();
            }
        }
    }

    public void setMyOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setUseHidden(boolean useHidden) {
        this.useHidden = useHidden;
    }

    /**
     * Accepts two saved formats. The first is absolute pixels inside the layout. The second is
     * negated fractions in (-1, 0], converted by multiplying by the layout size: "-0.5" and
     * "-0.25" on 1080x1920 give 540 and 480. A stored 0 matches the pixel branch first, which
     * gives the same place. A non-numeric string makes Float.parseFloat throw
     * NumberFormatException.
     */
    public void restorePosition() {
        // 加载配置
        if (activityRef != null && activityRef.get() != null) {
            String ratioX = SettingsBridge.getString("FloatViewPositionX");
            String ratioY = SettingsBridge.getString("FloatViewPositionY");
            if (!ratioX.isEmpty() && !ratioY.isEmpty()) {
                float x = Float.parseFloat(ratioX);
                float y = Float.parseFloat(ratioY);
                Log.i("FloatView", "+-Config set position: {" + x + ", " + y + "}");
                if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
                    floatButton.setX(x);
                    floatButton.setY(y);
                    Log.i("FloatView", "+Config set position: {" + x + ", " + y + "}");
                    return;
                } else if (x > -1 && x <= 0 && y > -1 && y <= 0) {
                    x = -x * getWidth();
                    y = -y * getHeight();
                    if (x >= 0 && x <= getWidth() && y >= 0 && y <= getHeight()) {
                        floatButton.setX(x);
                        floatButton.setY(y);
                        Log.i("FloatView", "-Config set position: {" + x + ", " + y + "}");
                        return;
                    }
                }
            }
        }

        // 使用默认配置
        if (AppContext.functionality.isSideDocked()) {
            // Skipped while the button is unmeasured (width 0). The call from the first global
            // layout then places it.
            if (floatButton.getWidth() != 0) {
                floatButton.setX(getWidth() - floatButton.getWidth());
                // Puts the button on the right edge, one button width above the vertical middle.
                // For example, a height of 1920 and a button 120 wide give y = 960 - 120 = 840.
                floatButton.setY(getHeight() / 2.f - floatButton.getWidth());
            }
        } else {
            // Puts the button's left side at the horizontal centre, on the top edge.
            floatButton.setX(getWidth() / 2.f);
            floatButton.setY(0.0F);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (activityRef != null && activityRef.get() != null) {
            int width = getWidth();
            int height = getHeight();
            // Saves the position as a fraction of the layout size, rounded half-up to 3 places and
            // negated so restorePosition can tell it from pixels. For example, x 540 on width 1080
            // becomes 0.5 and then -0.5.
            BigDecimal xr = new BigDecimal(floatButton.getX() / width);
            BigDecimal yr = new BigDecimal(floatButton.getY() / height);
            float ratioX = -xr.setScale(3, RoundingMode.HALF_UP).floatValue();
            float ratioY = -yr.setScale(3, RoundingMode.HALF_UP).floatValue();
            Log.i("FloatView", "save position: {" + floatButton.getX() + ", " + floatButton.getY() + "}" + "{ " + ratioX + " ," + ratioY + " } ");
            // Only values in (-1, 0] are stored. A button translated past the left or top side
            // gives a positive ratio and is not saved.
            if (ratioX > -1 && ratioX <= 0 && ratioY > -1 && ratioY <= 0) {
                SettingsBridge.putString("FloatViewPositionX", Float.toString(ratioX));
                SettingsBridge.putString("FloatViewPositionY", Float.toString(ratioY));
            }
        }
        super.onDetachedFromWindow();
    }

    /**
     * Only the first activity passed in is kept. bindListeners still runs on every call, so the
     * buttons and the helper callback are bound again each time.
     */
    public void setActivity(Activity activity) {
        if (activityRef == null) {
            activityRef = new WeakReference<>(activity);
        }
        bindListeners();
    }

    /**
     * Wires the copy, hide and control buttons in the copy panel. In collaboration mode it swaps
     * in the joined texts and hides the copy button.
     */
    public final void bindListeners() {
        copyText = copyPanel.findViewById(ViewIds.copyText);
        View copyButton = copyPanel.findViewById(ViewIds.copyButton);
        copyButton.setOnClickListener(this::onCopyClicked);
        Button ctrlButton = copyPanel.findViewById(ViewIds.controlButton);
        View hideButton = copyPanel.findViewById(ViewIds.hideButton);
        hideButton.setOnClickListener(this::onHideClicked);
        if (getIsJoinCollaboration()) {
            ctrlButton.setText(getContext().getString(StringIds.collaborationJoinedButton));
            copyText.setText(getContext().getString(StringIds.collaborationJoinedHint));
            copyButton.setVisibility(GONE);
        }
        ctrlButton.setOnClickListener(view -> {
            VibrateUtil.startFeedbackVibration();
            RemoteControlDialogHelper.getInstance().toggle();
        });
        // Replaces the callback on the shared helper singleton, so only the most recently bound
        // FloatView receives open and close results.
        RemoteControlDialogHelper.getInstance().callback = new RemoteControlDialogHelper.DialogCallback() {
            private void hidePanels() {
                popupPanel.setVisibility(GONE);
                copyPanel.setVisibility(GONE);
            }

            private void showToastMessage(String text) {
                VibrateUtil.showToast(getContext(), text);
            }

            private void showPopupOnUi() {
                showPopup();
            }

            @Override
            public void onError(String msg) {
                mainHandler.post(() -> showToastMessage(msg));
            }

            @Override
            public void onStateChanged() {
                // hasContent decides whether the popup is shown or both panels are hidden. Either
                // action is posted to the main thread.
                if (RemoteControlDialogHelper.getInstance().hasContent()) {
                    mainHandler.post(this::showPopupOnUi);
                } else {
                    mainHandler.post(this::hidePanels);
                }
            }
        };
    }

    private boolean getIsJoinCollaboration() {
        if (activityRef == null || activityRef.get() == null) {
            return false;
        } else {
            // The stored activity is cast to StreamViewActivity, so any other activity type throws
            // ClassCastException here.
            return ((StreamViewActivity) activityRef.get()).isJoinCollaboration;
        }
    }

    public final void hideEdgeViews() {
        if (leftEdge != null) {
            leftEdge.setVisibility(GONE);
        }
        if (rightEdge != null) {
            rightEdge.setVisibility(GONE);
        }
        if (topEdge != null) {
            topEdge.setVisibility(GONE);
        }
        if (bottomEdge != null) {
            bottomEdge.setVisibility(GONE);
        }
    }

    /**
     * Returns the button's bounds in screen coordinates, unlike the layout-relative coordinates
     * used everywhere else in this class.
     */
    public Rect getFloatPosition() {
        int[] position = new int[2];
        floatButton.getLocationOnScreen(position);
        int left = position[0];
        int top = position[1];
        int right = left + floatButton.getWidth();
        int bottom = top + floatButton.getHeight();
        return new Rect(left, top, right, bottom);
    }


    /**
     * The popup opens two button sizes below the button. If that position plus the panel's height
     * passes the layout height, it opens two button sizes above instead.
     */
    public void showPopup() {
        popupPanel.setVisibility(VISIBLE);
        popupPanel.setX(floatButton.getX());
        float showDownPosition = floatButton.getY() + buttonSize * 2;
        float showUpPosition = floatButton.getY() - buttonSize * 2;

        // Example: with button y 1700, buttonSize 60, panel height 300 and layout height 1920, the
        // down position 1820 plus 300 exceeds 1920, so the panel opens at y 1580.
        if (showDownPosition + popupPanel.getHeight() > getHeight()) {
            popupPanel.setY(showUpPosition);
        } else {
            popupPanel.setY(showDownPosition);
        }
        // Opening the popup always shows the copy panel as well.
        showCopyPanel();
    }

    @SuppressLint("SetTextI18n")
    public final void showCopyPanel() {
        copyPanel.setVisibility(VISIBLE);
        // In collaboration mode the text keeps what bindListeners set. Otherwise it shows the code
        // label, a colon and the helper's text.
        if (!getIsJoinCollaboration()) {
            String copyString = getContext().getString(StringIds.collaborationCodeLabel);
            copyText.setText(copyString + ":" + RemoteControlDialogHelper.getInstance().getText());
        }
    }

    private void onCopyClicked(View view) {
        VibrateUtil.startFeedbackVibration();
        String copiedText = RemoteControlDialogHelper.getInstance().getText();
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text", copiedText);

        // The text is copied, and the toast shown, only when the clipboard service is available.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);

            String message = getContext().getString(StringIds.copiedToast);
            VibrateUtil.showToast(
                    getContext(),
                    message
            );
        }
    }

    private void onHideClicked(View view) {
        VibrateUtil.startFeedbackVibration();
        copyPanel.setVisibility(GONE);
    }
}
