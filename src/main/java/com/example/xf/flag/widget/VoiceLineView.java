/*
 * Custom view that draws a flat line when idle and, while recording, three stacked sine waves
 * recomputed on every onDraw. Each recording frame nudges the amplitude toward a random target,
 * shifts the phase and posts the next redraw after 20 ms, so the animation runs only while
 * recording is true. stopRecord or detaching from the window clears that flag, and the next draw
 * no longer posts a redraw.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

import java.util.Random;

/**
 * 录音时的声波线. No volume is fed in, so between startRecord and stopRecord it animates by
 * itself: a few sine lines drift along while their height wanders a little. Otherwise it shows a
 * flat line.
 */
public class VoiceLineView extends View {

    private static final int FRAME_DELAY = 20;
    private static final int LINE_COUNT = 3;

    private Paint paint;
    private Path path;
    private Random random = new Random();
    private boolean recording;
    private float phase;
    private float amplitude;       // 当前振幅, 0 到 1
    private float targetAmplitude;
    private int color;

    public VoiceLineView(Context context) {
        this(context, null);
    }

    public VoiceLineView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);
        this.path = new Path();
        // The color is read once, when the view is built.
        this.color = ColorUtils.getColorPrimary();
    }

    public void startRecord() {
        recording = true;
        // Each recording starts from a flat wave that grows toward 0.6.
        amplitude = 0;
        targetAmplitude = 0.6f;
        invalidate();
    }

    public void stopRecord() {
        recording = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the redraw loop, because onDraw posts the next frame only while recording.
        recording = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        float centerY = getHeight() / 2f;
        if (width <= 0)
            return;
        paint.setColor(color);
        if (!recording) {
            paint.setAlpha(255);
            paint.setStrokeWidth(CommonUtils.dpToPixel(1));
            canvas.drawLine(0, centerY, width, centerY, paint);
            return;
        }
        // 振幅慢慢靠近目标值, 接近后再随机换一个目标
        amplitude += (targetAmplitude - amplitude) * 0.08f;
        if (Math.abs(targetAmplitude - amplitude) < 0.05f)
            targetAmplitude = 0.3f + random.nextFloat() * 0.7f;
        phase -= 0.25f;
        // Peaks reach at most 90% of the half-height, so the wave stays inside the view.
        float maxHeight = centerY * 0.9f;
        // About 120 segments across the width, but never closer than 2 px; a 600 px view steps 5
        // px.
        float step = Math.max(2, width / 120f);
        for (int i = 0; i < LINE_COUNT; i++) {
            // 第一条最粗最高, 后面的更淡更矮, 相位也错开一些
            float scale = 1f - i * 0.3f;
            paint.setStrokeWidth(CommonUtils.dpToPixel(i == 0 ? 2 : 1));
            paint.setAlpha(i == 0 ? 255 : 255 - i * 80);
            path.reset();
            // The loop runs one step past the width and clamps x, so the last point lands exactly
            // on the right edge, where the envelope is zero.
            for (float x = 0; x <= width + step; x += step) {
                float fx = Math.min(x, width) / width;
                // 两端收拢到中线
                float envelope = (float) Math.sin(Math.PI * fx);
                float y = (float) (centerY + maxHeight * amplitude * scale * envelope
                        * Math.sin(2 * Math.PI * 1.5f * fx + phase + i * 0.8f));
                if (x == 0)
                    path.moveTo(0, y);
                else
                    path.lineTo(Math.min(x, width), y);
            }
            canvas.drawPath(path, paint);
        }
        postInvalidateDelayed(FRAME_DELAY);
    }
}
