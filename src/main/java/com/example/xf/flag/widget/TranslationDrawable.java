/*
 * Draws one rounded rectangle that grows from a start rectangle into the whole drawable bounds.
 * Its center moves with an overshoot and its size grows with accelerate-decelerate easing.
 * startEnterAnimation only arms the transition; the next draw builds and starts the animator once
 * bounds are known. startExitAnimation plays that same animator backwards. The listener hears the
 * direction and fraction of each frame.
 */
package com.example.xf.flag.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.example.xf.flag.util.CommonUtils;

public class TranslationDrawable extends Drawable {
    //列表框背景
    private Paint paint;

    //转场动画监听
    private OnAnimationListener listener;
    /**
     * init* give the start rectangle's top-left and size; current* give the drawn rectangle's
     * center, size and corner radius for this frame. The current size is 0 until the animator
     * runs.
     */
    private float initX,initY,initWidth,initHeight,initRadius;
    private float currentX,currentY,currentWidth,currentHeight,currentRadius;
    private long duration;
    private Rect bounds;
    /**
     * entering is the direction sent to the listener; prepareAnimation is armed by
     * startEnterAnimation and cleared when the animator ends; configed marks that the animator for
     * the current arming was built.
     */
    private boolean entering,prepareAnimation,configed;

    private ValueAnimator animator;

    public TranslationDrawable(OnAnimationListener listener, int color,float dpInitWidth,float dpInitHeight, float dpInitX, float dpInitY){
        this.listener = listener;
        initWidth = dpInitWidth;
        initHeight = dpInitHeight;
        initX = dpInitX;
        initY = dpInitY;
        currentX = initX;
        currentY = initY;
        initRadius = CommonUtils.dpToPixel(3f);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        paint.setColor(color);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (bounds == null) {
            // Cached on the first draw for use in updateConfig.
            bounds = getBounds();
        }

        if (bounds != null && prepareAnimation && !configed){
            // Builds and starts the animator only once per arming.
            updateConfig();
            configed = true;
        }

        // current* hold the center, so the rectangle's edges are half the size on each side of it.
        canvas.drawRoundRect( currentX - currentWidth/2,currentY - currentHeight/2, currentX + currentWidth/2, currentY + currentHeight/2, currentRadius, currentRadius, paint);

    }

    /**
     * Computes how far the start rectangle's center is from the bounds center and how much its
     * size must grow, then animates through those distances.
     */
    private void updateConfig() {
        //两个view处于各自父容器这种两view距离

        final float disX = bounds.width() / 2 - (initX + initWidth/2);
        // Example: bounds 1000x2000 and a start at (100, 200) sized 200x100 give disX 300, disY
        // 750, disWidth 800 and disHeight 1900. At fraction 1 the center is (500, 1000) and the
        // size is 1000x2000, exactly the bounds.
        final float disY = bounds.height()/2 - (initY + initHeight/2);

        //view宽高的大小
        final float disWidth = bounds.width() - initWidth;
        final float disHeight = bounds.height() - initHeight;

        //补间器
        final OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
        final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        if (animator != null && animator.isRunning()){
            // A running animator is ended before being replaced.
            animator.end();
        }
        // The update listener reads only the fraction, so the value range matters only to create
        // the animator. The linear interpolator keeps the fraction equal to elapsed time, and the
        // easing is applied per property below.
        animator = ValueAnimator.ofFloat(currentX,getBounds().width() / 2).setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                //该fraction包含了补间器的时间
                float fraction = animation.getAnimatedFraction();
                //x移动多少
                currentX = initX + initWidth / 2 + disX * overshootInterpolator.getInterpolation(fraction);
                //y移动多少
                currentY = initY + initHeight / 2 + disY * overshootInterpolator.getInterpolation(fraction);
                //width变化多少
                currentWidth = initWidth + disWidth * accelerateDecelerateInterpolator.getInterpolation(fraction);
                currentHeight = initHeight + disHeight * accelerateDecelerateInterpolator.getInterpolation(fraction);

                // Corners become square only in the last 1%, so the full-bounds rectangle ends
                // with no rounding; reversing restores them once the fraction drops below 0.99.
                if (fraction >= 0.99f){
                    currentRadius = 0;
                } else {
                    currentRadius = initRadius;
                }
                if (listener != null) {
                    listener.onAnimating(entering,fraction);
                }
                invalidateSelf();

            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Also runs when a reversed animation finishes.
                prepareAnimation = false;
            }
        });
        animator.start();
    }

    /**
     * Only arms the transition; invalidateSelf triggers the draw that builds and starts the
     * animator.
     */
    public void startEnterAnimation(long duration){
        this.duration = duration;
        entering = true;
        prepareAnimation = true;
        configed = false;
        invalidateSelf();
    }

    public void startExitAnimation(){
        entering = false;
        // Plays back toward fraction 0, shrinking the rectangle into its start shape, with
        // entering false reported to the listener.
        animator.reverse();
        invalidateSelf();
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int i) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // Reported as fully opaque.
        return PixelFormat.OPAQUE;
    }

    public void setBgColor(int bgColo) {
        paint.setColor(bgColo);
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
    }

    public interface OnAnimationListener {

        /**
         * show carries the entering flag of the frame's animation.
         */
        void onAnimating(boolean show,float fraction);
    }
}
