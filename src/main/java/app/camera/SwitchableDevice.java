package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;

/** A device that can be switched on and off while it stays connected. */
public class SwitchableDevice extends Device {

    public SwitchableDevice(StreamView streamView, Peripheral peripheral) {
        super(streamView, peripheral);
    }

    public boolean isSwitchOn() {
        return peripheral.switchOn;
    }

    public void setSwitchOn(boolean on) {
        peripheral.switchOn = on;
    }
}
