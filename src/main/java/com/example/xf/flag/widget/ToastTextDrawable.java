/*
 * Draws a filled circle in the primary color near the top-right of its bounds, sized from the
 * smaller side of the host view. Geometry is computed lazily on the first draw after the host has
 * a size. startAnimation slides the circle in along a 45° diagonal from up and to the right, with
 * an overshoot, over 1000 ms. Each frame calls invalidateSelf from draw until the time runs out.
 */
package com.example.xf.flag.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.example.xf.flag.util.ColorUtils;

public class ToastTextDrawable extends Drawable{
    private Paint bgPaint;

    /**
     * Host view whose smaller side sets the circle's radius and position.
     */
    private View desTextView;
    private float radius;
    private float centerX,centerY;

    private boolean animating;
    private float currentX;
    private float currentY;
    private float animationDis;
    private long duration = 1000;
    private long startTime;
    /**
     * Set once the clock for the current animation has started; startAnimation clears it so timing
     * restarts on the next usable draw.
     */
    private boolean initStartTime;

    private OvershootInterpolator overshootInterpolator;


    public ToastTextDrawable(View textView){
        desTextView = textView;
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        bgPaint.setColor(ColorUtils.getColorPrimary());
        overshootInterpolator = new OvershootInterpolator();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Retried on each draw while the host has no size. Example: host 90x60 and bounds width 90
        // give side 60, radius 40, center (70, 20) and travel 2*20 + 40 = 80.
        if (centerX <= 0 || centerY <= 0) {
            float side = Math.min(desTextView.getWidth(), desTextView.getHeight());
            radius = side*2/3;
            centerX = getBounds().width() - side + radius;
            centerY = side - radius;
            animationDis = 2 * centerY + radius;
        }

        if (centerX > 0 && centerY > 0 && !initStartTime){
            startTime = System.currentTimeMillis();
            initStartTime = true;
        }

        // Until the clock has started (the view has no size yet) the animation waits, asking for
        // another draw below.
        if (animating && initStartTime){
            // Elapsed share of the duration, capped at 1.
            float progress = 1.0F * (System.currentTimeMillis() - startTime)/duration > 1F ? 1F : 1F* (System.currentTimeMillis() - startTime)/duration;
            if (progress >= 1f){
                progress = 1F;
                animating = false;
            }

            // sin(45°) ≈ 0.707 splits the travel equally over both axes, so the circle moves along
            // a diagonal.
            float dis = (float) (Math.sin(Math.PI/4f));
            // At progress 0 the circle starts 80 * 0.707 ≈ 57px right of and above its center. The
            // overshoot carries it past the center before it settles exactly on it at 1.
            currentX = centerX + animationDis * (1f - overshootInterpolator.getInterpolation(progress)) * dis;
            currentY = centerY - animationDis * (1f - overshootInterpolator.getInterpolation(progress)) * dis;
        }

        // Positions stay 0 until an animation has run a frame, so nothing is drawn before
        // startAnimation.
        if (currentX > 0 && currentY > 0) {
            canvas.drawCircle(currentX,currentY,radius,bgPaint);
        }

        if (animating){
            // Asks for the next frame while the animation runs.
            invalidateSelf();
        }
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int i) {
        bgPaint.setAlpha(i);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Only a circle is painted, so the rest of the bounds show through.
        return PixelFormat.TRANSLUCENT;
    }

    public void startAnimation(){
        animating = true;
        initStartTime = false;
        invalidateSelf();
    }
}
