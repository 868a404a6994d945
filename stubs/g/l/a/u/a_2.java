// Stand-in for the analytics SDK (shrunk name): an optional extra the app answers with null.
package g.l.a.u;

public interface a_2 {
}
