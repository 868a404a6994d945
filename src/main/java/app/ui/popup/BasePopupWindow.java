/*
 * Base for dropdown popups anchored under a view. The constructor inflates a layout into a
 * PopupWindow and calls initViews. show then runs the onShow, loadItems and bindListeners hooks
 * before placing the window. Each show installs a PopupDismissListener, which on dismissal runs
 * dismissCallback, clears it and calls release, so subclasses rebuild their content on every show.
 */
package app.ui.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import app.prefs.FlutterPrefs;
import app.stream.dialog.DialogManager;

/**
 * PopupWindow基类
 */
public abstract class BasePopupWindow {

    public interface DismissCallback {
        void onDismiss();
    }

    public final View contentView;
    public final PopupWindow popupWindow;
    public Context context;
    /**
     * Runs once on the next dismissal and is then cleared by PopupDismissListener, so it must be
     * set again before each show.
     */
    public DismissCallback dismissCallback;

    public BasePopupWindow(Context context, int layoutResID, int width, int height, DialogManager dialogManager) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            contentView = inflater.inflate(layoutResID, null);
        } else {
            contentView = LayoutInflater.from(context).inflate(layoutResID, null, true);
        }
        // The transparent background and the outside-touchable flag let a tap outside the window
        // dismiss it. setFocusable(false) below overrides the focusable argument passed here.
        popupWindow = new PopupWindow(contentView, width, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(false);
        popupWindow.setClippingEnabled(false);
        // initViews runs inside this constructor, before the subclass constructor body, so it must
        // not rely on fields the subclass assigns, such as ColorPopup.tintColors.
        initViews();
    }

    /**
     * 初始化视图
     */
    public abstract void initViews();

    /**
     * 初始化事件
     */
    public abstract void bindListeners();

    /**
     * PopupWindow即将显示
     */
    public abstract void onShow();

    /**
     * 加载数据
     */
    public abstract void loadItems();

    /**
     * view被销毁了
     */
    public abstract void release();

    /**
     * 显示PopupWindow
     */
    public void show(View anchor) {
        onShow();
        loadItems();
        bindListeners();
        // Set again on each show because PopupDismissListener removes itself after it fires.
        popupWindow.setOnDismissListener(new PopupDismissListener(this));
        int anchorWidth = anchor.getWidth();
        // 在显示popupWindow之前获取宽度和高度
        popupWindow.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popWidth = popupWindow.getContentView().getMeasuredWidth(); // PopupWindow 宽度
        popupWindow.getContentView().getMeasuredHeight();

        FlutterPrefs.getInstance().getInt("current_orientation", 0);
        // 宽于锚点时向左偏移
        int xOffset = 0;
        // Example: a 300 px popup under a 100 px anchor gives xOffset -190, so the popup's right
        // edge sits 10 px past the anchor's right edge. A popup no wider than the anchor stays
        // left-aligned with it.
        if (popWidth > anchorWidth) {
            xOffset = (popWidth - anchorWidth - 10) * -1;
        }
        popupWindow.showAsDropDown(anchor, xOffset, 0);
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }
}
