/*
 * Computes the stream's video size from the screen size and a chosen scale level. updateStreamSize
 * takes the screen width and height, removes padding from the long side, rounds both sides down to
 * multiples of 8, and derives full, 1080p-ratio and 720p-ratio sizes. loadResolutionConfig then
 * picks the level from stored settings, and getMaxSide and getMinSide return the sides for that
 * level. The shared instance holds this state between calls, so updateStreamSize must run first
 * for the others to give nonzero sizes.
 */
package app.device;

import com.aliyun.wuying.sdlog.Log;

import app.talmevik.session.settings.SettingsBridge;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StreamResolution {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    public static volatile StreamResolution instance;
    public int mScaledMaxSide = 0;
    public int mScaledMinSide = 0;
    public int padding = 0;
    public int mAlignedMaxSide = 0;
    public int mAlignedMinSide = 0;
    public int level2MaxSide = 0;
    public int level2MinSide = 0;
    public int level3MaxSide = 0;
    public int level3MinSide = 0;
    public int maxSide = 0;
    public int minSide = 0;
    /**
     * 1 is full size, 2 the 1080p ratio and 3 the 720p ratio; the getters treat any other value as
     * 1.
     */
    public int mResolutionScale = 1;
    public String mResolutionKey = "";
    public boolean sizeChanged = false;
    public boolean customSize = false;
    public final StreamSize size1440p = new StreamSize(2560, 1440);
    public final StreamSize size1080p = new StreamSize(1920, 1080);
    /**
     * 0.75 and 0.5: the 1080p and 720p widths as fractions of the 1440p width.
     */
    public double scale1080pPercent = 1920 / 2560.0;
    public final StreamSize size720p = new StreamSize(1280, 720);
    public double scale720pPercent = 1280 / 2560.0;
    /**
     * When false, no scale levels are computed and the long side is only capped at 2560.
     */
    public boolean scalingEnabled = true;

    public StreamResolution() {
    }

    /**
     * Only the width is kept; the height argument is dropped.
     */
    public static class StreamSize {
        public int width;
        public StreamSize(int w, int h) {
            this.width = w;
        }
    }

    public static StreamResolution getInstance() {
        if (instance == null) {
            synchronized(StreamResolution.class) {
                if (instance == null) {
                    instance = new StreamResolution();
                }
            }
        }
        return instance;
    }

    public void updateStreamSize(int width, int height) {
        Log.i("StreamUtil", "updateStreamSize " + width + " x " + height + ", padding " + padding);
        maxSide = Math.max(width, height);
        minSide = Math.min(width, height);
        // Padding is taken from the long side only.
        mAlignedMaxSide = maxSide - padding;
        mAlignedMinSide = minSide;
        // The mask is 0xFFFFFFF8, which clears the low three bits and so rounds a non-negative
        // side down to a multiple of 8. Example: a 2400x1080 screen with padding 0 keeps 2400 and
        // 1080, both already multiples of 8.
        mAlignedMaxSide = (int) (mAlignedMaxSide & 4294967288l);
        mAlignedMinSide = (int) (mAlignedMinSide & 4294967288l);
        mScaledMaxSide = mAlignedMaxSide;
        mScaledMinSide = mAlignedMinSide;

        if (!scalingEnabled) {
            // Example: 3200x1440 gives a long side capped at 2560 and a short side of 1440 × 2560
            // / 3200 = 1152, keeping the aspect ratio.
            if (mScaledMaxSide > size1440p.width) {
                mScaledMaxSide = size1440p.width;
                BigDecimal maxWidth = new BigDecimal(size1440p.width);
                BigDecimal curDim = new BigDecimal(mAlignedMaxSide);
                BigDecimal minSideValue = new BigDecimal(mAlignedMinSide);
                mScaledMinSide = minSideValue.multiply(maxWidth).divide(curDim, 1, RoundingMode.HALF_UP).intValue();
                mScaledMinSide = (int) (mScaledMinSide & 4294967288l);
            }
            return;
        }

        mScaledMaxSide = (int) (mAlignedMaxSide & 4294967288l);
        mScaledMinSide = (int) (mAlignedMinSide & 4294967288l);

        // Example for 2400x1080: level 2 is round(0.75 × 2400) = 1800 by round(0.75 × 1080) = 810,
        // masked to 808. Level 3 is 1200 by 540, masked to 536.
        long level2Max = Math.round(scale1080pPercent * mAlignedMaxSide);
        level2MaxSide = (int) (level2Max & 4294967288l);

        long level2Min = Math.round(scale1080pPercent * mAlignedMinSide);
        level2MinSide = (int) (level2Min & 4294967288l);

        long level3Max = Math.round(scale720pPercent * mAlignedMaxSide);
        level3MaxSide = (int) (level3Max & 4294967288l);

        long level3Min = Math.round(scale720pPercent * mAlignedMinSide);
        level3MinSide = (int) (level3Min & 4294967288l);

    }

    public int getMinSide() {
        if (mResolutionScale == 1) {
            return mScaledMinSide;
        } else if (mResolutionScale == 2) {
            return level2MinSide;
        } else if (mResolutionScale == 3) {
            return level3MinSide;
        }
        return mScaledMinSide;
    }

    public int getMaxSide() {
        if (mResolutionScale == 1) {
            return mScaledMaxSide;
        } else if (mResolutionScale == 2) {
            return level2MaxSide;
        } else if (mResolutionScale == 3) {
            return level3MaxSide;
        }
        return mScaledMaxSide;
    }

    /**
     * Run updateStreamSize first, because the thresholds use mScaledMaxSide and level2MaxSide.
     * Every path returns true.
     */
    public boolean loadResolutionConfig() {
        String resolution;
        String resolutionDensity;

        // load stream resolution config
        String resolutionKey = "select_resolution_" + mResolutionKey;
        resolution = SettingsBridge.getString(resolutionKey);
        // An entry such as 1920x1080 is turned into a level once and then deleted, so later calls
        // read the stored density instead. With mScaledMaxSide 2400 and level2MaxSide 1800, a
        // width of 1920 gives level 2.
        if (!resolution.isEmpty() && resolution.contains("x")) {
            String[] splits = resolution.split("x");
            // An entry that does not split into two parts, or whose first number is not larger
            // than the second, stays stored and the level is unchanged. A part that is not a
            // number makes Integer.valueOf throw NumberFormatException.
            if (splits.length != 2 || Integer.valueOf(splits[0]) <= Integer.valueOf(splits[1])) {
                return true;
            }

            int widthPixels = Integer.valueOf(splits[0]);
            int heightPixels = Integer.valueOf(splits[1]);

            if (!scalingEnabled) {
                mResolutionScale = 1;
            } else if (widthPixels >= mScaledMaxSide) {
                mResolutionScale = 1;
            } else if (widthPixels >= level2MaxSide) {
                mResolutionScale = 2;
            } else {
                mResolutionScale = 3;
            }

            SettingsBridge.SettingsProvider store = SettingsBridge.provider;
            if (store != null) {
                store.remove(resolutionKey);
            }

            boolean validDensity = (1 <= mResolutionScale && mResolutionScale <= 3);
            if (validDensity) {
                String spKey = "select_resolution_density_" + mResolutionKey;
                SettingsBridge.putString(spKey, Integer.toString(mResolutionScale));
            }

            Log.i("StreamUtil", "CFG widthPixels " + widthPixels + ", heightPixels " + heightPixels + ", mResolutionScale " + mResolutionScale);

            return true;
        }

        // load stream resolution density
        String densityKey = "select_resolution_density_" + mResolutionKey;
        resolutionDensity = SettingsBridge.getString(densityKey);
        // A stored density is used as it is; when none is stored, the level resets to 1.
        if (!resolutionDensity.isEmpty()) {
            mResolutionScale = Integer.valueOf(resolutionDensity);
        } else {
            mResolutionScale = 1;
        }
        Log.i("StreamUtil", "CFG mResolutionScale " + mResolutionScale);

        return true;
    }

}
