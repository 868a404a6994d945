// Replacement for the object storage client's list request (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class p_2 {
    public final String bucketName;
    public int maxKeys = 100;

    public p_2(String bucketName) {
        this.bucketName = bucketName;
    }

    /** Most keys returned. */
    public void m(int maxKeys) {
        this.maxKeys = maxKeys;
    }
}
