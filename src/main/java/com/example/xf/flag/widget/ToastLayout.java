/*
 * Lays its children out as one vertical column as wide as the widest child, stacked from the top
 * or from the bottom and pinned to the left or right padding, as set by the direction attribute.
 * One child is the main item: the first one when stacking from the top, the last one when stacking
 * from the bottom. The measure pass hides every other child. Clicks on any child go to the item
 * click listener with the child's index. A click on the main item toggles a staggered
 * fade-and-scale animation that shows or hides the other children. The parity of a shared click
 * counter decides whether that animation shows or hides.
 */
package com.example.xf.flag.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.example.xf.flag.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 有多个小View组成的ViewGroup，支持4个方向的布局
 */

public class ToastLayout extends ViewGroup implements View.OnClickListener{
    /**
     * Gap in pixels between neighbouring children; added once per neighbouring pair both to the
     * measured height and to each step of the layout.
     */
    private int itemInterval;
    /**
     * Direction: 0 and 1 stack from the top and 2 and 3 from the bottom; 0 and 2 pin the column to
     * the left padding and 1 and 3 to the right. The same test picks the main item in measuring,
     * clicking and animating.
     */
    private int FLAG;
    /**
     * Widest measured child width; only ever raised in onMeasure, so the column keeps the width of
     * the widest child seen so far.
     */
    private int maxViewWidth;

    /**
     * Count of main-item toggles: even means the other items are hidden or being hidden, odd means
     * they are shown or being shown.
     */
    private int counter;

    private OnItemClickListener itemClickListener;
    private OnAnimationListener animationListener;
    /**
     * The current show/hide animator; a new toggle ends a running one before building its
     * replacement.
     */
    ValueAnimator animator;

    public ToastLayout(Context context) {
        this(context,null);
    }

