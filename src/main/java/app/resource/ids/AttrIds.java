/*
 * Gives int names to attribute and animation resource ids: two fixed literals, then styleable
 * arrays with their attribute indices and one animation id taken from the generated R.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

public final class AttrIds {

    public static final int attrFirst = 2130771998;

    public static final int attrSecond = 2130771999;

    /**
     * Refers to R's own array, not a copy; final fixes only the reference, not its elements.
     */
    public static final int[] gifView = R.styleable.GifView;

    public static final int gifViewSrc = R.styleable.GifView_gifSrc;

    public static final int gifViewPaused = R.styleable.GifView_gifPaused;

    public static final int[] switchButtonView = R.styleable.SwitchButtonView;

    public static final int switchButtonOnColor = R.styleable.SwitchButtonView_switchOnColor;

    public static final int switchButtonOffColor = R.styleable.SwitchButtonView_switchOffColor;

    public static final int switchButtonChecked = R.styleable.SwitchButtonView_switchChecked;

    public static final int loadingRotate = R.anim.loading_rotate;
}
