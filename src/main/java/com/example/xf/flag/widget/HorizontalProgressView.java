/*
 * Draws a horizontal progress bar: a primary-colored line from the left padding up to the current
 * fraction, an optional percent label just after it, and the remainder in rightColor up to the
 * right padding. Text size, bar thickness, remainder color and label visibility come from layout
 * attributes. setFraction animates from the shown value to a new target over 1000 ms. onDraw works
 * out the value from elapsed time and invalidates until it arrives.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.example.xf.flag.R;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

public class HorizontalProgressView extends View {

    private Paint progressPaint, textPaint;
    private Rect textRect;
    private float textSize, initFraction, currentFraction, destFraction, progressHeight, defaultTextPadding;
    private int leftColor, rightColor;
    private boolean showText, animating;
    private long startTime, duration;
    private AccelerateDecelerateInterpolator interpolator;

    public HorizontalProgressView(Context context) {
        this(context, null, 0);
    }

    public HorizontalProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        leftColor = ColorUtils.getColorPrimary();
        rightColor = 0x55000000;
        initFraction = 0.0f;
        currentFraction = 0.0f;
        destFraction = 0.0f;
        defaultTextPadding = CommonUtils.dpToPixel(2);
        duration = 1000;
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        progressPaint.setStyle(Paint.Style.STROKE);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        textPaint.setLinearText(true);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HorizontalProgressView);
        // Defaults are 15 dp text and a 5 dp bar when the attributes are absent.
        textSize = typedArray.getDimension(R.styleable.HorizontalProgressView_progressTextSize, CommonUtils.dpToPixel(15));
        progressHeight = typedArray.getDimension(R.styleable.HorizontalProgressView_progressHeight, CommonUtils.dpToPixel(5));
        progressPaint.setStrokeWidth(progressHeight);
        rightColor = typedArray.getColor(R.styleable.HorizontalProgressView_progressRightLineColor, ContextCompat.getColor(context, R.color.color_light_gray));
        showText = typedArray.getBoolean(R.styleable.HorizontalProgressView_progressShowText, true);
        typedArray.recycle();
        textRect = new Rect();
        textPaint.setTextSize(textSize);
        interpolator = new AccelerateDecelerateInterpolator();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getMeasuredSize(widthMeasureSpec, false);
        int height = getMeasuredSize(heightMeasureSpec, true);
        setMeasuredDimension(width, height);
    }

    /**
     * Width always takes the spec size; height keeps an exact spec but otherwise wraps the
     * content.
     */
    private int getMeasuredSize(int measureSpec, boolean isHeight) {
        int specSize = MeasureSpec.getSize(measureSpec);
        int autalSize = specSize;
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                break;
            case MeasureSpec.AT_MOST:
                if (!isHeight) {
                    break;
                }
                textPaint.getTextBounds("高", 0, 1, textRect);
                // Wrapped height is the larger of the bar thickness and twice a glyph's height
                // plus vertical padding, capped by the spec: glyph 30, no padding and bar 15 give
                // 60.
                autalSize = (int) Math.min(specSize, Math.max(progressHeight, (showText ? (textRect.height() * 2) : 0) + getPaddingTop() + getPaddingBottom()));
                break;
            case MeasureSpec.UNSPECIFIED:
                if (!isHeight) {
                    break;
                }
                textPaint.getTextBounds("高", 0, 1, textRect);
                autalSize = (int) Math.max(progressHeight, (showText ? (textRect.height() * 2) : 0) + getPaddingTop() + getPaddingBottom());
                break;
            default:
                break;
        }
        return autalSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            // Moves between the start and target fractions by the eased share of elapsed time,
            // clamped to 1.
            currentFraction = initFraction + (destFraction - initFraction) * interpolator.getInterpolation(Math.min(1.0f, (1.0f * (System.currentTimeMillis() - startTime) / duration)));
            // Ends once the full distance is covered; when the target equals the start this holds
            // on the first frame.
            if (Math.abs(currentFraction - initFraction) >= Math.abs(destFraction - initFraction)) {
                currentFraction = destFraction;
                animating = false;
            }
        }
        String progressText = (int) (currentFraction * 100) + "%";
        textPaint.getTextBounds(progressText, 0, progressText.length(), textRect);
        // With the label shown, its width and padding are taken out of the travel span so it never
        // overflows: width 1000, no padding, label 60, padding 6 and fraction 0.5 give (1000 - 60
        // - 12) * 0.5 = 464.
        float startX = showText ? (getWidth() - textRect.width() - 2 * defaultTextPadding - getPaddingLeft() - getPaddingRight()) * currentFraction + getPaddingLeft() :
                (getWidth() - getPaddingLeft() - getPaddingRight()) * currentFraction + getPaddingLeft();
        // The remainder begins after the label box, 464 + 72 = 536 in that example; without a
        // label the two lines meet.
        float endX = showText ? startX + textRect.width() + 2 * defaultTextPadding : startX;
        progressPaint.setColor(leftColor);
        canvas.drawLine(getPaddingLeft(), getHeight() / 2, startX, getHeight() / 2, progressPaint);
        textPaint.setColor(rightColor);
        if (showText) {
            // A baseline at (height + text height) / 2 centers the digits vertically.
            canvas.drawText(progressText, startX + defaultTextPadding, (getHeight() + textRect.height()) / 2, textPaint);
        }
        progressPaint.setColor(rightColor);
        canvas.drawLine(endX, getHeight() / 2, getWidth() - getPaddingRight(), getHeight() / 2, progressPaint);
        if (animating) {
            invalidate();
        }
    }

    public void setRightColor(int color) {
        this.rightColor = color;
        invalidate();
    }

    public boolean isAnimating() {
        return animating;
    }

    public void setFraction(float fraction) {
        // Starts from the value currently shown, so a new target set mid-animation continues
        // without a jump.
        this.initFraction = this.currentFraction;
        this.destFraction = fraction;
        this.startTime = System.currentTimeMillis();
        this.animating = true;
        invalidate();
    }
}
