// Stand-in for the analytics SDK (shrunk names): the settings callbacks the app hands to
// UTAnalytics.h. a() channel id, b() app version, c() unused extra, d() app-key holder, then flags.
package g.l.a;

public interface a_2 {
    String a();

    String b();

    g.l.a.u.a_2 c();

    g.l.a.t.c.a_2 d();

    boolean e();

    boolean f();

    boolean g();
}
