/*
 * Draws a round switch face whose content slides vertically inside a circular clip: a cross disc
 * stacked above a check disc, with a gap equal to the outer radius between them, and a shadowed
 * ring drawn unclipped on top. setContentOffset moves both discs together, clamped to ±(inner
 * radius + outer radius / 2), the distance that centers one disc. getState compares the unclamped
 * offset to that same limit: at +limit the cross is centered (STATE_NO_FINISHED), at −limit the
 * check is centered (STATE_FINISHED), and anything between is STATE_NO_CONFIRMED. getBounds
 * reports the centered inner disc's square in parent coordinates.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.example.xf.flag.R;
import com.example.xf.flag.util.CommonUtils;

/**
 * 功        能：这个功能是提交按钮动画效果
 */
public class StateView extends View {

    /** 完成状态*/
    public static final int STATE_FINISHED = 1;
    /** 需要确认状态*/
    public static final int STATE_NO_CONFIRMED = 2;
    /** 未完成状态*/
    public static final int STATE_NO_FINISHED = 0;

    /** 中心点 X*/
    private float mCenterX;
    /** 中心点 Y*/
    private float mCenterY;
    /** 内小圆半径*/
    private float mInnerRadius;
    /** 外大圆半径*/
    private float mOuterRadius;
    /** 外大圆边框宽度*/
    private float outStrokeWidth = CommonUtils.dpToPixel(5);
    /** 限制范围后的内容偏移量*/
    private float mContentOffset;
    /** 完成状态颜色*/
    private int mColorFinished;
    /** 未完成状态颜色*/
    private int mColorNoFinished;
    /** 内小圆画笔*/
    private Paint mInnerPaint;
    /** 大圆画笔*/
    private Paint mOuterPaint;
    /** 图标线条画笔*/
    private Paint mFlagPaint;
    // 用于裁剪 Canvas 的 PATH
    private Path mContentPath;
    /** 绘制完成图标 mPathHook*/
    private Path mPathHook;
    /** 绘制未完成图标mPathCross*/
    private Path mPathCross;
    /**
     * Shadow offsets in pixels for setShadowLayer; onSizeChanged also reserves 2 · max(dX, dY) dp
     * of margin for them.
     */
    private float dX = 1, dY = 1;
    /** 保存实际偏移量*/
    private float mRealOffset;

    public StateView(Context context) {
        this(context, null, 0);
    }

    public StateView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 关闭硬件加速，以便绘制阴影。
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // 初始化相关
        mColorFinished = getResources().getColor(R.color.colorPrimary);
        mColorNoFinished = getResources().getColor(R.color.color_no_finished);
        mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mOuterPaint.setStyle(Paint.Style.STROKE);
        mOuterPaint.setColor(0xffeff0f1);
        mOuterPaint.setStrokeWidth(outStrokeWidth);
        mOuterPaint.setShadowLayer(10, dX, dY, ContextCompat.getColor(context, R.color.color_light_gray));
        mFlagPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mFlagPaint.setColor(getResources().getColor(R.color.color_background_white));
        mFlagPaint.setStyle(Paint.Style.STROKE);
        mFlagPaint.setStrokeWidth(CommonUtils.dpToPixel(3));
        mFlagPaint.setStrokeCap(Paint.Cap.ROUND);
        mFlagPaint.setStrokeJoin(Paint.Join.ROUND);
        mContentPath = new Path();
        mPathHook = new Path();
        mPathCross = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterX = getMeasuredWidth() / 2;
        mCenterY = getMeasuredHeight() / 2;
        // The outer radius leaves half the stroke and the shadow margin inside the view; e.g. a
        // 200 by 240 px view where 5 dp is 15 px and 2 dp is 6 px gives 100 − 7.5 − 6 = 86.5 px,
        // and the inner radius is then 79 px, reaching the ring's inner edge.
        mOuterRadius = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2
                - outStrokeWidth / 2 - CommonUtils.dpToPixel(2 * Math.max(dX, dY));
        mInnerRadius = mOuterRadius - outStrokeWidth / 2;
        // Reset first, otherwise each resize would add another circle to the clip path.
        mContentPath.reset();
        mContentPath.addCircle(mCenterX, mCenterY, mOuterRadius, Path.Direction.CCW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save/restore keeps the clip to the discs only, so the outer ring and its shadow, which
        // reach past mOuterRadius, are not cut off.
        canvas.save();
        //裁剪画布为圆 保证绘制元素在圆内
        canvas.clipPath(mContentPath);

        //绘制"取消"未完成内容
        mInnerPaint.setColor(mColorNoFinished);
        // The cross disc's center lies (inner + outer / 2) above the content origin; at offset 0
        // its lower edge is outer / 2 above the center, leaving a middle band one outer radius
        // tall with neither disc.
        canvas.drawCircle(mCenterX, mCenterY + mContentOffset - mInnerRadius - mOuterRadius / 2, mInnerRadius, mInnerPaint);
        drawCross(canvas);

        //绘制"对勾" 完成的内容
        mInnerPaint.setColor(mColorFinished);
        canvas.drawCircle(mCenterX, mCenterY + mContentOffset + mInnerRadius + mOuterRadius / 2, mInnerRadius, mInnerPaint);
        drawHook(canvas);
        canvas.restore();

        //绘制外面大圆
        canvas.drawCircle(mCenterX, mCenterY, mOuterRadius, mOuterPaint);
    }

