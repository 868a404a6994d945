// Replacement for the object storage client's resumable download request (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

import java.util.Map;

import g.a.f.a.a.e.b_2;

public class a0 {
    public final String bucketName;
    public final String objectKey;
    public final String downloadToFilePath;
    public boolean enableCheckPoint;
    public z range;
    public Map<String, String> requestHeader;
    public String checkPointFilePath;
    public b_2<a0> progressListener;

    public a0(String bucketName, String objectKey, String downloadToFilePath) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.downloadToFilePath = downloadToFilePath;
    }

    /** Keep the partial file on a cancel and resume from it. */
    public void o(boolean enableCheckPoint) {
        this.enableCheckPoint = enableCheckPoint;
    }

    public void q(z range) {
        this.range = range;
    }

    /** Request headers (kept; there is no network request to send them with). */
    public void r(Map<String, String> requestHeader) {
        this.requestHeader = requestHeader;
    }

    public void n(String checkPointFilePath) {
        this.checkPointFilePath = checkPointFilePath;
    }

    public void p(b_2<a0> progressListener) {
        this.progressListener = progressListener;
    }
}
