/*
 * Both methods are synchronized on the timer, so a reset cannot interleave with a tick.
 */
package app.util;

import android.os.SystemClock;

import com.aliyun.wuying.sdlog.Log;

/**
 * Counts frames and logs the frame rate about once a second under its name.
 */
public class FrameTimer {
    public final String name;
    public long startTime = 0;
    public int frames = 0;

    public FrameTimer(String name) {
        this.name = name;
    }

    public synchronized void reset() {
        startTime = 0;
        frames = 0;
    }

    public synchronized void tick() {
        long now = SystemClock.uptimeMillis();
        if (startTime == 0) {
            startTime = now;
        }
        frames++;
        long elapsed = now - startTime;
        // Example: 61 ticks over 1016 ms logs 61 * 1000 / 1016, about 60.04, then restarts the
        // window at now.
        if (elapsed >= 1000) {
            Log.i("FrameTimer", name + " fps " + (frames * 1000f / elapsed));
            startTime = now;
            frames = 0;
        }
    }
}
