// Replacement for the object storage client's delete request (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class f_2 {
    public final String bucketName;
    public final String objectKey;

    public f_2(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }
}
