/*
 * Draws one row of a timeline: a vertical line at startX through the full height, a horizontal
 * line from it to the right edge at mid-height, and a time label that ends just left of the
 * vertical line. The setters return the view for chaining. previous switches both lines from the
 * not-yet color to the primary color.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.example.xf.flag.R;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

public class FlagItemLine extends View {

    private String timeText;
    private Paint paint;
    private Rect textRect;
    private float strokeWidth, startX, textSize;
    private boolean previous;
    private int colorNoCome, colorPrimary;

    public FlagItemLine(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        strokeWidth = CommonUtils.dpToPixel(1);
        startX = CommonUtils.dpToPixel(50);
        timeText = "00:00";
        textSize = CommonUtils.spToPixel(12);
        previous = false;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setLinearText(true);
        paint.setTextSize(textSize);
        textRect = new Rect();
        colorPrimary = ColorUtils.getColorPrimary();
        colorNoCome = ContextCompat.getColor(context, R.color.color_no_come);
    }

    public FlagItemLine setTimeText(String timeText) {
        // The extra "0" is measured but never drawn, so the label ends about one digit's width
        // short of startX and leaves a gap before the line.
        this.timeText = timeText + "0";
        paint.setTextSize(textSize);
        paint.getTextBounds(this.timeText, 0, this.timeText.length(), textRect);
        return this;
    }

    public FlagItemLine setTextSize(float textSizeSp) {
        this.textSize = CommonUtils.spToPixel(textSizeSp);
        paint.setTextSize(this.textSize);
        // Re-measures with the new size so the right-aligned label position stays correct.
        paint.getTextBounds(this.timeText, 0, this.timeText.length(), textRect);
        return this;
    }

    public FlagItemLine setStartX(float startXDp) {
        // Only stored here; it takes effect at the next draw.
        this.startX = CommonUtils.dpToPixel(startXDp);
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawLine(canvas);
        drawText(canvas);
    }

    private void drawLine(Canvas canvas) {
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(previous ? colorPrimary : colorNoCome);
        canvas.drawLine(startX, 0, startX, getMeasuredHeight(), paint);
        canvas.drawLine(startX, getMeasuredHeight() / 2, getMeasuredWidth(), getMeasuredHeight() / 2, paint);
    }

    private void drawText(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Draws all but the final character, the padding "0", with the measured box ending at
        // startX and the baseline half the text height below mid-height, which centers the label
        // on the horizontal line.
        canvas.drawText(timeText, 0, timeText.length() - 1, startX - textRect.width(), getMeasuredHeight() / 2 + textRect.height() / 2, paint);
    }

    public FlagItemLine setPrevious(boolean previous) {
        this.previous = previous;
        return this;
    }
}
