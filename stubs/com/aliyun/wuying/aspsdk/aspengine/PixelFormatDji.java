// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** Camera pixel formats. */
public enum PixelFormatDji {
    CAM_PIX_FMT_UNKNOW(0), CAM_PIX_FMT_YUV420P(1), CAM_PIX_FMT_MJPEG(2);

    private final int value;

    PixelFormatDji(int value) { this.value = value; }

    public int getValue() { return value; }
}
