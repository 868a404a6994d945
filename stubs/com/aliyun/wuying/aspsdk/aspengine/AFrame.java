// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** One audio frame; PCM frames are 16-bit stereo at the given frequency (Hz). */
public class AFrame {
    public AudioMode mode;
    public int frequency;
    public byte[] frame;
    public int size;

    @Override
    public String toString() {
        return "AFrame{" + mode + ", " + frequency + "Hz, size=" + size + "}";
    }
}
