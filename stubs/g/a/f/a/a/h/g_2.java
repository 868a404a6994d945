// Replacement for the object storage client's delete result (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

public class g_2 {
}
