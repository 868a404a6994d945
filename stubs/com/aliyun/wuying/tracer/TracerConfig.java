// Stand-in for the maker's device tracer SDK: the configuration the app gives Tracer.setup.
package com.aliyun.wuying.tracer;

public interface TracerConfig {
    KeyConfig getKeyConfig();

    DeviceConfig getDeviceConfig();

    ProductConfig getProductConfig();
}
