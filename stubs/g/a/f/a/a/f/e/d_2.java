// Replacement for the object storage client's federation credential provider (see g.a.f.a.a.c_2).
package g.a.f.a.a.f.e;

public abstract class d_2 {
    /** Fetches a temporary token, or null when none can be had. Called on a worker thread. */
    public abstract e_2 a();
}
