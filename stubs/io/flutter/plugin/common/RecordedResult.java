// Stand-in for the Flutter embedding: the answer a handler gives to a call played from the Dart
// side, kept so a test or the start example can read it. Only the first answer counts.
package io.flutter.plugin.common;

public class RecordedResult implements MethodChannel.Result {
    public enum Status { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED, NO_HANDLER }

    public volatile Status status = Status.PENDING;
    public volatile Object value;
    public volatile String errorCode;
    public volatile String errorMessage;
    public volatile Object errorDetails;
    /** What the handler threw, if it threw. */
    public volatile Throwable thrown;

    private synchronized boolean first() {
        if (status != Status.PENDING) {
            android.util.Log.w("FlutterStandIn", "second answer ignored, already " + status);
            return false;
        }
        return true;
    }

    @Override
    public synchronized void success(Object result) {
        if (first()) {
            value = result;
            status = Status.SUCCESS;
        }
    }

    @Override
    public synchronized void error(String errorCode, String errorMessage, Object errorDetails) {
        if (first()) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
            status = Status.ERROR;
        }
    }

    @Override
    public synchronized void notImplemented() {
        if (first()) {
            status = Status.NOT_IMPLEMENTED;
        }
    }

    synchronized void noHandler() {
        status = Status.NO_HANDLER;
    }

    @Override
    public String toString() {
        return status == Status.ERROR
                ? "ERROR(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")"
                : status + (status == Status.SUCCESS ? "(" + value + ")" : "");
    }
}
