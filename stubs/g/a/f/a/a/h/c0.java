// Replacement for the object storage client's resumable upload request (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

import android.net.Uri;

import g.a.f.a.a.e.b_2;

public class c0 {
    public final String bucketName;
    public final String objectKey;
    public final Uri uploadUri;
    /** Folder for the part file that lets a restarted upload resume. */
    public final String recordDirectory;
    public boolean deleteUploadOnCancelling = true;
    public b_2<c0> progressCallback;

    public c0(String bucketName, String objectKey, Uri uploadUri, String recordDirectory) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.uploadUri = uploadUri;
        this.recordDirectory = recordDirectory;
    }

    /** Whether a cancel throws away the bytes sent so far; false keeps them for a resume. */
    public void v(boolean deleteUploadOnCancelling) {
        this.deleteUploadOnCancelling = deleteUploadOnCancelling;
    }

    /** Progress callback. */
    public void q(b_2<c0> progressCallback) {
        this.progressCallback = progressCallback;
    }
}
