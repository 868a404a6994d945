/*
 * Names six R.integer ids for lens offsets. These are resource ids, not the offsets themselves, so
 * the numbers must be read through Resources.getInteger.
 */
package app.resource.ids;

import com.aliyun.wuying.cloudphone.R;

/**
 * Resource ids by the names the code uses.
 */
public final class IntRes {

    public static final int lensPhoneXOffsetRight = R.integer.lensPhoneXOffsetRight;

    public static final int lensPhoneYOffsetRight = R.integer.lensPhoneYOffsetRight;

    public static final int lensHostXOffset = R.integer.lensHostXOffset;

    public static final int lensHostYOffset = R.integer.lensHostYOffset;

    public static final int lensLiveXOffset = R.integer.lensLiveXOffset;

    public static final int lensLiveYOffset = R.integer.lensLiveYOffset;
}
