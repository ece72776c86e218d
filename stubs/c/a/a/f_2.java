// Stand-in for the dialog library's dialog (MaterialDialog, as the app calls it `c.a.a.f_2`, with
// its builder `f_2.d_2` and button callback `f_2.m_2`): an android.app.Dialog showing a title, the
// custom view (inflated at build time, so findViewById works before show) and one button that
// calls the callback and dismisses the dialog.
package c.a.a;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class f_2 extends Dialog {

    /** Button callback: the dialog and the button (DialogInterface.BUTTON_POSITIVE). */
    public interface m_2 {
        void a(f_2 dialog, int which);
    }

    /**
     * Builder: b(CharSequence) title; a(int layoutRes, boolean wrapInScrollView) custom view;
     * a(int) background colour; d(int) title colour resource; a(CharSequence) button text;
     * b(int) button text colour; c() an option every caller sets with no visible effect;
     * a(m_2) button callback; a() builds the dialog.
     */
    public static class d_2 {
        private final Context context;
        private CharSequence title;
        private CharSequence buttonText;
        private int layoutRes;
        private boolean wrapInScrollView;
        private Integer backgroundColor;
        private Integer buttonColor;
        private int titleColorRes;
        private m_2 callback;

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 b(CharSequence title) {
            this.title = title;
            return this;
        }

        public d_2 a(int layoutRes, boolean wrapInScrollView) {
            this.layoutRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public d_2 a(int color) {
            this.backgroundColor = color;
            return this;
        }

        public d_2 d(int colorRes) {
            this.titleColorRes = colorRes;
            return this;
        }

        public d_2 a(CharSequence text) {
            this.buttonText = text;
            return this;
        }

        public d_2 b(int color) {
            this.buttonColor = color;
            return this;
        }

        public d_2 c() {
            return this;
        }

        public d_2 a(m_2 callback) {
            this.callback = callback;
            return this;
        }

        public f_2 a() {
            return new f_2(this);
        }
    }

    private f_2(d_2 builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = builder.context;
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad / 2);
        if (builder.backgroundColor != null) {
            root.setBackgroundColor(builder.backgroundColor);
        }
        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setPadding(0, 0, 0, pad / 2);
            if (builder.titleColorRes != 0) {
                title.setTextColor(context.getColor(builder.titleColorRes));
            }
            root.addView(title);
        }
        if (builder.layoutRes != 0) {
            ViewGroup holder = builder.wrapInScrollView
                    ? new ScrollView(context) : new LinearLayout(context);
            holder.addView(LayoutInflater.from(context).inflate(builder.layoutRes, holder, false));
            root.addView(holder, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        if (builder.buttonText != null) {
            Button button = new Button(context);
            button.setText(builder.buttonText);
            button.setBackground(null);
            if (builder.buttonColor != null) {
                button.setTextColor(builder.buttonColor);
            }
            button.setOnClickListener(v -> {
                if (builder.callback != null) {
                    builder.callback.a(this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            });
            root.addView(button);
        }
        setContentView(root);
    }
}
