/*
 * Shows its drawable center-cropped inside a circle, with an optional bgColor ring of width
 * bgInterval along the edge; without a drawable it fills the circle with bgColor. onSizeChanged
 * builds the circle paths from the smaller half-dimension. onDraw renders into an offscreen layer
 * and then keeps only the pixels inside the circle using DST_IN.
 */
package com.example.xf.flag.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.example.xf.flag.R;

public class CircleImageView extends AppCompatImageView {
    private float maxRadius;
    private float bgInterval;
    private int bgColor;
    private Path mClipPath;
    private Path mBgPath;
    private Paint paint;
    /**
     * DST_IN keeps existing layer pixels only where the drawn shape is opaque, so drawing the
     * circle masks everything outside it.
     */
    private PorterDuffXfermode DST_IN_MODE;
    private RectF mLayer;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
        bgInterval = ta.getDimension(R.styleable.CircleImageView_bgInterval, 0);
        bgColor = ta.getColor(R.styleable.CircleImageView_bgColor, Color.TRANSPARENT);
        ta.recycle();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(bgColor);

        DST_IN_MODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        mClipPath = new Path();
        mBgPath = new Path();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int halfWidth = w / 2;
        int halfHeight = h / 2;
        maxRadius = Math.min(halfWidth, halfHeight);
        mLayer = new RectF(0, 0, w, h);

        mClipPath.reset();
        mClipPath.addCircle(halfWidth, halfHeight, maxRadius, Path.Direction.CCW);

        mBgPath.reset();
        // Radius is inset by half the stroke width so the whole ring stays inside the clip circle.
        mBgPath.addCircle(halfWidth, halfHeight, maxRadius - bgInterval / 2, Path.Direction.CCW);
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void onDraw(Canvas canvas) {
        // The layer isolates this view's pixels, so DST_IN masks only the image and ring, not what
        // is already behind the view.
        canvas.saveLayer(mLayer, null, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        if (bgInterval > 0 && getDrawable() != null) {
            paint.setColor(bgColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setXfermode(null);
            paint.setStrokeWidth(bgInterval);
            canvas.drawPath(mBgPath, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        // With a drawable, opaque black serves as the mask. Without one, the circle is painted
        // plainly in bgColor.
        paint.setColor(getDrawable() == null ? bgColor : Color.BLACK);
        paint.setXfermode(getDrawable() == null ? null : DST_IN_MODE);
        canvas.drawPath(mClipPath, paint);
        canvas.restore();
    }
}
