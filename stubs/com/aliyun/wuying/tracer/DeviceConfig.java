// Stand-in for the maker's device tracer SDK: the context and user id traces are tied to.
package com.aliyun.wuying.tracer;

import android.content.Context;

public class DeviceConfig {
    public final Context context;
    public final String userId;

    public DeviceConfig(Context context, String userId) {
        this.context = context;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "user=" + userId;
    }
}
