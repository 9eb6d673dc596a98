/*
 * Draws one numbered step marker: a vertical line at a fixed x position 50 dp from the left,
 * broken by a filled circle at mid-height that has a white shadowed ring, with the text centered
 * in the circle. The line and the circle take the primary color when setPrevious(true) was called
 * and the gray resource color otherwise, while the text is always white. setText and setTextSize
 * return the view so calls can be chained. setTextSize also resizes the circle, which otherwise
 * keeps its 30 px starting radius.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.example.xf.flag.R;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

/**
 * 功        能：圆形标志功能
 */
public class SerialNumber extends View {

    private int mHeight;                            //设定的高度
    private float radius = 30;                      //圆的半径
    private float startX = CommonUtils.dpToPixel(50);               //绘制的起始位置
    private float textSize = CommonUtils.spToPixel(15);             //字体大小
    private Paint paint;                            //画笔
    private String text;
    private Paint outPaint;                         //圆环的画笔
    private boolean previous = false;               //判断上一个标记点是否绘制
    /**
     * Width of the connecting lines and half the ring's stroke width, since the ring is drawn
     * twice this wide.
     */
    private float outInterval = CommonUtils.dpToPixel(1);

    private int colorPrimary;                       //已绘制颜色
    private int colorGray;                          //未绘制颜色

    private Rect textRect;

    public SerialNumber(Context context) {
        this(context, null, 0);
    }

    public SerialNumber(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SerialNumber(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setLinearText(true);
        outPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        outPaint.setStyle(Paint.Style.STROKE);
        outPaint.setStrokeWidth(2 * outInterval);
        outPaint.setColor(Color.WHITE);
        textRect = new Rect();
        //获取主色调
        colorPrimary = ColorUtils.getColorPrimary();
        //设置未绘制颜色
        colorGray = ContextCompat.getColor(context, R.color.color_no_come);
        outPaint.setShadowLayer(5, 1, 1, 0xffcccccc);
        //使用软件绘制层，否则阴影无效
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw centers everything on mHeight / 2, so until the first size change it is 0 and the
        // circle sits on the top edge.
        mHeight = getHeight();
    }

    /**
     * 设置文本
     *
     * @param text 文本
     */
    public SerialNumber setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * 设置字体大小
     *
     * @param size 单位SP
     */
    public SerialNumber setTextSize(float size) {
        textSize = CommonUtils.spToPixel(size);
        paint.setTextSize(textSize);
        // Measures a fixed two-character sample rather than the current text, so the circle size
        // depends only on the font size.
        paint.getTextBounds("字体", 0, 2, textRect);
        // Radius is half the sample's bounding diagonal plus 2 dp, so the box fits inside the
        // circle; e.g. bounds of 40 by 20 px give sqrt(1600 + 400) / 2 ≈ 22.4 px before the
        // margin.
        radius = (float) (Math.sqrt(Math.pow(textRect.width(), 2) + Math.pow(textRect.height(), 2)) / 2 + CommonUtils.dpToPixel(2));
        return this;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawCircle(canvas);
        drawLine(canvas);
        // Second pass paints the ring again over the line ends, because the ring's stroke reaches
        // past radius, where the lines stop.
        drawCircle(canvas);
        drawText(canvas);
    }

    private void drawLine(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(previous ? colorPrimary : colorGray);
        paint.setStrokeWidth(outInterval);
        // Upper segment runs from the top edge to the circle's top and the lower one from the
        // circle's bottom to the bottom edge, so no line crosses the fill.
        canvas.drawLine(startX, 0, startX, mHeight / 2 - radius, paint);
        canvas.drawLine(startX, mHeight / 2 + radius, startX, mHeight, paint);
    }

    private void drawCircle(Canvas canvas) {
        paint.setColor(previous ? colorPrimary : colorGray);
        paint.setStyle(Paint.Style.FILL);
        // Ring stroke is centered at radius + outInterval / 2 and is 2 * outInterval wide, so it
        // spans radius − outInterval / 2 to radius + 1.5 * outInterval and meets the fill's edge;
        // e.g. outInterval 3 px and radius 20 px give a ring from 18.5 to 24.5 px and a fill
        // ending at 18.5 px.
        canvas.drawCircle(startX, mHeight / 2, radius + outInterval / 2, outPaint);
        canvas.drawCircle(startX, mHeight / 2, radius - outInterval / 2, paint);
    }

    private void drawText(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(textSize);
        // setText must have been called before the first draw, since the text's length is read
        // here.
        paint.getTextBounds(text, 0, text.length(), textRect);
        // Integer halves of the measured bounds center the text box on the circle; y is the
        // baseline, half the text height below center.
        canvas.drawText(text, startX - textRect.width() / 2, mHeight / 2 + textRect.height() / 2, paint);
    }

    public void setPrevious(boolean previous) {
        this.previous = previous;
        invalidate();
    }
}
