package app.util;

import com.aliyun.wuying.sdlog.Log;

/**
 * Log levels under the names the camera code uses.
 */
public class Logger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
