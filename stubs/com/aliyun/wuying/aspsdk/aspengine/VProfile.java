// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** Video track profile. */
public class VProfile {
    public VCodecType codecType;
    public int width;
    public int height;

    public VProfile() {}

    public VProfile(VCodecType codecType, int width, int height) {
        this.codecType = codecType;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return "VProfile{" + codecType + " " + width + "x" + height + "}";
    }
}
