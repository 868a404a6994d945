/*
 * Base for full-screen, transparent, non-focusable dialog fragments shown over the stream
 * activity. On attach it keeps a weak reference to the activity's dialog manager, which decides
 * landscape or portrait sizing and gives access to the activity for forwarded touch, motion and
 * key events. onViewCreated wires the root view and the optional movable layout, makes the window
 * immersive, sizes the root to the screen and then calls the subclass's setupViews. Dismissal
 * removes listeners and drops the view and dialog references, then hands off to the fragment's own
 * dismissal and logs any failure.
 */
package app.stream.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.device.ScreenSizeUtil;
import app.device.WindowDecorHolder;
import app.prefs.FlutterPrefs;
import app.resource.ids.StyleIds;
import app.resource.ids.ViewIds;

import com.aliyun.wuying.cloudphonecore.activity.StreamViewActivity;
import com.aliyun.wuying.cloudphonecore.layout.MovableLinearLayout;
import com.aliyun.wuying.sdlog.Log;

import com.alibaba.fastjson.JSON;

import java.lang.ref.WeakReference;

public abstract class BaseDialog extends androidx.fragment.app.DialogFragment {
    private static final String TAG = "BaseDialog";
    /**
     * Optional child found by id in onViewCreated. It is null when the layout has none, and each
     * method here that uses it checks for that.
     */
    public MovableLinearLayout movableLayout;
    public View rootView;
    public int paddingLeft = 0;
    public int screenShortSide = 0;
    public int paddingRight = 0;
    public int dialogHeight = 0;
    /**
     * Applied to the dialog in onCreateDialog, so subclasses must set these before the dialog is
     * created.
     */
    public boolean cancelable = false;
    public boolean canceledOnTouchOutside = false;
    /**
     * Weak, so it does not keep the manager alive, and get() may return null once the manager is
     * gone. It is null until onAttach finds a stream activity.
     */
    public WeakReference<DialogManager> presenterRef;
    /**
     * Set in onCreateDialog and cleared by dismissInternal, so it is null before creation and
     * after dismissal.
     */
    public Dialog dialog;

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Sizes the root view to the whole screen in the current orientation. After the next layout
     * pass it sets the movable layout's drag bounds to the root's laid-out size. It does nothing
     * without a root view, a movable layout and a live dialog manager.
     */
    public final void updateLayoutSize() {
        if (rootView != null && movableLayout != null) {
            ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
            DialogManager presenter = getPresenter();
            if (presenter == null) {
                return;
            }
            // Example: with a long side of 2400 and a short side of 1080, landscape gives 2400 by
            // 1080 and portrait gives 1080 by 2400.
            if (presenter.isLandscape()) {
                layoutParams.width = ScreenSizeUtil.longSide;
                layoutParams.height = ScreenSizeUtil.shortSide;
            } else {
                layoutParams.width = ScreenSizeUtil.shortSide;
                layoutParams.height = ScreenSizeUtil.longSide;
            }
            if (layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) layoutParams;
                frameParams.gravity = Gravity.CENTER_HORIZONTAL;
            }
            rootView.setLayoutParams(layoutParams);
            // The bounds need the laid-out size, which is known only after layout, so they are set
            // from a listener that removes itself once it has run.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    View root = rootView;
                    if (root != null && movableLayout != null) {
                        MovableLinearLayout layout = movableLayout;
                        int width = root.getWidth();
                        int height = rootView.getHeight();
                        // Bounds within which the layout can be moved
                        layout.boundLeft = 0;
                        layout.boundTop = 0;
                        layout.boundWidth = width;
                        layout.boundHeight = height;
                        // Removed only when both views exist. If either is null, the listener
                        // stays and runs again on the next layout.
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * dismissAllowingStateLoss() dismisses with state loss allowed, and dismiss() dismisses without it.
     */
    public void dismissAllowingStateLoss() {
        dismissInternal(true);
    }

    public void dismiss() {
        dismissInternal(false);
    }

    /**
     * Goes through the same cleanup and non-state-loss path as dismiss().
     */
    public void dismissNow() {
        dismiss();
    }

    public Dialog onCreateDialog(Bundle bundle) {
        Log.i(TAG, "onCreateDialog @ " + this);
        // The created dialog is kept so the cancel flags, the window setup in onViewCreated and
        // isDialogShowing can use it.
        dialog = super.onCreateDialog(bundle);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return dialog;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach @ context = " + context + ", " + this);
        // presenterRef is set only when the host is a stream activity. Any other host leaves its
        // previous value untouched.
        if (context instanceof StreamViewActivity) {
            DialogManager manager = ((StreamViewActivity) context).dialogManager;
            if (manager != null) {
                presenterRef = new WeakReference<>(manager);
            } else {
                presenterRef = null;
            }
        }
    }

    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i(TAG, "onConfigurationChanged @ " + this);
        // Resizes the root so its width and height follow the new orientation.
        updateLayoutSize();
    }

    public void onCreate(Bundle bundle) {
        Log.i(TAG, "onCreate @ " + this);
        super.onCreate(bundle);
        // The style is set in onCreate, before the dialog is built, so that it takes effect.
        setStyle(STYLE_NO_TITLE, StyleIds.dialogTheme);
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy @ " + this);
        super.onDestroy();
    }

    public void onDestroyView() {
        Log.i(TAG, "onDestroyView @ " + this);
        super.onDestroyView();
    }

    public void onDetach() {
        Log.i(TAG, "onDetach @ " + this);
        super.onDetach();
    }

    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart @ " + this);
    }

    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop @ " + this);
    }

    public void onViewCreated(View view, Bundle bundle) {
        Log.i(TAG, "onViewCreated @ " + this);
        super.onViewCreated(view, bundle);
        rootView = view;
        movableLayout = view.findViewById(ViewIds.movableLayout);
        if (movableLayout != null) {
            FlutterPrefs prefs = FlutterPrefs.getInstance();
            // Rotates the movable layout by the saved orientation in degrees, or 0 when none is
            // stored.
            int oriDegree = prefs.getInt("current_orientation", 0);
            movableLayout.setRotation(oriDegree);
        }
        // dialog is null unless onCreateDialog() has run.
        if (dialog != null) {
            // Hides the status and navigation bars with sticky immersive mode so the dialog keeps
            // a full-screen look.
            new WindowDecorHolder(dialog).decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            Window window = dialog.getWindow();
            if (window != null) {
                // The window never takes focus and is transparent, full-size, centred and
                // undimmed, so the stream stays visible behind it.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.CENTER);
                window.setDimAmount(0.0f);
            }
            dialog.setOnKeyListener(new KeyEventForwarder(this));
        }
        if (rootView != null) {
            // Touches on the root are shifted into window coordinates and sent to the activity.
            // The forwarder returns false, so the root's normal touch handling still runs.
            rootView.setOnTouchListener(new TouchForwarder(this));
        }
        // Must come after rootView and movableLayout are assigned; before that it returns without
        // effect.
        updateLayoutSize();
        if (rootView != null) {
            rootView.setOnGenericMotionListener(new GenericMotionForwarder(this));
        }
        // The subclass hook runs last, once the views, window and forwarders are ready.
        setupViews();
    }

    public abstract void setupViews();

    public void showNow(@NonNull FragmentManager fragmentManager, String tag) {
        Log.i(TAG, "showNow @ " + this);
        try {
            // An already-added fragment is skipped. Exceptions, such as showing after the state is
            // saved, are logged instead of thrown.
            if (!super.isAdded()) {
                super.showNow(fragmentManager, tag);
            }
        } catch (Exception e) {
            Log.w(TAG, "showNow, handle exception " + e);
        }
    }

    public DialogManager getPresenter() {
        WeakReference<DialogManager> weakReference = presenterRef;
        if (weakReference == null) {
            return null;
        } else {
            return weakReference.get();
        }
    }

    public <T extends View> T findView(int id) {
        return findViewInRoot(id);
    }

    public <T extends View> T findViewInRoot(int id) {
         // Throws when called before onViewCreated or after dismissal has cleared rootView.
         if (rootView == null) {
            throw new RuntimeException("BaseDialog mClRootView is null.");
        } else {
            return rootView.findViewById(id);
        }
    }

    /**
     * Only positive sizes are applied, so 0 or a negative value leaves that side unchanged. For
     * example, (600, 0) sets the width to 600 and keeps the height.
     */
    public void setMoveViewSize(int width, int height) {
        LinearLayout linearLayout = movableLayout;
        if (linearLayout != null) {
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            if (layoutParams != null) {
                if (width > 0) {
                    layoutParams.width = width;
                }
                if (height > 0) {
                    layoutParams.height = height;
                }
                Log.i(TAG, "setMoveViewWidthAndHeight lp.width = " + layoutParams.width + " , lp.height = " + layoutParams.height);
                movableLayout.setLayoutParams(layoutParams);
            }
        }
    }

    public void setOnClickListenerById(int id, View.OnClickListener listener) {
        if (rootView != null && rootView.findViewById(id) != null) {
            rootView.findViewById(id).setOnClickListener(listener);
        }
    }

    public void restoreLayoutConfig(String key) {
        if (movableLayout != null) {
            String layoutConfig = FlutterPrefs.getInstance().getString(key, "");
            MovableLinearLayout layout = movableLayout;
            MovableLinearLayout.LayoutConfig config = JSON.parseObject(layoutConfig, MovableLinearLayout.LayoutConfig.class);
            // When parsing yields null, nothing is restored.
            if (config != null) {
                // Apply the saved position once the layout has been laid out
                layout.restoreListener = layout.new RestoreLayoutListener(config);
                // The listener is kept on the layout so dismissInternal can remove it if it is
                // still registered.
                layout.getViewTreeObserver().addOnGlobalLayoutListener(layout.restoreListener);
            }
        }
    }

    /**
     * Cleans up before handing off: it removes a pending restore listener, detaches the touch
     * listener and drops the root and dialog references. After this, findView throws and
     * isDialogShowing reports false.
     */
    public final void dismissInternal(boolean allowingStateLoss) {
        if (movableLayout != null) {
            ViewTreeObserver observer = movableLayout.getViewTreeObserver();
            if (observer != null && movableLayout.restoreListener != null) {
                observer.removeOnGlobalLayoutListener(movableLayout.restoreListener);
            }
        }

        if (rootView != null) {
            rootView.setOnTouchListener(null);
            rootView = null;
        }
        dialog = null;
        Log.i(TAG, "dismissDialogInternal @ " + this + " allowStateLoss " + allowingStateLoss);

        try {
            // Only an added fragment is dismissed. Repeated calls just repeat the cleanup, and
            // exceptions from the fragment dismissal are logged, not thrown.
            if (super.isAdded()) {
                if (allowingStateLoss) {
                    super.dismissAllowingStateLoss();
                } else {
                    super.dismiss();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "dismissDialogInternal, handle exception " + e);
        }
    }
}
