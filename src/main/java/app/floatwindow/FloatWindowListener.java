/*
 * Gives FloatView2.onClick, which casts to this type, its manager.
 */
package app.floatwindow;

import app.floatview.FloatView2;

public class FloatWindowListener implements FloatView2.FloatViewClickListener {
    public FloatViewManager floatViewManager;
}
