// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** One encoded video frame; mmTime is the presentation time in microseconds. */
public class VFrame {
    public long frameId;
    public int sessionId;
    public byte[] frame;
    public int size;
    public long mmTime;

    @Override
    public String toString() {
        return "VFrame{id=" + frameId + ", session=" + sessionId + ", size=" + size + ", pts=" + mmTime + "}";
    }
}
