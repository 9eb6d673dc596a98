/*
 * Draws one primary-colored circle whose radius eases from initRadius to desRadius over 200 ms
 * after startEnterAnimation or startExitAnimation. On enter, its center also moves from the start
 * point to the view's center; on exit it stays wherever it was. The setters return the view for
 * chaining and supply the values the next animation uses.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.example.xf.flag.util.ColorUtils;

public class LoginRegisterSwitchView extends View {

    private Paint paint;
    private float initRadius, currentRadius, desRadius, initX, initY, currentX, currentY;
    private long startTime, duration;
    private boolean animating, enter;
    private TranslationDrawable.OnAnimationListener listener;
    private DecelerateInterpolator decelerateInterpolator;

    public LoginRegisterSwitchView(Context context) {
        this(context, null, 0);
    }

    public LoginRegisterSwitchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoginRegisterSwitchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        duration = 200;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(ColorUtils.getColorPrimary());
        decelerateInterpolator = new DecelerateInterpolator();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Linear share of 200 ms; before any start, startTime is 0, so this is 1.
        float fraction = Math.min(1.0f, 1.0f * (System.currentTimeMillis() - startTime) / duration);
        if (listener != null) {
            // Called on every draw, not only while animating, with the raw linear fraction.
            listener.onAnimating(enter, fraction);
        }
        if (animating) {
            currentRadius = initRadius + (desRadius - initRadius) * decelerateInterpolator.getInterpolation(fraction);
            // Stops once the eased radius covers the full change; equal radii stop on the first
            // frame.
            if (Math.abs(currentRadius - initRadius) >= Math.abs(initRadius - desRadius)) {
                currentRadius = desRadius;
                animating = false;
            }
        }
        if (enter) {
            // Uses the linear fraction, so the center glides evenly while the radius decelerates;
            // both finish at fraction 1.
            currentX = initX + (getWidth() / 2 - initX) * fraction;
            currentY = initY + (getHeight() / 2 - initY) * fraction;
        }
        canvas.drawCircle(currentX, currentY, currentRadius, paint);
        if (animating) {
            invalidate();
        }
    }

    public LoginRegisterSwitchView setStartPoint(float x, float y) {
        this.initX = x;
        this.initY = y;
        // Also moves the current center, so an exit without a prior enter draws at this point.
        this.currentX = x;
        this.currentY = y;
        return this;
    }

    public LoginRegisterSwitchView setDesRadius(float radius) {
        this.desRadius = radius;
        return this;
    }

    public LoginRegisterSwitchView setInitRadius(float radius) {
        this.initRadius = radius;
        return this;
    }

    public LoginRegisterSwitchView setListener(TranslationDrawable.OnAnimationListener listener) {
        this.listener = listener;
        return this;
    }

    public void startEnterAnimation() {
        startTime = System.currentTimeMillis();
        animating = true;
        enter = true;
        invalidate();
    }

    public void startExitAnimation() {
        startTime = System.currentTimeMillis();
        animating = true;
        enter = false;
        invalidate();
    }
}
