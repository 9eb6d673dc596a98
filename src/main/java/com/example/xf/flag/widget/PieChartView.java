/*
 * Draws a donut-style pie chart whose slices, colours and legend text come from a PieChartAdapter,
 * and lets a tap pick which slice is highlighted. onMeasure wraps each legend text to the
 * available width to find the total height and the legend's left edge. onDraw repeats the same
 * wrapping to paint each slice, its bullet and its highlighted or plain text lines, then the
 * selected slice's percentage in the hole. Slice sweeps are scaled by an animation fraction that
 * stays 0 until startAnimation runs, then grows to 1 over the given duration. setAdapter gives the
 * adapter a back-reference so notifyDataSetChanged can re-measure and redraw.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.example.xf.flag.R;
import com.example.xf.flag.util.CommonUtils;

public class PieChartView extends View{
    private float mCenterX, mCenterY;
    private Paint mPaint;
    private PieChartAdapter mAdapter;
    /**
     * Base spacing unit (5dp); most offsets in measuring and drawing are multiples of it.
     */
    private float mDefaultPadding = CommonUtils.dpToPixel(5);
    private float mRadius,mSelectedItemRadius;
    /**
     * Index of the highlighted slice; onDraw resets it to 0 when it is past the item count.
     */
    private int mCurrentSelectedItemPosition = 0;
    private float mTextSize = CommonUtils.spToPixel(15);
    private  float mStartTextX;
    private Rect mTextBounds;
    private int mTextColor;
    private int mColorForegroundWhite;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    /**
     * Multiplier from 0 to 1 on every slice's sweep; its default of 0 gives slices no sweep until
     * startAnimation has run.
     */
    private float mAnimationFraction;
    private boolean mAnimating ;
    private long mStartTime,mDuration;
    /**
     * Width available for one legend line, set in onMeasure and reused by onDraw, so drawing
     * depends on a prior measure pass.
     */
    private float maxTextShowWidth;

    public PieChartView(Context context) {
        this(context,null);
    }

    public PieChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PieChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG);
        mPaint.setLinearText(true);
        mPaint.setTextSize(mTextSize);
        mTextBounds = new Rect();
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        mTextColor = ContextCompat.getColor(context, R.color.color_detail_flaginfo_text);
        mColorForegroundWhite =  ContextCompat.getColor(context, R.color.color_foreground_white);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Accumulates the height from the bottom of the pie through the legend, starting at six
        // paddings of gap.
        float startTextY = mDefaultPadding*6;
        float maxTextWidth = 0;
        // Example: width 1080px with a 15px padding (density 3) leaves 1080 - 225 = 855px per
        // legend line.
        maxTextShowWidth = width - mDefaultPadding * 15;
        // One third of the width (integer division), capped at 150dp; EXACTLY mode below may
        // shrink it further.
        mRadius = Math.min(width / 3, CommonUtils.dpToPixel(150));
        if(mAdapter != null){
            for (int i = 0; i < mAdapter.getItemCount(); i++) {
                String descriptionText = mAdapter.getDescriptionText(i);
                if (!TextUtils.isEmpty(descriptionText)){
                    int start = 0,end = 1;
                    // Grows the substring one character at a time until it no longer fits, then
                    // starts a new line at the character that overflowed; a single character that
                    // does not fit stays on a line of its own.
                    while(end <= descriptionText.length()){
                        mPaint.getTextBounds(descriptionText,start,end,mTextBounds);
                        if(mTextBounds.width() > maxTextShowWidth && end - start > 1){
                            // Once any text wraps, the widest line is taken to be the full line
                            // width.
                            maxTextWidth = maxTextShowWidth;
                            // Restarts at the overflowing character; end = start then end++ makes
                            // the next test substring one character long.
                            start = end -1;
                            end = start;
                            startTextY += mTextBounds.height()+mDefaultPadding;
                        }
                        // Measured again because start and end may have just moved to a new line.
                        mPaint.getTextBounds(descriptionText,start,end,mTextBounds);
                        if (maxTextWidth < mTextBounds.width()){
                            maxTextWidth = mTextBounds.width();
                        }
                        end++;
                    }
                    // Adds the height of the item's last line, which the loop never adds.
                    startTextY += mTextBounds.height()+mDefaultPadding;
                }
            }
            // Centres the legend block, which is a bullet column three paddings wide plus the
            // widest line.
            mStartTextX = (width-maxTextWidth-mDefaultPadding*3)/2;
        }
        mCenterX = width/2;

        switch(heightMode){
            case MeasureSpec.AT_MOST:
                // Needed height is the diameter, three paddings above the pie and the legend
                // height, clipped to the limit.
                height = (int)Math.min(heightSize,mRadius*2+ mDefaultPadding*3+ startTextY);
                break;
            case MeasureSpec.EXACTLY:
                // When the fixed height is too small, the radius shrinks so the legend still fits;
                // it never drops below 0.
                if(heightSize < 2*mRadius + mDefaultPadding*3 + startTextY)
                    mRadius = (Math.max(0,heightSize - mDefaultPadding*3-startTextY))/2;
                height = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                height = (int)(mRadius*2+ mDefaultPadding*3+ startTextY);
                break;
            default:
                height = 0;
                break;
        }

        // The centre sits three paddings below the top so the enlarged selected slice (two
        // paddings larger) still fits.
        mCenterY = mRadius+mDefaultPadding*3;
        mSelectedItemRadius = mRadius + mDefaultPadding*2;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no adapter or no items, only a fixed message is drawn, centred.
        if(mAdapter == null || mAdapter.getItemCount() == 0){
            mPaint.getTextBounds("\u6ca1\u6709\u6570\u636e",0,"\u6ca1\u6709\u6570\u636e".length(),mTextBounds);
            canvas.drawText("\u6ca1\u6709\u6570\u636e",(getWidth()-mTextBounds.width())/2,(getHeight()+mTextBounds.height())/2,mPaint);
            return;
        }
        // A new adapter or fewer items may leave the selection past the end; it goes back to the
        // first slice.
        if(mCurrentSelectedItemPosition >= mAdapter.getItemCount()){
            mCurrentSelectedItemPosition = 0;
        }
        if(mAnimating){
            // Progress is elapsed wall-clock time over the duration; e.g. 250ms of 1000ms gives
            // 0.25 before interpolation.
            float progress = (System.currentTimeMillis() - mStartTime) * 1.0f / mDuration;
            progress = Math.min(1,progress);
            if(progress >= 1){
                mAnimationFraction = 1;
                mAnimating = false;
            } else{
                mAnimationFraction = accelerateDecelerateInterpolator.getInterpolation(progress);;
            }
        }
        // Slices start at 180°, the leftmost point, and run clockwise because Canvas angles grow
        // clockwise.
        float startAngle = 180;
        float sweepAngle;
        float radius;
        float startTextY = mCenterY + mRadius + mDefaultPadding*6;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            // Percents are fractions of 1; e.g. 0.25 at full fraction sweeps 90°.
            sweepAngle = mAdapter.getPercent(i)* 360 * mAnimationFraction;
            mPaint.setColor(mAdapter.getColor(i));
            radius = i == mCurrentSelectedItemPosition ? mSelectedItemRadius : mRadius;
            // useCenter draws a wedge; the selected slice uses the larger radius so it sticks out.
            canvas.drawArc(mCenterX - radius, mCenterY - radius, mCenterX + radius, mCenterY + radius, startAngle, sweepAngle, true, mPaint);
            mPaint.setColor(mColorForegroundWhite);    //画圆环（内心）
            // A filled circle of half the radius is drawn after every wedge, covering the centre
            // to form the ring's hole.
            canvas.drawCircle(mCenterX,mCenterY,mRadius/2,mPaint);
            mPaint.setColor(mAdapter.getColor(i));
            startAngle += sweepAngle;
            String descriptionText = mAdapter.getDescriptionText(i);
            if (!TextUtils.isEmpty(descriptionText)){
                mPaint.getTextBounds(descriptionText,0,descriptionText.length(),mTextBounds);
                // Legend bullet in the slice's colour, to the left of the text.
                canvas.drawCircle(mStartTextX + mDefaultPadding,startTextY + (mDefaultPadding + mTextBounds.height() / 2)/2,mDefaultPadding,mPaint);
                int start = 0,end = 1;
                while(end <= descriptionText.length()){
                    mPaint.getTextBounds(descriptionText,start,end,mTextBounds);
                    // Same wrapping rule as onMeasure; the two must stay in step or the legend
                    // overflows the measured height.
                    if(mTextBounds.width() > maxTextShowWidth && end - start > 1){
                        if(mCurrentSelectedItemPosition == i){
                            mPaint.setColor(mAdapter.getColor(i));    //画选中文字的背景色
                            // The line is measured without the overflowing character to size the
                            // highlight box behind it.
                            mPaint.getTextBounds(descriptionText,start,end - 1,mTextBounds);
                            canvas.drawRect(mStartTextX + mDefaultPadding*5/2,startTextY - mDefaultPadding/2,mStartTextX + (mDefaultPadding*7)/2 +mTextBounds.width(),startTextY+mTextBounds.height()+mDefaultPadding/2,mPaint);
                        }
                        mPaint.setColor(mCurrentSelectedItemPosition == i ?Color.WHITE:mTextColor);
                        // The baseline sits at nine tenths of the line's bound height below the
                        // line's top.
                        canvas.drawText(descriptionText,start,end-1,mStartTextX + mDefaultPadding*3,startTextY+ mTextBounds.height()*9/10,mPaint);
                        start = end -1;
                        end = start;
                        startTextY += mTextBounds.height() + mDefaultPadding;
                    }
                    end++;
                }
                // Whatever remains after the last wrap is drawn as the item's final line.
                if(mCurrentSelectedItemPosition == i){
                    mPaint.setColor(mAdapter.getColor(i));    //画选中文字的背景色
                    mPaint.getTextBounds(descriptionText,start,descriptionText.length(),mTextBounds);
                    canvas.drawRect(mStartTextX + mDefaultPadding*5/2,startTextY - mDefaultPadding/2,mStartTextX + (mDefaultPadding*7)/2 +mTextBounds.width(),startTextY+mTextBounds.height()+mDefaultPadding/2,mPaint);
                }
                mPaint.setColor(mCurrentSelectedItemPosition == i ?Color.WHITE:mTextColor);
                canvas.drawText(descriptionText,start,descriptionText.length(),mStartTextX + mDefaultPadding*3,startTextY+ mTextBounds.height()*9/10,mPaint);
                startTextY += mTextBounds.height() + mDefaultPadding;
            }
        }

        mPaint.setColor(mAdapter.getColor(mCurrentSelectedItemPosition));
        // The percentage is truncated, not rounded: 0.256 becomes "25%".
        String percent = (int)(mAdapter.getPercent(mCurrentSelectedItemPosition) * 100) + "%";    //画图例内的百分比
        mPaint.getTextBounds(percent, 0, percent.length(), mTextBounds);
        canvas.drawText(percent,mCenterX - mTextBounds.width()/2,mCenterY+ mTextBounds.height()/2,mPaint);
        // Requests another frame until the progress reaches 1 and mAnimating is cleared.
        if(mAnimating) {
            invalidate();
        }
    }

    /**
     * Links the adapter back to this view so that notifyDataSetChanged can measure and redraw it.
     */
    public void setAdapter(PieChartAdapter adapter) {
        mAdapter = adapter;
        // The adapter's private field is reachable here because the adapter is nested in this
        // class.
        mAdapter.pieChartView = this;
        requestLayout();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                // Touch position relative to the pie centre.
                float x = event.getX() - mCenterX;
                float y = event.getY() - mCenterY;
                // Only touches inside the normal radius count, so the part of the selected slice
                // beyond it does not react.
                if (mAdapter != null && mAdapter.getItemCount() > 0 && Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) < mRadius) {
                    // atan gives -90..90; the quadrant fixes turn it into 0..360 measured
                    // clockwise from the leftmost point, matching the draw start at 180°. Example:
                    // (-10, -10) gives atan(1) = 45°, upper-left.
                    float angle = (float) (Math.atan(y / x) * 180 / Math.PI);
                    float startAngle = 0;
                    float sweepAngle;
                    if ((x > 0 && y < 0) || (x > 0 && y > 0)) {
                        angle += 180;
                    }else if (x < 0 && y > 0) {
                        angle += 360;
                    }

                    for (int i = 0; i < mAdapter.getItemCount(); i++) {
                        sweepAngle = mAdapter.getPercent(i)* 360 * mAnimationFraction;
                        // Strict bounds: a touch exactly on a slice boundary selects nothing.
                        if ( (angle) > startAngle && (angle) < (startAngle + sweepAngle)) {
                            if (mCurrentSelectedItemPosition != i) {
                                mCurrentSelectedItemPosition = i;
                                invalidate();
                            }
                            break;
                        }
                        startAngle += sweepAngle;
                    }
                }
                break;
        }
        // Every event is consumed so the view keeps receiving the gesture.
        return true;
    }

    /**
     * Restarts the growth from 0: the first frame computes progress 0 and so a fraction of 0;
     * duration is in milliseconds.
     */
    public void startAnimation(long duration){
        mDuration = duration;
        mStartTime = System.currentTimeMillis();
        mAnimating = true;
        invalidate();
    }


    public abstract static class PieChartAdapter {
        private PieChartView pieChartView;

        public abstract int getItemCount();

        public abstract float getPercent(int position);

        public abstract int getColor(int position);

        public abstract String getDescriptionText(int position);

        /**
         * Does nothing until setAdapter has linked a view.
         */
        public void notifyDataSetChanged() {
            if (pieChartView != null) {
                pieChartView.requestLayout();
                pieChartView.invalidate();
            }
        }
    }


}
