/*
 * Classifies the display as tablet or not and derives layout sizes from that. update must run
 * first: it measures the full display, computes the physical diagonal in inches from pixels and
 * dpi, and sets the static fields that isTablet and paddingP expose. dpToPx and dpToPxScaled
 * convert with the system density and one of two scale factors.
 */
package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.aliyun.wuying.sdlog.Log;

public class ScreenSizeUtil {
    public static float scaleFactor = 1f;
    public static float altScaleFactor = 1f;
    public static int paddingP;
    public static int longSide;
    public static int shortSide;
    public static int tabletMode;
    public static boolean modelChecked;
    public static boolean specialDevice;

    /**
     * Rounds twice: dp times density plus 0.5, then times scaleFactor plus 0.5, truncated. With
     * density 2 and factor 1, 10 dp gives 20.5 * 1 + 0.5 = 21.
     */
    public static int dpToPx(float dp) {
        return (int) ((dp * Resources.getSystem().getDisplayMetrics().density + 0.5f) * scaleFactor + 0.5f);
    }

    public static int dpToPxScaled(float dp) {
        return (int) ((dp * Resources.getSystem().getDisplayMetrics().density + 0.5f) * altScaleFactor + 0.5f);
    }

    public static void update(Context context, boolean testMode, boolean simpBoot) {
        // Model and manufacturer are checked once per process; a match on either hard-coded
        // substring forces tablet mode on every later update.
        if (!modelChecked) {
            String model = Build.MODEL;
            String manufacturer = Build.MANUFACTURER;
            Log.i("ScreenSizeUtil", "MANUFACTURER " + manufacturer + ", MODEL " + model);
            if (model.contains("META_BOX")) {
                specialDevice = true;
            } else if (manufacturer.contains("Rokid")) {
                specialDevice = true;
            }
            modelChecked = true;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(metrics);
        longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float actualWidth = metrics.widthPixels / metrics.xdpi;
        float actualHeight = metrics.heightPixels / metrics.ydpi;
        double diag = Math.sqrt(Math.pow(actualWidth, 2.0) + Math.pow(actualHeight, 2.0));
        float ratio = ((float) longSide) / ((float) shortSide);

        // tabletMode is set to 1 here but never reset, so once a call marks a tablet it stays one.
        // Example: 1920x1200 at 280 dpi is about 6.86 x 4.29 inches, with diagonal 8.09 and ratio
        // 1.6, so it is a tablet; 2400x1080 at 400 dpi gives 6.58 inches and is not.
        if (testMode) {
            tabletMode = 1;
        } else if (specialDevice) {
            tabletMode = 1;
        } else {
            if (diag >= 9.0) {
                tabletMode = 1;
            } else if (diag > 7.0 && ratio < 1.77) {
                tabletMode = 1;
            }
        }

        // Non-tablet displays outside simpBoot get 100 dp of padding in pixels, e.g. 300 at
        // density 3; tablets and simpBoot get 0.
        if (!isTablet() && !simpBoot) {
            paddingP = (int) (0.5f + 100.0f * metrics.density);
        } else {
            paddingP = 0;
        }

        String mode = "false";
        if (isTablet()) {
            mode = "true";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Pixel: ");
        builder.append(longSide);
        builder.append("x");
        builder.append(shortSide);
        builder.append(String.format(", %.2f", diag));
        builder.append(" inch");
        builder.append(", tablet: ");
        builder.append(mode);
        builder.append(" padding(p): ").append(paddingP);
        Log.i("ScreenSizeUtil", builder.toString());
    }

    public static boolean isTablet() {
        if (tabletMode == 1) {
            return true;
        } else {
            return false;
        }
    }
}
