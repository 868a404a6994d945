// Stand-in for the maker's file logger SDK: each line goes to android.util.Log and, once init()
// has named a folder, is appended to that folder's file for the day (log-yyyyMMdd.txt).
package com.aliyun.wuying.sdlog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class Log {
    private static File folder;

    private Log() {
    }

    public static synchronized void init(String folderPath) {
        folder = new File(folderPath);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            android.util.Log.w("sdlog", "cannot create log folder " + folderPath);
        }
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
        write("W", tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (folder == null) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        try (FileWriter out = new FileWriter(new File(folder, "log-" + day + ".txt"), true)) {
            out.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            android.util.Log.w("sdlog", "cannot write log file: " + e);
        }
    }
}
