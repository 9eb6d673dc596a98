/*
 * Draws a ring gauge: a light full circle, an arc in the primary color running clockwise from the
 * bottom, a filled dot at the arc's tip, and the whole percent with a small "%" in the middle.
 * onSizeChanged sets the ring radius and fits the digit size to it. While animating, onDraw works
 * out the shown percent from elapsed time and invalidates until the time runs out. startAnimation
 * restarts that clock, sweeping from zero up to the target given by setFraction.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

public class CircleProgressView extends View {

    private Paint paint;
    private Rect percentTextRect, percentLabelRect;
    private int inColor, outColor;
    private float percentTextSize = CommonUtils.spToPixel(70);
    private float progressWidth = CommonUtils.dpToPixel(3f);
    private float smallCircleRadius = CommonUtils.dpToPixel(7);
    private float bigCircleRadius;
    /**
     * animating starts true and the clock is set here, so the first frames already sweep toward
     * desPercent over the default 2000 ms.
     */
    private long startTime = System.currentTimeMillis(), duration = 2000;
    private float currentPercent, desPercent;
    private boolean animating = true;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    public CircleProgressView(Context context) {
        this(context, null, 0);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setLinearText(true);
        paint.setTextSize(percentTextSize);
        paint.setStrokeWidth(progressWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        percentTextRect = new Rect();
        percentLabelRect = new Rect();
        inColor = 0xffeeeeee;
        outColor = ColorUtils.getColorPrimary();
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius leaves room for the dot and half the stroke on each side: a 300-px short side
        // with a 21-px dot radius and a 9-px stroke gives (300 - 42 - 9) / 2 = 124.5.
        bigCircleRadius = (Math.min(getWidth(), getHeight()) - smallCircleRadius * 2 - progressWidth) / 2;
        paint.getTextBounds("100", 0, "100".length(), percentTextRect);
        // Shrinks the text one pixel at a time until "100", the widest value shown, fits within a
        // third of the diameter; nothing raises the size again later, even when the view grows.
        while (percentTextRect.width() > bigCircleRadius * 2 / 3) {
            percentTextSize--;
            paint.setTextSize(percentTextSize);
            paint.getTextBounds("100", 0, "100".length(), percentTextRect);
        }

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(getWidth() / 2, getHeight() / 2);
        if (animating) {
            // Elapsed time over duration, clamped to 1: 1000 ms into a 2000 ms run gives 0.5,
            // which the accelerate-decelerate curve also maps to 0.5, so half the target is shown.
            float fraction = 1.0f * (System.currentTimeMillis() - startTime) / duration;
            fraction = Math.min(1.0f, fraction);
            if (fraction >= 1.0f) {
                currentPercent = desPercent;
                animating = false;
            } else {
                currentPercent = desPercent * accelerateDecelerateInterpolator.getInterpolation(fraction);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(inColor);
        canvas.drawCircle(0, 0, bigCircleRadius, paint);
        paint.setColor(outColor);
        canvas.drawArc(-bigCircleRadius, -bigCircleRadius, bigCircleRadius, bigCircleRadius, 90, currentPercent * 360, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // Uses the same angle as the arc's end so the dot sits on its tip: 0.25 gives 180 degrees,
        // cos -1 and sin 0, placing the dot at (-radius, 0) on the y-down canvas.
        float radians = (float) ((90 + 360 * currentPercent) * Math.PI / 180);
        canvas.drawCircle((float) (bigCircleRadius * Math.cos(radians)), (float) (bigCircleRadius * Math.sin(radians)), smallCircleRadius, paint);
        // Truncates, so 0.999 shows 99 and only a full 1 shows 100.
        String text = "" + (int) (currentPercent * 100);
        paint.setTextSize(percentTextSize);
        paint.getTextBounds(text, 0, text.length(), percentTextRect);
        canvas.drawText(text, -percentTextRect.width() / 2, percentTextRect.height() / 2, paint);
        paint.setTextSize(percentTextSize / 3);
        paint.getTextBounds("%", 0, "%".length(), percentLabelRect);
        // The sign, at a third of the digit size, starts a third of its own width past the digits'
        // right edge and shares their baseline.
        canvas.drawText("%", percentTextRect.width() / 2 + percentLabelRect.width() / 3, percentTextRect.height() / 2, paint);
        canvas.translate(-getWidth() / 2, -getHeight() / 2);
        if (animating) {
            invalidate();
        }
    }

    /**
     * Shows the target at once; calling startAnimation afterwards sweeps up to it from zero
     * instead.
     */
    public void setFraction(float fraction) {
        this.desPercent = fraction;
        this.currentPercent = fraction;
    }

    public void startAnimation(long duration) {
        this.duration = duration;
        this.startTime = System.currentTimeMillis();
        this.animating = true;
        invalidate();
    }
}
