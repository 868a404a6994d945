// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** One capture mode a local camera offers; pixelFormat is a PixelFormatDji value. */
public class CameraParamDji {
    public int width;
    public int height;
    public int pixelFormat;
    public int reserved;

    @Override
    public String toString() {
        return "CameraParamDji{" + width + "x" + height + ", fmt=" + pixelFormat + "}";
    }
}
