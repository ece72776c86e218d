// Stand-in for the circle progress view (com.king.view.circleprogressview.CircleProgressView): a
// View drawing a ring and a progress arc (0-100, from 12 o'clock, clockwise) in one colour or a
// sweep of colours.
package com.king.view.circleprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private static final int MAX = 100;

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int[] colors = {Color.WHITE};
    private int progress;

    /**
     * Attributes set in the layout are ignored here, so stroke, colours and maximum keep these
     * defaults; the library reads its own attributes from them.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setStyle(Paint.Style.STROKE);
        track.setColor(0x33FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeCap(Paint.Cap.ROUND);
    }

    /** One colour paints the arc plainly, several paint it as a sweep around the ring. */
    public void setProgressColor(int... colors) {
        this.colors = colors.length == 0 ? new int[] {Color.WHITE} : colors.clone();
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size * 0.06f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = (size - stroke) / 2f;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        track.setStrokeWidth(stroke);
        arc.setStrokeWidth(stroke);
        if (colors.length > 1) {
            SweepGradient sweep = new SweepGradient(cx, cy, colors, null);
            Matrix rotate = new Matrix();
            rotate.setRotate(-90, cx, cy);
            sweep.setLocalMatrix(rotate);
            arc.setShader(sweep);
        } else {
            arc.setShader(null);
            arc.setColor(colors[0]);
        }
        canvas.drawArc(oval, 0, 360, false, track);
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, arc);
    }
}
