// Stand-in for the cloud stream SDK (no networking); written from how this project calls it.
package com.aliyun.wuying.aspsdk.cpd;

import com.aliyun.wuying.aspsdk.aspengine.CameraParamDji;
import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * A local peripheral offered to the remote device (see StreamView.addPeripheral/addCamera).
 * Connect and remove it through StreamView.connectPeripheral/removePeripheral.
 */
public class Peripheral {

    public enum Kind { CAMERA, STORAGE, INPUT, OTHER }

    public final String name;
    public final Kind kind;
    /** Capture modes, for CAMERA peripherals. */
    public final List<CameraParamDji> cameraParams = new ArrayList<>();
    public volatile PolicyStatus policy;
    public volatile ConnectStatus status = ConnectStatus.DISCONNECTED;
    public volatile boolean switchOn;
    public volatile boolean shared;

    public Peripheral(String name, Kind kind, PolicyStatus policy) {
        this.name = name;
        this.kind = kind;
        this.policy = policy;
    }

    public String getName() { return name; }

    public Kind getKind() { return kind; }

    public ConnectStatus getConnectStatus() { return status; }

    public PolicyStatus getPolicyStatus() { return policy; }

    @Override
    public String toString() {
        return "Peripheral{" + name + ", " + kind + ", " + policy + ", " + status + "}";
    }
}
