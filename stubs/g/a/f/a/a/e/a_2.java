// Replacement for the object storage client's completion callback (see g.a.f.a.a.c_2): exactly one
// of the two methods runs once per request, on the client's worker thread.
package g.a.f.a.a.e;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;

public interface a_2<Req, Res> {
    /** Failure: a local error (including a cancel) or a service error; one of them is non-null. */
    void a(Req request, ClientException clientException, ServiceException serviceException);

    /** Success. */
    void b(Req request, Res result);
}