    public ToastLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToastLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads the custom attributes given in XML; the array must be recycled once the values are
        // taken.
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.ToastLayout);
        // The direction flag and the gap between items both default to 0 when the attribute is
        // absent.
        FLAG = ta.getInteger(R.styleable.ToastLayout_direction,0);
        // getDimension returns pixels as a float; the cast truncates, so 10.7px becomes a 10px
        // gap.
        itemInterval = (int) ta.getDimension(R.styleable.ToastLayout_itemInterval,0f);

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalH = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++){
            View child = getChildAt(i);

            // Index of the main item, the child next to the starting edge: with 4 children it is 0
            // for directions 0 and 1, and 3 for directions 2 and 3.
            int defualtShowViewIndex = (FLAG == 0 || FLAG == 1) ? 0 : childCount - 1;
            // counter is even while the items are hidden (or being hidden), so a measure pass
            // after a show leaves the shown items as they are.
            if (i != defualtShowViewIndex && counter % 2 == 0){
                // Only the main item stays visible at first; the others are made fully transparent
                // but still take space.
                child.setAlpha(0f);
            }

            // The listener is set again on every measure pass, so children added later also report
            // clicks here.
            child.setOnClickListener(this);

            // Measures the child against the parent's spec minus this layout's padding.
            measureChild(child,widthMeasureSpec,heightMeasureSpec);
            totalH += child.getMeasuredHeight();
            if (maxViewWidth < child.getMeasuredWidth()) {
                maxViewWidth = child.getMeasuredWidth();
            }
        }

        // Width needs only the widest child and height only the summed heights, so each call
        // passes 0 for the value it does not use.
        int measureW = getMeasuredSize(widthMeasureSpec, 0 ,maxViewWidth,true);
        int measureH = getMeasuredSize(heightMeasureSpec,totalH,0,false);
        setMeasuredDimension(measureW,measureH);
    }

    /**
     * Returns the spec size for EXACTLY; otherwise returns content plus padding (and, for height,
     * one itemInterval per gap), capped by the spec size for AT_MOST. Example: three 40px
     * children, interval 8, no padding give 40*3 + 2*8 = 136, and AT_MOST 100 gives 100.
     */
    private int getMeasuredSize(int measureSpec, int totalHeight,int maxViewWidth,boolean isWidth) {
        int result = 0;
        int defaultSize = View.MeasureSpec.getSize(measureSpec);
        int mode = View.MeasureSpec.getMode(measureSpec);
        switch (mode) {
            case View.MeasureSpec.UNSPECIFIED:
                //最大的子view宽度
                if (isWidth){
                    result = maxViewWidth + getPaddingLeft() + getPaddingRight();
                } else {
                    //子view总高度 + padding + 间距
                    result = totalHeight + getPaddingTop() + getPaddingBottom() + ((getChildCount() - 1) * itemInterval);
                }
                break;
            case View.MeasureSpec.AT_MOST:
                //不超过父容器给定的大小
                if (isWidth){
                    result = Math.min(defaultSize, maxViewWidth + getPaddingLeft() + getPaddingRight());
                } else {
                    result = Math.min(defaultSize, totalHeight + getPaddingTop() + getPaddingBottom() + ((getChildCount() - 1) * itemInterval));
                }
                break;
            case View.MeasureSpec.EXACTLY:
                result = defaultSize;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        // Children are placed on every layout pass, so a child that is added or changes size
        // without resizing the parent is placed too.
        if (childCount > 0) {
            int startX;
            int startY;
            switch (FLAG) {
//                从上往下 靠左
                case 0:
                    startX = getPaddingLeft();
                    startY = getPaddingTop();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        //获取item居中时的偏移量
                        int offSet = (maxViewWidth - child.getMeasuredWidth()) / 2 ;
                        //                        左    上         右                          下

                        if (i == 0){
                            child.layout(startX + offSet, startY,
                                    startX + child.getMeasuredWidth() + offSet , startY + child.getMeasuredHeight());
                        } else {
                            child.layout(startX + offSet, startY, startX + child.getMeasuredWidth() + offSet, startY + child.getMeasuredHeight());
                        }
                        // The next child starts below this one plus the gap.
                        startY += child.getMeasuredHeight() + itemInterval;
                    }
                    break;
//                从上往下 靠右
                case 1:
                    startY = getPaddingTop();
                    for (int i = 0; i < childCount; i++) {
                        View child = getChildAt(i);
                        //获取item居中时的偏移量
                        int offSet = (maxViewWidth - child.getMeasuredWidth()) / 2 ;
                        //                        左    上         右                          下

                        if (i == 0){
                            // The column's left edge is the width minus the column minus the right
                            // padding: width 300, widest 100, padding 10 put it at 190, plus the
                            // child's centering offset.
                            child.layout(getWidth() - maxViewWidth - getPaddingRight() + offSet,
                                    startY ,
                                    getWidth() - maxViewWidth - getPaddingRight() + offSet + child.getMeasuredWidth(),
                                    child.getMeasuredHeight() + startY);
                        } else {
                            child.layout(getWidth() - maxViewWidth - getPaddingRight() + offSet, startY, getWidth() - maxViewWidth - getPaddingRight() +offSet + child.getMeasuredWidth(), startY + child.getMeasuredHeight());
                        }
                        startY += child.getMeasuredHeight() + itemInterval;
                    }
                    break;
//                从下往上 靠左
                case 2:
                    // Starts at the inner bottom edge and walks children backwards, so the last
                    // child sits lowest and earlier ones stack upward.
                    startY = getMeasuredHeight() - getPaddingBottom();
                    for (int i = childCount - 1; i >= 0; i--) {
                        View child = getChildAt(i);

                        //相对view中每个item的位置，从下往上为每个item布局位置
                        int bottom = startY -  child.getMeasuredHeight();
                        //                        左    上         右                          下
                        child.layout(
                                getPaddingLeft() + (maxViewWidth - child.getMeasuredWidth() )/ 2,
                                bottom,
                                getPaddingLeft() + (maxViewWidth - child.getMeasuredWidth() )/ 2 + child.getMeasuredWidth(),
                                bottom + child.getMeasuredHeight());
                        // Moves the bottom edge up past this child and the gap.
                        startY -= (child.getMeasuredHeight() + itemInterval);
                    }
                    break;
//                从下往上 靠右
                case 3:
                    // Same right-aligned column edge as direction 1.
                    startX = getWidth() - maxViewWidth - getPaddingRight();
                    startY = getMeasuredHeight() - getPaddingBottom();
                    for (int i = childCount - 1; i >= 0; i--) {
                        View child = getChildAt(i);
                        //相对view中每个item的位置，从下往上为每个item布局位置
                        int bottom = startY -  child.getMeasuredHeight();
                        //                        左    上         右                          下
                        child.layout(
                                startX + (maxViewWidth - child.getMeasuredWidth() )/ 2,
                                bottom,
                                startX + (maxViewWidth - child.getMeasuredWidth() )/ 2 + child.getMeasuredWidth(),
                                bottom + child.getMeasuredHeight());
                        startY -= (child.getMeasuredHeight() + itemInterval);
                    }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Finds the clicked view's index by a linear search; the index goes to the listener before
        // any toggle.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (v == child) {
                if (itemClickListener != null){
                    itemClickListener.onItemClick(v,i);
                }

                int mainIndex = (FLAG == 0 || FLAG == 1) ? 0 : getChildCount() - 1;
                if (i == mainIndex){
                    // An even counter means the items are hidden, so this click shows them; the
                    // increment makes the next click do the opposite.
                    startAnimation(300, counter % 2 == 0);
                    counter++;
                }

                break;
            }
        }
    }

    /**
     * Splits animation progress into one window per non-main child, in order of distance from the
     * main item; consecutive windows overlap so items appear one after another. Each child's alpha
     * and scale follow its own window.
     */
    private void startAnimation(long duration, final boolean show) {
        // 取消旧的动画
        if (animator != null && animator.isRunning()){
            // end() jumps the old animation to its final values and runs its end listener, so a
            // pending hide still makes its items invisible.
            animator.end();
            animator = null;
        }

        // Every child except the main item is animated.
        final int animatTargetCount = getChildCount() - 1;

        if (animatTargetCount < 1){
            // With only the main item or no children there is nothing to animate; the caller still
            // advances the counter.
            return;
        }
        //相邻子view动画之间重叠的时间范围
        final float replayDuration = 1f/animatTargetCount/6f;
        //每个子view动画的时间间隔
        final float fractionInterval = 1f*(1f - (animatTargetCount -1)*replayDuration)*1f/animatTargetCount;
        final List<FractionRect> fractionRects = new ArrayList<>(animatTargetCount);

        for (int i = 0; i < animatTargetCount; i++) {
            fractionRects.add(new FractionRect(i*(fractionInterval - replayDuration), i*(fractionInterval - replayDuration) + fractionInterval));
        }

        // Value runs 0 to 1 when showing and 1 to 0 when hiding; with the linear interpolator it
        // equals the progress fraction computed below.
        animator = ValueAnimator.ofFloat(show ? 0f : 1f, show ? 1f : 0f).setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float valueFraction = (float) animation.getAnimatedValue();
                if (animationListener != null){
                    animationListener.onAnimating(valueFraction);
                }
                for (int j = 0; j < animatTargetCount; j++) {
                    FractionRect fractionRect = fractionRects.get(j);
                    // Progress measured in the direction of the value, so a child's window check
                    // holds for both show and hide.
                    float fraction = show ? animation.getAnimatedFraction() :1f - animation.getAnimatedFraction();
                    // A child is only updated once progress has reached its window, so while
                    // hiding the farthest items stop updating first.
                    if (fraction >= fractionRect.startFraction){
                        View child;
                        //计算当前子view位置
                        if (FLAG == 0 || FLAG == 1) {
                            // Top-down directions take children 1, 2, … moving down from the main
                            // item; bottom-up ones take count−2, count−3, … moving up from it.
                            child = getChildAt( j + 1);
                        } else {
                            child = getChildAt(getChildCount() - 2 - j );
                        }
                        //当前子view的透明度 = 0.0~1.0
                        child.setAlpha((valueFraction - fractionRect.startFraction)/fractionInterval);
                        child.setPivotX(child.getWidth()/2);
                        // Scaling pivots on the edge nearest the main item, top for top-down and
                        // bottom for bottom-up, so items grow away from it.
                        child.setPivotY((FLAG == 0 || FLAG == 1) ? 0 : child.getMeasuredHeight());
                        //当前子view的缩放 = 0.0~1.0
                        child.setScaleY(Math.min(1f,(valueFraction - fractionRect.startFraction)/fractionInterval));
                        // Width scales from 30% to full, while height goes from 0 to full.
                        child.setScaleX(0.3f + Math.min(1f,(valueFraction - fractionRect.startFraction)/fractionInterval) * 0.7f );
                    }
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                for (int j = 0; j < animatTargetCount; j++) {
                    View child;
                    if (FLAG == 0 || FLAG == 1) {
                        child = getChildAt( j + 1);
                    } else {
                        child = getChildAt(getChildCount() -2 - j);
                    }
                    // Sets every target's starting alpha before the first frame; showing also
                    // makes items visible again after an earlier hide left them INVISIBLE.
                    child.setAlpha(show ? 0 : 1);
                    if (show) {
                        child.setVisibility(View.VISIBLE);
                    }

                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                for (int j = 0; j < animatTargetCount; j++) {
                    View child;
                    if (FLAG == 0 || FLAG == 1) {
                        child = getChildAt( j + 1);
                    } else {
                        child = getChildAt(getChildCount() -2 - j);
                    }
                    if(!show) {
                        // Hidden items end INVISIBLE rather than only transparent, so they stop
                        // receiving clicks.
                        child.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        animator.start();
    }

    /**
     * Progress window of one child; endFraction is stored but only startFraction is read by the
     * animation.
     */
    static class FractionRect {

        public float startFraction;
        public float endFraction;

        public FractionRect(float startFraction, float endFraction) {
            this.startFraction = startFraction;
            this.endFraction = endFraction;
        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setAnimationListener(OnAnimationListener listener){
        this.animationListener = listener;
    }

    public interface OnItemClickListener{
        /**
         * index is the child's position in this layout, not in visual order.
         */
        void onItemClick(View view, int index);
    }

    public interface OnAnimationListener{
        /**
         * Receives the animated value each frame: 0 to 1 while showing, 1 to 0 while hiding.
         */
        void onAnimating(float value);
    }
}
