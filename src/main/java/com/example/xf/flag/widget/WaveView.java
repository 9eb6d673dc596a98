/*
 * Animates a filled wave on a SurfaceView from a background thread, with a small flag riding the
 * wave at six-sevenths of the width and tilted to follow its slope. surfaceCreated starts run,
 * which locks the canvas, clears it, paints a gradient, draws the wave and flag, shifts the wave
 * left by step and waits out the rest of a roughly 15 ms frame. The fill height is a fraction of
 * the view height that setFraction animates linearly toward a target over duration milliseconds.
 * Spacing, amplitude and the gradient paint come from onSizeChanged.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

public class WaveView extends SurfaceView implements SurfaceHolder.Callback,Runnable{

    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    /**
     * Minimum frame length in milliseconds that the busy-wait in run enforces.
     */
    private int TIME_IN_FRAME = 15;
    private volatile boolean drawing = true;
    private volatile Thread drawThread;
    private Paint paint;
    private Path wavePath;
    private Path flagPath;
    /**
     * Flag size and per-frame wave shift are both converted from dp to pixels in the constructor.
     */
    private float flagWidth;
    private float waveTranslationX;
    private float waveCount = 1.5f;
    private float xInterval;
    private float maxWaveHight;
    private float step;
    private Paint clearPaint;
    private int colorPrimary;
    private int colorPrimaryLight;
    private Paint bgPaint;
    private float fraction;
    private float desFraction = 0.55f;
    private float initFraction;
    private long duration = 2000;
    private long startTime;


    public WaveView(Context context) {
        this(context,null);
    }

    public WaveView(Context context, AttributeSet attributeSet){
        this(context,attributeSet,0);
    }

    public WaveView(Context context, AttributeSet attributeSet,int def){
        super(context,attributeSet,def);
        this.flagWidth = CommonUtils.dpToPixel(15);
        this.step = CommonUtils.dpToPixel(2);
        init();
    }

    private void init(){
        this.mHolder  = getHolder();
        this.mHolder.addCallback(this);
        this.paint  = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.colorPrimary = ColorUtils.getColorPrimary();
        this.paint.setColor(colorPrimary);
        this.colorPrimaryLight = ColorUtils.changeColorBrightness(colorPrimary,90);
        this.clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.wavePath = new Path();
        this.flagPath = new Path();
        this.startTime  = System.currentTimeMillis();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.drawing=true;
        // An older render loop that has not exited yet stops at its next check.
        this.drawThread = new Thread(this);
        this.drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawing = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With 1.5 waves across the view, a 900 px width gives xInterval 600 and maxWaveHight 60.
        this.xInterval = getWidth()*1.0f/waveCount;
        this.maxWaveHight = this.xInterval/10;
        this.bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        this.bgPaint.setShader(new LinearGradient(0,getHeight(),getWidth(),0, new int[]{ colorPrimary, colorPrimary, colorPrimaryLight }, null, Shader.TileMode.CLAMP));
    }

    private void draw(){
        if(mCanvas!=null) {
            mCanvas.drawPaint(clearPaint);
            mCanvas.drawColor(Color.WHITE);
            mCanvas.drawPaint(bgPaint);
            drawWavePath();
            // Linear interpolation clamped at full progress: from 0 to 0.55, 1000 ms into 2000
            // gives 0.275.
            fraction = initFraction + (desFraction - initFraction)*Math.min(1,(System.currentTimeMillis()-startTime)*1.0f /duration);
            if(Math.abs(fraction-initFraction) >= Math.abs(initFraction - desFraction)){
                fraction = desFraction;
            }
        }
    }

    private void drawWavePath(){
        this.wavePath.reset();
        // The path starts two intervals left of the shifted origin so the left edge stays covered
        // while the wave slides.
        this.wavePath.moveTo(waveTranslationX-xInterval*2,getHeight()*(1-fraction)-maxWaveHight/2);
        // i runs from -2 to 3, six quadratic segments one interval wide; the control point sits
        // above the baseline for even i and below for odd i.
        for(int i=-2;i<waveCount+2;i++){
            wavePath.quadTo(waveTranslationX+xInterval*(i+0.5f),
                    getHeight()*(1-fraction)+
                            (Math.abs(i)%2==1?1:-1)*
                                    maxWaveHight-maxWaveHight/2,waveTranslationX+xInterval*(i+1),
                    getHeight()*(1-fraction)-maxWaveHight/2);
        }
        // Drops to the bottom edge and back so the fill closes under the wave.
        wavePath.lineTo(getWidth()-waveTranslationX,getHeight());
        this.wavePath.lineTo(waveTranslationX-xInterval*2,getHeight());
        mCanvas.drawPath(this.wavePath,this.paint);
        this.flagPath.reset();
        // Fraction of the way through the current segment at the flag's x; width 700 with no shift
        // gives 600 % 466.7 / 466.7 ≈ 0.29.
        float percent = ((getWidth()*6.0f/7-waveTranslationX)%xInterval)/xInterval;
        // Both branches reduce to 2·maxWaveHight·p·(1−p), the quadratic curve's offset at t = p; p
        // = 0.29 with amplitude 60 gives about 24.7.
        float extrude = percent<=0.5f?(maxWaveHight*percent+(maxWaveHight*(1-percent)-maxWaveHight*(percent))*percent):((maxWaveHight*percent-maxWaveHight*(1-percent))*(1-percent)+maxWaveHight*(1-percent));
        // The segment index parity picks crest or trough, matching the alternating control points
        // in the loop above.
        extrude = (int)(getWidth()*6.0f/7-waveTranslationX)/(int)xInterval%2==0?-extrude:extrude;

        // Tangent angle of the curve, atan(maxWaveHight·|1−2p| / (xInterval/2)), converted to
        // degrees and signed by half-segment and crest or trough.
        float degree = (float) ((percent<=0.5?-1:1)*(extrude>=0?-1:1)*(Math.atan(Math.abs((maxWaveHight* (1-percent) - maxWaveHight* (percent)))/(xInterval/2))*180/Math.PI));
        // Rotating about the flag's base tilts the pole and pennant together.
        mCanvas.rotate(degree, (getWidth()*6.0f/7), getHeight()*(1-fraction)-maxWaveHight/2+extrude+2);

        // Trapezoidal base sitting on the wave surface.
        flagPath.moveTo((getWidth()*6.0f/7), getHeight()*(1-fraction)-maxWaveHight/2+extrude+2);
        flagPath.rLineTo(-flagWidth/2, 0);
        flagPath.rLineTo(-flagWidth/2, -flagWidth/2);
        flagPath.rLineTo(flagWidth*2,0);
        flagPath.rLineTo(-flagWidth/2, flagWidth/2);
        // A 2 px wide pole above the base.
        flagPath.addRoundRect((getWidth()*6.0f/7)-1,getHeight()*(1-fraction)-maxWaveHight/2+extrude-13*flagWidth/8,(getWidth()*6.0f/7)+1,getHeight()*(1-fraction)-maxWaveHight/2+extrude-flagWidth/2+2,0,0, Path.Direction.CCW);
        // Triangular pennant from the top of the pole.
        flagPath.moveTo( (getWidth()*6.0f/7)+1,getHeight()*(1-fraction)-maxWaveHight/2+extrude-13*flagWidth/8);
        flagPath.rLineTo(flagWidth/2-1, flagWidth/2);
        flagPath.rLineTo(-flagWidth/2+1,0);
        mCanvas.drawPath(flagPath,this.paint);

        // Undoes the tilt so anything drawn afterwards on this canvas is upright.
        mCanvas.rotate(-degree, (getWidth()*6.0f/7), getHeight()*(1-fraction)-maxWaveHight/2+extrude+2);
    }

    public void setFraction(float desFraction){
        // Starting from the currently shown fraction keeps the level from jumping when the target
        // changes mid-animation.
        this.initFraction = this.fraction;
        this.desFraction = desFraction;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void run() {

        // The loop also stops once surfaceCreated has installed a newer thread.
        while(drawing && drawThread == Thread.currentThread()) {
            long startTime = System.currentTimeMillis();

            synchronized(mHolder) {
                mCanvas = mHolder.lockCanvas();
                draw();
                // lockCanvas can return null when the surface is not available, and draw skips
                // that case too.
                if (mCanvas != null)
                    mHolder.unlockCanvasAndPost(mCanvas);
            }

            // Resets after two intervals, one full crest-and-trough period, so the wrap is
            // seamless.
            this.waveTranslationX = Math.abs(waveTranslationX-step) >= xInterval*2 ? 0:waveTranslationX-step;

            long endTime = System.currentTimeMillis();
            long drawTime = (int) (endTime - startTime);

            // Yields in a busy loop until more than TIME_IN_FRAME ms have passed since the frame
            // began.
            while (drawTime <= TIME_IN_FRAME) {

                drawTime = (int) (System.currentTimeMillis() - startTime);
                Thread.yield();
            }
        }
    }
}
