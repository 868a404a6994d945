/*
 * Keeps one process-wide description of the screen. refresh() runs a one-time device check, reads
 * the real metrics of the default display to derive physical inches, aspect ratio and a phone or
 * tablet flag, and then serializes the results into a JSON string for Flutter. applyOrientation()
 * locks an activity's orientation from the same flag, so it should follow a refresh.
 */
package app.talmevik.display;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.aliyun.wuying.sdlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayInfo {

    /**
     * Double-checked locking in getInstance() relies on this being volatile, so other threads see
     * a fully constructed object.
     */
    public static volatile DisplayInfo instance;

    /**
     * 1 means tablet and 0 means phone; only flagTablet() changes it here, and nothing here sets
     * it back to 0.
     */
    public int    tabletFlag = 0;

    public int    widthPixels = 0;
    public int    heightPixels = 0;

    public int    densityDpi = 0;
    public double diagonalInches = 0.0;
    public double widthInches = 0.0;
    public double heightInches = 0.0;

    public int    logicWidth = 0;
    public int    logicHeight = 0;

    public String flutterSpec = null;

    public boolean rokid = false;
    public boolean detected = false;

    public static DisplayInfo getInstance() {
        if (instance == null) {
            synchronized (DisplayInfo.class) {
                if (instance == null) {
                    instance = new DisplayInfo();
                }
            }
        }
        return instance;
    }

    public String getFlutterSpec() {
        return flutterSpec;
    }

    public boolean isTablet() {
        return (this.tabletFlag == 1);
    }

    public void flagTablet() {
        this.tabletFlag = 1;
    }

    /**
     * detect() must run before updateDisplayMetrics(), which reads the rokid flag, and the spec is
     * built last so it sees the new metrics; the detected flag limits the device check to the
     * first call.
     */
    public void refresh(Context context, boolean preferRtc) {
        if (!detected) {
            detect();
            detected = true;
        }
        updateDisplayMetrics(context, preferRtc);
        updateFlutterSpec();
    }

    /**
     * For a 1080 x 2340 phone the keys hold false, 1080, 2340, 2340 and 1080; on a JSONException
     * the previous spec, or null, is kept.
     */
    public void updateFlutterSpec() {
        try {
            JSONObject spec = new JSONObject();
            spec.put("isTablet", isTablet());
            spec.put("width", this.widthPixels);
            spec.put("height", this.heightPixels);
            spec.put("logicW", this.logicWidth);
            spec.put("logicH", this.logicHeight);
            this.flutterSpec = spec.toString();
        } catch (JSONException ex) {
            Log.i("Talmevik", "updateFlutterDisplaySpec handle exception " + ex);
        }
    }

    public void applyOrientation(Activity activity) {
        if (activity == null) {
            return;
        }
        if (!this.isTablet()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    public void updateDisplayMetrics(Context context, boolean preferRtc) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        this.widthPixels = metrics.widthPixels;
        this.heightPixels = metrics.heightPixels;

        // Physical width and height in inches. For example, 1080 px / 400 dpi = 2.7 and 2340 / 400
        // = 5.85.
        this.widthInches = this.widthPixels / metrics.xdpi;
        this.heightInches = this.heightPixels / metrics.ydpi;

        // For the 2.7 x 5.85 inch example this gives about 6.44 inches, under both tablet
        // thresholds.
        this.diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        float ratio;
        // Long side over short side, so the ratio is at least 1 in either orientation; 2340 / 1080
        // gives 2.17.
        if (this.widthPixels > this.heightPixels) {
            ratio = (float)this.widthPixels/(float)this.heightPixels;
        } else {
            ratio = (float)this.heightPixels/(float)this.widthPixels;
        }

        // Large screens, or mid-sized ones that are not too elongated, count as tablets
        if (preferRtc) {
            // The checks only ever set the flag, so preferRtc forces tablet whatever the size.
            this.flagTablet();
        } else if (this.isRokid()) {
            this.flagTablet();
        } else if (this.diagonalInches >= 9) {
            this.flagTablet();
        } else if (this.diagonalInches > 7 && ratio < 1.77) {
            // For example 1200 x 1920 px at 283 dpi is 4.24 x 6.78 inches, an 8.0 inch diagonal
            // with ratio 1.6, so it counts as a tablet.
            this.flagTablet();
        }

        if (!this.isTablet()) {
            // density is scaled by 100 and rounded, so 2.75 becomes 275; tablets store 0.
            this.densityDpi = (int)(metrics.density*100.0f + 0.5f);
        } else {
            this.densityDpi = 0;
        }

        // The logical size is always landscape-shaped, with width as the longer side.
        this.logicWidth  = Math.max(this.widthPixels, this.heightPixels);
        this.logicHeight = Math.min(this.widthPixels, this.heightPixels);

        StringBuilder info = new StringBuilder();
        info.append("w(p): ");
        info.append(this.widthPixels);
        info.append(", h(p): ");
        info.append(this.heightPixels);
        info.append(", xdpi: ");
        info.append(metrics.xdpi);
        info.append(", ydpi: ");
        info.append(metrics.ydpi);
        info.append(", density: ");
        info.append(metrics.density);
        info.append(", densityDpi: ");
        info.append(metrics.densityDpi);
        info.append(", diagonal(i): ");
        info.append(String.format("%.2f", this.diagonalInches));
        info.append(", ratio ");
        info.append(String.format("%.2f", ratio));
        Log.i("Talmevik", info.toString());
    }

    /**
     * Only ever sets rokid to true, when the model or manufacturer contains the tested substring;
     * String.contains is case-sensitive.
     */
    public final void detect() {
        String model = Build.MODEL;
        String vendor = Build.MANUFACTURER;

        StringBuilder sb = new StringBuilder();
        sb.append("MANUFACTURER ");
        sb.append(vendor);
        sb.append(", MODEL ");
        sb.append(model);
        Log.i("Talmevik", sb.toString());

        if (model.contains("META_BOX")) {
            this.rokid = true;
        }
        else if (vendor.contains("Rokid")) {
            this.rokid = true;
        }
    }

    public boolean isRokid() {
        return this.rokid;
    }
}
