// Replacement for the object storage client's object summary (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class u {
    private final String key;
    private final long size;

    public u(String key, long size) {
        this.key = key;
        this.size = size;
    }

    /** Key. */
    public String a() {
        return key;
    }

    /** Size in bytes. */
    public long b() {
        return size;
    }
}
