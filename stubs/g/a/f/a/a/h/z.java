// Replacement for the object storage client's byte range (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class z {
    public final long begin;
    /** Last byte, inclusive; -1 means up to the end of the object. */
    public final long end;

    public z(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }
}
