/*
 * Gives drawable resource ids fixed Java names; each field copies one R.drawable entry when the
 * class first initializes.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * Resource ids by the names the code uses.
 */
public final class DrawableIds {

    public static final int button_blue_background = R.drawable.button_blue_background;

    public static final int button_blue_background_end = R.drawable.button_blue_background_end;

    public static final int button_background = R.drawable.button_background;

    public static final int bg_disabled = R.drawable.bg_disabled;
}
