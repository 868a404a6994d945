// Replacement for the object storage client's list result (see g.a.f.a.a.c_2).
package g.a.f.a.a.h;

import java.util.ArrayList;
import java.util.List;

public class q {
    private final List<u> summaries = new ArrayList<>();

    /** The object summaries; the same mutable list on every call. */
    public List<u> p() {
        return summaries;
    }
}
