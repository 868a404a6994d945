// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

public enum ErrorCode {
    OK(0), ERROR(-1);

    private final int value;

    ErrorCode(int value) { this.value = value; }

    public int getValue() { return value; }
}
