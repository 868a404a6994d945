/*
 * Keeps color resource ids as int constants, four as fixed literals and the rest read from the
 * generated R.color class.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * 颜色资源id
 */
public final class ColorIds {

    /**
     * A literal has no link to R, so nothing checks that it still names a color resource.
     */
    public static final int colorA = 2131099691;

    public static final int colorB = 2131100271;

    public static final int colorC = 2131100272;

    public static final int colorD = 2131100286;

    public static final int actionEnabled = R.color.actionEnabled;

    public static final int switchOff = R.color.switchOff;

    public static final int switchOn = R.color.switchOn;

    public static final int switchThumb = R.color.switchThumb;

    public static final int menuIconTint = R.color.menu_icon_tint;

    public static final int b = R.color.popup_icon_tint;
}
