package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.PolicyStatus;
import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.aspsdk.cpd.ConnectStatus;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;

/**
 * A peripheral of the session as the devices panel lists it. Connecting and removing go through
 * the stream, which keeps the peripheral's state.
 */
public abstract class Device {
    public final StreamView streamView;
    public final Peripheral peripheral;

    public Device(StreamView streamView, Peripheral peripheral) {
        this.streamView = streamView;
        this.peripheral = peripheral;
    }

    /**
     * Cameras can be switched, storage can be shared, input devices are simple and the rest are
     * other devices.
     */
    public static Device of(StreamView streamView, Peripheral peripheral) {
        switch (peripheral.getKind()) {
            case CAMERA:
                return new SwitchableDevice(streamView, peripheral);
            case STORAGE:
                return new ShareableDevice(streamView, peripheral);
            case INPUT:
                return new SimpleDevice(streamView, peripheral);
            default:
                return new OtherDevice(streamView, peripheral);
        }
    }

    public String getName() {
        return peripheral.getName();
    }

    public ConnectStatus getConnectStatus() {
        return peripheral.getConnectStatus();
    }

    public PolicyStatus getPolicyStatus() {
        return peripheral.getPolicyStatus();
    }

    public void remove() {
        streamView.removePeripheral(peripheral);
    }

    public void connect() {
        streamView.connectPeripheral(peripheral);
    }
}
