package app.resource.ids;

/**
 * Compile-time constants. Callers hold copies, so changing a value means rebuilding them.
 */
public final class AttrIds {

    public static final int attrFirst = 2130771998;

    public static final int attrSecond = 2130771999;

}
