// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** Access policy of a peripheral. */
public enum PolicyStatus { ENABLE, DISABLE, READWRITE }
