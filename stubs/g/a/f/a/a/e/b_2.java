// Replacement for the object storage client's progress callback (see g.a.f.a.a.c_2).
package g.a.f.a.a.e;

public interface b_2<Req> {
    /** Bytes done so far (resumed bytes included) of totalSize, the whole file or object. */
    void a(Req request, long currentSize, long totalSize);
}
