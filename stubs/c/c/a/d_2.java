// Stand-in for the guide overlay's builder (as named in the library's obfuscated style,
// `c.c.a.d_2`): a target view, the components shown beside it, a callback when dismissed.
package c.c.a;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    /** Called once when the guide is dismissed. */
    public interface a_2 {
        void a();
    }

    private View target;
    private final List<c_2> components = new ArrayList<>();
    private a_2 onDismissed;

    /** The view the guide points at. */
    public d_2 a(View target) {
        this.target = target;
        return this;
    }

    /** Adds a component shown beside the target. */
    public d_2 a(c_2 component) {
        components.add(component);
        return this;
    }

    public d_2 a(a_2 onDismissed) {
        this.onDismissed = onDismissed;
        return this;
    }

    /** Builds the guide; show it with e_2.a(activity). */
    public e_2 a() {
        if (target == null) {
            throw new IllegalStateException("no target view");
        }
        return new e_2(target, new ArrayList<>(components), onDismissed);
    }
}
