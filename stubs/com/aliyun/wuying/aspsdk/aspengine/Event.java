// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.aspengine;

public class Event {
    public EventType type;
    public VDecodePerfInfo decodePerfInfo;
    public VRenderPerfInfo renderPerfInfo;
}
