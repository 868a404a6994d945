// Stand-in for the maker's device tracer SDK: five product fields (platform, environment,
// product, version, build), kept for logging.
package com.aliyun.wuying.tracer;

public class ProductConfig {
    public final String platform;
    public final String environment;
    public final String product;
    public final String version;
    public final String build;

    public ProductConfig(String platform, String environment, String product, String version, String build) {
        this.platform = platform;
        this.environment = environment;
        this.product = product;
        this.version = version;
        this.build = build;
    }

    @Override
    public String toString() {
        return platform + "/" + environment + "/" + product + " " + version + " (" + build + ")";
    }
}
