// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.cpd;

/** Connection state of a peripheral. */
public enum ConnectStatus {
    DISCONNECTED(0), CONNECTING(1), CONNECTED(2);

    private final int value;

    ConnectStatus(int value) { this.value = value; }

    public int getValue() { return value; }
}
