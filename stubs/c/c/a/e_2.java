// Stand-in for the guide overlay's guide (as named in the library's obfuscated style,
// `c.c.a.e_2`): a dimmed layer over the activity's content with each component's view placed
// beside the target by its anchor, fit position and offsets. A tap anywhere dismisses it and
// calls the builder's dismiss callback, so the next guide can show.
package c.c.a;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public class e_2 {
    private static final int LEFT = 1;
    private static final int TOP = 2;
    private static final int RIGHT = 3;
    private static final int OVER = 5;
    private static final int FIT_START = 16;
    private static final int FIT_END = 48;

    private final View target;
    private final List<c_2> components;
    private final d_2.a_2 onDismissed;
    private FrameLayout overlay;

    e_2(View target, List<c_2> components, d_2.a_2 onDismissed) {
        this.target = target;
        this.components = components;
        this.onDismissed = onDismissed;
    }

    /** Shows the guide over the activity's content. */
    public void a(Activity activity) {
        if (overlay != null) {
            return;
        }
        float dp = activity.getResources().getDisplayMetrics().density;
        overlay = new FrameLayout(activity) {
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                int[] self = new int[2];
                int[] at = new int[2];
                getLocationInWindow(self);
                target.getLocationInWindow(at);
                int left = at[0] - self[0];
                int top = at[1] - self[1];
                for (int i = 0; i < getChildCount(); i++) {
                    place(getChildAt(i), components.get(i), left, top,
                            left + target.getWidth(), top + target.getHeight(), dp);
                }
            }
        };
        // The whole layer is dimmed, target included; the library's mask leaves the target's area
        // uncovered as a highlight.
        overlay.setBackgroundColor(0xB3000000);
        overlay.setOnClickListener(v -> a());
        for (c_2 component : components) {
            View view = component.a(activity.getLayoutInflater());
            view.setOnClickListener(v -> a());
            overlay.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the guide and calls the dismiss callback; does nothing when not shown. */
    public void a() {
        if (overlay == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        overlay = null;
        if (onDismissed != null) {
            onDismissed.a();
        }
    }

    private static void place(View view, c_2 component, int l, int t, int r, int b, float dp) {
        int w = view.getMeasuredWidth();
        int h = view.getMeasuredHeight();
        int x = fit(component.d(), l, r, w);
        int y = fit(component.d(), t, b, h);
        switch (component.a()) {
            case LEFT:
                x = l - w;
                break;
            case TOP:
                y = t - h;
                break;
            case RIGHT:
                x = r;
                break;
            case OVER:
                x = (l + r - w) / 2;
                y = (t + b - h) / 2;
                break;
            default: // 4: below
                y = b;
                break;
        }
        x += Math.round(component.b() * dp);
        y += Math.round(component.c() * dp);
        view.layout(x, y, x + w, y + h);
    }

    private static int fit(int fit, int start, int end, int size) {
        return fit == FIT_START ? start : fit == FIT_END ? end - size : (start + end - size) / 2;
    }
}
