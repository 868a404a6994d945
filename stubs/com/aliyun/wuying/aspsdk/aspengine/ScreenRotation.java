// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

public enum ScreenRotation { ROTATION_0, ROTATION_90, ROTATION_180, ROTATION_270 }
