/*
 * Two style ids are fixed literals; the other two come from the generated R.style class.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * 样式以及主题资源
 */
public final class StyleIds {

    public static final int styleA = 2131820823;

    public static final int styleB = 2131821368;

    public static final int gifViewDefault = R.style.GifViewDefault;

    public static final int dialogTheme = R.style.dialogTheme;
}
