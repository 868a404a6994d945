// Stand-in for FlutterBoost: a route request (page name, arguments, unique id, request code).
package com.idlefish.flutterboost;

import java.util.HashMap;
import java.util.Map;

public class FlutterBoostRouteOptions {
    private final String pageName;
    private final Map<String, Object> arguments;
    private final String uniqueId;
    private final int requestCode;

    private FlutterBoostRouteOptions(Builder b) {
        pageName = b.pageName;
        arguments = b.arguments != null ? b.arguments : new HashMap<>();
        uniqueId = b.uniqueId;
        requestCode = b.requestCode;
    }

    public String pageName() {
        return pageName;
    }

    public Map<String, Object> arguments() {
        return arguments;
    }

    public String uniqueId() {
        return uniqueId;
    }

    public int requestCode() {
        return requestCode;
    }

    @Override
    public String toString() {
        return "RouteOptions{page=" + pageName + ", arguments=" + arguments + ", uniqueId="
                + uniqueId + ", requestCode=" + requestCode + "}";
    }

    public static class Builder {
        private String pageName;
        private Map<String, Object> arguments;
        private String uniqueId;
        private int requestCode;

        public Builder pageName(String pageName) {
            this.pageName = pageName;
            return this;
        }

        public Builder arguments(Map<String, Object> arguments) {
            this.arguments = arguments;
            return this;
        }

        public Builder uniqueId(String uniqueId) {
            this.uniqueId = uniqueId;
            return this;
        }

        public Builder requestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public FlutterBoostRouteOptions build() {
            return new FlutterBoostRouteOptions(this);
        }
    }
}
