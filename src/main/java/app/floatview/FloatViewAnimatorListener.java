/*
 * When an animation ends, a FloatView whose useHidden flag is set gets slideToEdge(true) and has
 * expanded set to true.
 */
package app.floatview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.aliyun.wuying.cloudphonecore.layout.FloatView;

public class FloatViewAnimatorListener extends AnimatorListenerAdapter {
    public final FloatView floatView;

    public FloatViewAnimatorListener(FloatView floatView) {
        super();
        this.floatView = floatView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (floatView.useHidden) {
            floatView.slideToEdge(true);
            floatView.expanded = true;
        }
    }
}
