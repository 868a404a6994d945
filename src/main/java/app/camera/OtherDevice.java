package app.camera;

import com.aliyun.wuying.aspsdk.aspengine.ui.StreamView;
import com.aliyun.wuying.aspsdk.cpd.Peripheral;

/** A device of any other kind, connected or removed only. */
public class OtherDevice extends Device {

    public OtherDevice(StreamView streamView, Peripheral peripheral) {
        super(streamView, peripheral);
    }
}
