// Stand-in for the analytics SDK (shrunk name): the app key holder MyApplication builds.
package g.l.a.t.c;

public class d_2 implements a_2 {
    private final String appKey;

    public d_2(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String toString() {
        return appKey;
    }
}
