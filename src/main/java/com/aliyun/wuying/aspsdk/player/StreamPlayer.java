/*
 * Loads the mediahub native library when the class is initialised, then returns the long produced
 * by the native factory method; a load failure is only printed.
 */
package com.aliyun.wuying.aspsdk.player;

public class StreamPlayer {
    static {
        try {
            System.loadLibrary("mediahub");

        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    public long createNativePlayer()  {
        return nativeNewNativeMediaStreamPlayer();
    }
    public final native long nativeNewNativeMediaStreamPlayer();
}
