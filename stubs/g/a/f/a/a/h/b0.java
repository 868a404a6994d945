// Replacement for the object storage client's resumable download result (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class b0 {
    private final String requestId;

    public b0(String requestId) {
        this.requestId = requestId;
    }

    /** Request id. */
    public String b() {
        return requestId;
    }
}
