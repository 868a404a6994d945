package app.resource.ids;

/**
 * 颜色资源id
 */
public final class ColorIds {

    /**
     * Compile-time constants whose values are inlined into every caller at build time.
     */
    public static final int colorA = 2131099691;

    public static final int colorB = 2131100271;

    public static final int colorC = 2131100272;

    public static final int colorD = 2131100286;

}
