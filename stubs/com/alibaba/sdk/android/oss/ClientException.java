// Replacement for the object storage client's local error (see g.a.f.a.a.c_2, which keeps each
// bucket as a folder on this machine): no credentials, a file that cannot be read, a cancel.
package com.alibaba.sdk.android.oss;

public class ClientException extends Exception {
    public ClientException(String message) {
        super(message);
    }

    public ClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
