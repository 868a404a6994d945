// Stand-in for the analytics SDK (shrunk name): what identifies the app to analytics.
package g.l.a.t.c;

public interface a_2 {
}
