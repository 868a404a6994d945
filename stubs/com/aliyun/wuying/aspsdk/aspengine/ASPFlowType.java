// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

/** The flow a picture setting applies to. */
public enum ASPFlowType { FLOW_TYPE_VIDEO }
