// Stand-in for the maker's device tracer SDK: the tracer credentials (never logged).
package com.aliyun.wuying.tracer;

public class KeyConfig {
    public final String key;
    public final String secret;

    public KeyConfig(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
