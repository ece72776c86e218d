// Stand-in for the guide overlay's component (as the app's model/*Guide.java implement it,
// `c.c.a.c_2`): where its view sits beside the target and the view itself.
package c.c.a;

import android.view.LayoutInflater;
import android.view.View;

public interface c_2 {
    /** Anchor: the target's side the view sits on (1 left, 2 above, 3 right, 4 below, 5 over). */
    int a();

    /** X offset, in dp. */
    int b();

    /** Y offset, in dp. */
    int c();

    /** Fit position along that side (16 start, 32 centre, 48 end). */
    int d();

    View a(LayoutInflater inflater);
}
