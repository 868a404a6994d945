package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;

/** A device that is only connected or removed. */
public class SimpleDevice extends Device {

    public SimpleDevice(StreamView streamView, Peripheral peripheral) {
        super(streamView, peripheral);
    }
}