    /**
     * 绘制取消
     */
    private void drawCross(Canvas canvas) {
        mPathCross.reset();
        // The two strokes of the X span a square of side inner / 2 centered on the cross disc.
        mPathCross.moveTo(mCenterX - mInnerRadius / 4, mCenterY + mContentOffset - mInnerRadius - mOuterRadius / 2 - mInnerRadius / 4);
        mPathCross.rLineTo(mInnerRadius / 2, mInnerRadius / 2);
        mPathCross.moveTo(mCenterX - mInnerRadius / 4, mCenterY + mContentOffset - mInnerRadius - mOuterRadius / 2 + mInnerRadius / 4);
        mPathCross.rLineTo(mInnerRadius / 2, -mInnerRadius / 2);
        canvas.drawPath(mPathCross, mFlagPaint);
    }

    /**
     * 绘制对勾
     */
    private void drawHook(Canvas canvas) {
        mPathHook.reset();
        // The check starts a quarter radius left of the check disc's center, drops a quarter
        // radius down-right, then rises half a radius up-right.
        mPathHook.moveTo(mCenterX - mInnerRadius / 4, mCenterY + mContentOffset + mInnerRadius + mOuterRadius / 2);
        mPathHook.rLineTo(mInnerRadius / 4, mInnerRadius / 4);
        mPathHook.rLineTo(mInnerRadius / 4, -mInnerRadius / 2);
        canvas.drawPath(mPathHook, mFlagPaint);
    }

    /**
     * 设置偏移量
     */
    public void setContentOffset(float offset) {
        mRealOffset = offset;
        // The clamp stops the drawn content at the two centered positions; e.g. with a limit of
        // 122.25 px an offset of 200 draws as 122.25, while 200 is kept for getContentOffset and
        // getState.
        if (offset <= -(mInnerRadius + mOuterRadius / 2)) {
            mContentOffset = -(mInnerRadius + mOuterRadius / 2);
        } else if (offset >= mInnerRadius + mOuterRadius / 2) {
            mContentOffset = mInnerRadius + mOuterRadius / 2;
        } else {
            mContentOffset = offset;
        }
        invalidate();
    }

    /**
     * 获取View实际的偏移量
     */
    public float getContentOffset() {
        return mRealOffset;
    }

    /**
     * 获取当前状态，完成/未完成/需要确认.
     * return state
     */
    public int getState() {
        if (mRealOffset >= mInnerRadius + mOuterRadius / 2) {
            return STATE_NO_FINISHED;
        } else if (mRealOffset <= -(mInnerRadius + mOuterRadius / 2)) {
            return STATE_FINISHED;
        }
        return STATE_NO_CONFIRMED;
    }

    /**
     * 返回一个包裹着内容的矩形
     */
    public void getBounds(Rect rect) {
        // The square around the centered inner disc is shifted by the view's left and top to give
        // parent coordinates; right and bottom add the full diameter to the truncated left and
        // top.
        rect.left = getLeft() + (int) (mCenterX - mInnerRadius);
        rect.top = getTop() + (int) (mCenterY - mInnerRadius);
        rect.right = (int) (rect.left + mInnerRadius * 2);
        rect.bottom = (int) (rect.top + mInnerRadius * 2);
    }
}
