// Replacement for the object storage client's asynchronous task (see g.a.f.a.a.c_2).
package g.a.f.a.a.g;

import java.util.concurrent.CountDownLatch;

public class g_2<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private volatile boolean canceled;
    private volatile T result;

    /** Cancel: the transfer stops at its next chunk and fails with a ClientException. */
    public void a() {
        canceled = true;
    }

    /** True once a() was called. */
    public boolean b() {
        return canceled;
    }

    /**
     * Waits until the completion callback has run and returns the result (null after a failure).
     * An interrupt ends the wait early (the flag is kept) and returns null.
     */
    public T c() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return result;
    }

    /** Called by the client once the callback has run. */
    public void finish(T result) {
        this.result = result;
        done.countDown();
    }
}
