// Replacement for the object storage client's resumable upload result (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class d0 {
    private final String requestId;

    public d0(String requestId) {
        this.requestId = requestId;
    }

    /** Request id. */
    public String b() {
        return requestId;
    }
}
