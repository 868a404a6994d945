package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;

/** A device that may be shared with the cloud phone. */
public class ShareableDevice extends Device {

    public ShareableDevice(StreamView streamView, Peripheral peripheral) {
        super(streamView, peripheral);
    }

    public boolean isShared() {
        return peripheral.shared;
    }
}
