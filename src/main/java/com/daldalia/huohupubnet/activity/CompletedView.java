/*
 * Draws a circular loading indicator with three parts: a filled inner circle, a full track ring
 * around it, and a progress arc over the track that starts at the top and runs clockwise. While
 * progress is above zero it also draws a loading caption in the middle. Sizes and colors come from
 * the TasksCompletedView attributes, each with a default. setProgress can be called from any
 * thread because it only posts a redraw.
 */
package com.daldalia.huohupubnet.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daldalia.huohupubnet.R;

public class CompletedView extends View {

    private float radius; //内圆半径
    private float strokeWidth; //圆环宽度

    private Paint fillPaint;
    private Paint trackPaint; //轨道类元素绘制
    private Paint progressPaint; //进度条元素绘制
    private Paint textPaint; //进度文字

    private int centerX; //圆环中心坐标X
    private int centerY; //圆环中心坐标Y
    private int progress; //进度值：0-100
    private int fillColor; //内圆填充颜色
    private int trackColor; //轨道颜色
    private int progressColor; //进度颜色

    /**
     * Radius of the ring stroke's centre line, radius + strokeWidth/2. With the defaults that is
     * 80 + 10/2 = 85, so the stroke's inner edge at 85 - 5 = 80 sits exactly on the filled
     * circle's edge.
     */
    private float arcRadius;//外圈环形半径

    /**
     * Divisor for the arc's sweep; nothing in this class changes it.
     */
    private int maxProgress = 100;

    private float textHeight;
    private float textWidth;


    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes must be read first, because initPaints copies their colors, stroke width and
        // radius into the paints.
        readAttributes(context, attrs);
        initPaints();
    }

    private void initPaints() {
        //内圆填充
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        //轨道渲染
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        //进度渲染
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        //进度文字渲染
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(progressColor);
        // The text size is a quarter of the inner radius, so the default 80 px gives 20 px text.
        textPaint.setTextSize(radius / 4);
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The full line height from ascent to descent, rounded up; onDraw uses a quarter of it to
        // lower the baseline.
        textHeight = (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Reads through the theme, so attributes can come from the layout XML or from styles.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TasksCompletedView, 0, 0);
        //内圆半径
        radius = typedArray.getDimension(R.styleable.TasksCompletedView_radius, 80);
        //内外圆间隔
        strokeWidth = typedArray.getDimension(R.styleable.TasksCompletedView_ringWidth, 10);
        //填充颜色
        fillColor = typedArray.getColor(R.styleable.TasksCompletedView_circleColor, Color.WHITE);
        //进度条颜色
        progressColor = typedArray.getColor(R.styleable.TasksCompletedView_ringColor, Color.WHITE);
        //圆环颜色
        trackColor = typedArray.getColor(R.styleable.TasksCompletedView_ringBgColor, Color.WHITE);
        //外圆半径
        arcRadius = radius + strokeWidth/2;
        // Returns the TypedArray to the system pool, so no attribute may be read after this point.
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The centre is recomputed on every draw, so a resized view stays centred. A 200 by 200
        // view gives a centre of 100, 100.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        canvas.drawCircle(centerX, centerY, radius, fillPaint);
        //用于定义的圆弧的形状和大小的界限
        RectF oval = new RectF();
        // The bounds are a square of side 2 * arcRadius centred on the view. For a 200 px view
        // with arcRadius 85, left and top are 15 and right and bottom are 185.
        oval.left = (centerX - arcRadius);
        oval.top = centerY - arcRadius;
        oval.right = (arcRadius*2 + (centerX - arcRadius)); //左上角，右下角的XY轴坐标。
        oval.bottom = arcRadius*2 + (centerY - arcRadius);

        //绘制原色圆胚圈
        canvas.drawArc(oval, 0, 360, false, trackPaint);

        // At 0 only the fill and the empty track are drawn, with no arc and no text.
        if (progress > 0) {
            RectF processOval = new RectF();
            processOval.left = (centerX - arcRadius);
            processOval.top = centerY - arcRadius;
            processOval.right = (arcRadius*2 + (centerX - arcRadius));
            processOval.bottom = arcRadius*2 + (centerY - arcRadius);
            // The sweep starts at -90 degrees (the top) and grows clockwise. The float cast keeps
            // 50/100 from becoming 0, so 50 gives 180 degrees.
            canvas.drawArc(processOval, -90, ((float) progress / maxProgress) * 360,  false, progressPaint);
            String txt = "正在加载中...";
            textWidth = textPaint.measureText(txt, 0, txt.length());
            // Centred horizontally by subtracting half the measured width. The baseline sits a
            // quarter of the text height below the centre so the caption looks vertically centred.
            canvas.drawText(txt, centerX - textWidth/2, centerY + textHeight/4, textPaint);
        }

    }

    public void setProgress(int progress) {
        this.progress = progress;
        // postInvalidate lets the background counter threads call this method; the redraw then
        // happens later on the UI thread.
        postInvalidate();
    }

}
