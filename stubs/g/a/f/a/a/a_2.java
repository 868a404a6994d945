// Replacement for the object storage client's configuration (see c_2): only the retry count.
package g.a.f.a.a;

public class a_2 {
    public int maxErrorRetry = 2;

    /** Sets how many times a failed local read or write is tried again. */
    public void r(int maxErrorRetry) {
        this.maxErrorRetry = maxErrorRetry;
    }
}
