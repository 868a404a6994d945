/*
 * Process-wide state shared through INSTANCE with VideoStreamHandler. It holds the frames awaiting
 * a perf report, the handler receiving reports and the flag that gates them. All of it is accessed
 * under INSTANCE's monitor.
 */
package app.video.decoder2;

import com.aliyun.wuying.aspsdk.aspengine.EventHandler;
import com.aliyun.wuying.aspsdk.aspengine.VFrame;

import java.util.ArrayDeque;
import java.util.Queue;

public class VideoDecoder {
    public static final VideoDecoder INSTANCE = new VideoDecoder();

    public final Queue<VFrame> frameQueue = new ArrayDeque<>();
    public EventHandler eventHandler;
    public boolean renderEnabled = false;
}
