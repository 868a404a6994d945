// Stand-in for FlutterBoost: engine setup options (only the debug-logging flag is used).
package com.idlefish.flutterboost;

public class FlutterBoostSetupOptions {
    public final boolean debugLoggingEnabled;

    private FlutterBoostSetupOptions(boolean debugLoggingEnabled) {
        this.debugLoggingEnabled = debugLoggingEnabled;
    }

    public static class Builder {
        private boolean debugLoggingEnabled;

        public Builder isDebugLoggingEnabled(boolean enabled) {
            debugLoggingEnabled = enabled;
            return this;
        }

        public FlutterBoostSetupOptions build() {
            return new FlutterBoostSetupOptions(debugLoggingEnabled);
        }
    }
}
