/*
 * Animates a night sky on a SurfaceView from its own thread: each loop locks the surface canvas
 * and paints a vertical gradient, a crescent moon, four hanging lines tipped with yellow stars, a
 * field of random dots with one flashing cross and a meteor streak. It then posts the frame, waits
 * out the frame interval and advances the star angles, flash and meteor state for the next frame.
 * surfaceCreated starts the loop and surfaceDestroyed stops it. onSizeChanged sets the line
 * heights, the random generator and the dot arrays the loop reads, so the loop needs a size change
 * to have happened first. The holder object is the lock between the UI thread replacing the dot
 * arrays and the draw thread using them.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.xf.flag.util.CommonUtils;

import java.util.Random;

public class StarrySkySurfaceView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder mHolder;
    private Canvas mCanvas;
    //绘制线程是否继续运行
    private volatile boolean mIsDrawing;
    private volatile Thread mDrawThread;
    /**
     * Minimum frame length in milliseconds; the loop spins until more than 30 ms have passed, so
     * each frame takes at least 31 ms, about 32 frames per second at most.
     */
    private int TIME_IN_FRAME = 30;        //防止绘图过快，时间间隔帧
    private Paint mPaint;

    public StarrySkySurfaceView(Context context) {
        this(context, null, 0);
    }

    public StarrySkySurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarrySkySurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mHolder = getHolder();
        mHolder.addCallback(this);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        outStarPoint = new Point[5];
        inStarPoint = new Point[5];
        for (int i = 0; i < 5; i++) {
            outStarPoint[i] = new Point();
            inStarPoint[i] = new Point();
        }

        startPoint = new Point();
        endPoint = new Point();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mIsDrawing = true;
        // Each surface creation starts a new thread; an old loop that has not yet exited stops at
        // its next check, as it is no longer the draw thread.
        mDrawThread = new Thread(this);
        mDrawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loop exits at its next condition check; nothing here waits for the thread to finish.
        mIsDrawing = false;
    }

    /** 流星的持续时间*/
    private int meteorTime = 500;
    /** 月亮半径*/
    private int moonRadius = (int) CommonUtils.dpToPixel(15);
    /** 星星外顶点的半径*/
    private int outStarRadius = (int) CommonUtils.dpToPixel(6);
    /** 星星内顶点的半径*/
    private int inStarRadius = (int) CommonUtils.dpToPixel(3);
    /** 流星的宽度*/
    private float meteorWidth = CommonUtils.dpToPixel(1);
    /** 四线沟1的高度*/
    private int line1;
    /** 四线沟2的高度*/
    private int line2;
    /** 四线沟3的高度*/
    private int line3;
    /** 四线沟4的高度*/
    private int line4;
    /** 四线沟2中的星星角度*/
    private int rotateAngle1;
    /** 四线沟第三个星星的转动角度*/
    private int rotateAngle2;
    /** 流星开始的时间*/
    private long meteorStartTime;
    /** 距离下一次流星出现的时间差*/
    private long lastTime;
    /** 流星的起始位置*/
    private Point startPoint;
    /** 流星的终点位置*/
    private Point endPoint;
    /** 流星移动的角度*/
    private int angle;
    /** 流星移动的距离*/
    private int length;
    /** 星星所有粒子点集合*/
    private float[] meteorPoint;
    /** 粒子点的半径*/
    private float[] meteorRadius;
    /** 流星那个点大小变化*/
    private int meteorSize;
    /** 随机数*/
    private Random mRandom;
    /** 是否正在绘制流星*/
    private boolean isMeteoring;
    /** 外5角星所有顶点*/
    private Point[] outStarPoint;
    /** 内5角星所有顶点*/
    private Point[] inStarPoint;
    /** 闪烁的起始时间*/
    private long flashStartTime;
    /** 是否正在闪烁*/
    private boolean isFlashing;
    /** 闪烁的点*/
    private int currentMeteor;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Line lengths are fractions of the height; e.g. at 800 px the four lines end at 100, 320,
        // 600 and 200 px.
        line1 = getMeasuredHeight() / 8;
        line2 = getMeasuredHeight() * 2 / 5;
        line3 = getMeasuredHeight() * 3 / 4;
        line4 = getMeasuredHeight() / 4;
        mRandom = new Random();

        // 50 to 99 dots, stored interleaved as x at even and y at odd indices, with y kept in the
        // top three quarters; only even slots of radius get a value, and only those are read.
        // Random.nextInt rejects a non-positive bound, so width must be at least 1 px and height
        // at least 2 px here.
        int number = 50 + mRandom.nextInt(50);
        float[] point = new float[2 * number];
        float[] radius = new float[2 * number];
        for (int i = 0; i < 2 * number; i++) {
            if (i % 2 == 0) {
                point[i] = mRandom.nextInt(getMeasuredWidth());
                radius[i] = 0.5f + mRandom.nextFloat();
            } else {
                point[i] = mRandom.nextInt(3 * (getMeasuredHeight()) / 4);
            }
        }
        // Swapped under the draw lock, with the flashing star back in range of the new arrays.
        synchronized (mHolder) {
            meteorPoint = point;
            meteorRadius = radius;
            // Resetting the flash index keeps currentMeteor + 1 inside the new, possibly shorter
            // array.
            currentMeteor = 0;
        }
    }

    @Override
    public void run() {
        while (mIsDrawing && mDrawThread == Thread.currentThread()) {
            //开始绘制时的时间
            long start = System.currentTimeMillis();

            // Locking, drawing and posting happen under the holder lock so onSizeChanged cannot
            // swap the dot arrays mid-frame; lockCanvas can return null when no surface is
            // available, and then draw paints nothing and nothing is posted.
            synchronized (mHolder) {
                mCanvas = mHolder.lockCanvas();
                draw();
                if (mCanvas != null) {
                    mHolder.unlockCanvasAndPost(mCanvas);
                }
            }

            int duration = (int) (System.currentTimeMillis() - start);
            // Busy-waits with yield instead of sleeping; duration counts from the frame start, so
            // a frame that already took longer skips the wait.
            while (duration <= TIME_IN_FRAME) {
                duration = (int) (System.currentTimeMillis() - start);
                Thread.yield();
            }

            //每绘制一帧，星星的转动角度增加
            rotateAngle1++;
            // The third star turns twice as fast as the second: 2 degrees per frame against 1.
            rotateAngle2 = rotateAngle2 + 2;

            //每隔500毫秒切换一次闪烁
            if (start - flashStartTime > 500) {
                synchronized (mHolder) {
                    // A bound of length − 1 gives 0 to length − 2, so currentMeteor + 1 is always
                    // a valid index; e.g. 100 entries give 0 to 98.
                    currentMeteor = mRandom.nextInt(meteorPoint.length - 1);
                }
                flashStartTime = start;
                isFlashing = !isFlashing;
            }

            // Sine of the raw millisecond count taken as radians, so the value jumps between 0 and
            // 10 from frame to frame; it sets the arm length of the flashing cross.
            meteorSize = (int) Math.abs(10 * Math.sin(start - meteorStartTime));

            //当前时间减去流星开始时间大于lastTime就再次开始画流星
            if (start - meteorStartTime > lastTime) {
                //再次出现是随机时间
                lastTime = 2000 + mRandom.nextInt(1000);
                startPoint.x = mRandom.nextInt(getMeasuredWidth());
                startPoint.y = mRandom.nextInt(getMeasuredHeight());
                // Travel length is below half the height and the direction is 20 to 69 degrees
                // from straight down, toward the left; the bound needs a height of at least 2 px.
                length = mRandom.nextInt(getMeasuredHeight() / 2);
                angle = 20 + mRandom.nextInt(50);
                meteorStartTime = start;
                isMeteoring = true;
            }
            //流星是否结束了,画流星先加速再减速
            if ((start - meteorStartTime) > meteorTime) {
                isMeteoring = false;
            } else {
                //前一半是加速前进，后一半是减速前进
                if ((start - meteorStartTime) <= (meteorTime / 2)) {
                    endPoint.x = (int) (startPoint.x - length * Math.sin(angle * 1.0f / 180 * Math.PI) * Math.sin((start - meteorStartTime) * 1.0f / meteorTime * Math.PI));
                    endPoint.y = (int) (startPoint.y + length * Math.cos(angle * 1.0f / 180 * Math.PI) * Math.sin((start - meteorStartTime) * 1.0f / meteorTime * Math.PI));
                } else {
                    startPoint.x = (int) (endPoint.x + length * Math.sin(angle * 1.0f / 180 * Math.PI) * Math.sin((start - meteorStartTime) * 1.0f / meteorTime * Math.PI));
                    startPoint.y = (int) (endPoint.y - length * Math.cos(angle * 1.0f / 180 * Math.PI) * Math.sin((start - meteorStartTime) * 1.0f / meteorTime * Math.PI));
                }
            }
        }
    }


    private void draw() {
        if (mCanvas != null) {
            // CLEAR sets every pixel to transparent so nothing from the previous frame remains.
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            //LinearGradient 线性渐变 ，建立一个线性梯度的渲染器
            mPaint.setShader(new LinearGradient(getMeasuredWidth() / 2, getMeasuredHeight(), getMeasuredWidth() / 2, 0, new int[]{
                    0xffd500f9, 0xff6200ea, 0xff000000}, null, Shader.TileMode.CLAMP));
            mPaint.setStyle(Paint.Style.FILL);
            mCanvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

            mPaint.setShader(null);
            mPaint.setColor(Color.WHITE);
            // The moon's center sits 6 moon radii left of the right edge and 2 radii down.
            mCanvas.drawCircle(getMeasuredWidth()
                    - 6 * moonRadius, 2 * moonRadius, moonRadius, mPaint);


            // With CLEAR this second disc, shifted 20 px right and 20 px up, erases moon and
            // gradient alike to transparent, which leaves a white crescent.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            mCanvas.drawCircle(getMeasuredWidth() - 6 * moonRadius + 20, 2 * moonRadius - 20, moonRadius, mPaint);

            // Reset so later draws blend normally again.
            mPaint.setXfermode(null);

            mPaint.setColor(Color.WHITE);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            // The lines sit 30, 60, 90 and 120 px from the right edge and run from the top down to
            // line1 through line4, where the stars are centered.
            mCanvas.drawLine(getMeasuredWidth() - 30, 0, getMeasuredWidth() - 30
                    , line1, mPaint);
            mCanvas.drawLine(getMeasuredWidth() - 60, 0, getMeasuredWidth() - 60
                    , line2, mPaint);
            mCanvas.drawLine(getMeasuredWidth() - 90, 0, getMeasuredWidth() - 90
                    , line3, mPaint);
            mCanvas.drawLine(getMeasuredWidth() - 120, 0, getMeasuredWidth() - 120
                    , line4, mPaint);

            drawStar(getMeasuredWidth() - 30, line1, 0);
            drawStar(getMeasuredWidth() - 60, line2, rotateAngle1);
            drawStar(getMeasuredWidth() - 90, line3, rotateAngle2);
            drawStar(getMeasuredWidth() - 120, line4,  0);

            drawMeteor();
        }
    }


    private void drawStar(int startX, int startY, int angle) {
        Path path = new Path();
        for (int i = 0; i < 5; i++) {
            // Outer tips start at −90 degrees, straight up when angle is 0, and are 72 degrees
            // apart.
            double radians = (((i * 72 - 90 + angle) * 1.0f / 180) * Math.PI);
            outStarPoint[i].x = (int) (startX + outStarRadius * Math.cos(radians));
            outStarPoint[i].y = (int) (startY + outStarRadius * Math.sin(radians));
        }

        for (int i = 0; i < 5; i++) {
            // Inner points start at +90 degrees; index (i + 3) % 5 lies at 90 + 216 + 72i degrees,
            // which is 36 degrees past outer tip i, so the path alternates tip and notch around
            // the star.
            double radians = (( (i * 72 + 90 + angle) * 1.0f / 180) * Math.PI);
            inStarPoint[i].x = (int) (startX + inStarRadius * Math.cos(radians));
            inStarPoint[i].y = (int) (startY + inStarRadius * Math.sin(radians));
        }

        path.moveTo(outStarPoint[0].x, outStarPoint[0].y);
        for (int i = 0; i < 5; i++) {
            path.lineTo(outStarPoint[i].x, outStarPoint[i].y);
            path.lineTo(inStarPoint[(i + 3) % 5].x, inStarPoint[(i + 3) % 5].y);
        }
        // The fill closes the path back to the first tip.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.YELLOW);
        mCanvas.drawPath(path, mPaint);
    }

    /**
     * 绘制流星
     */
    private void drawMeteor() {
        // Half-transparent white for the dots and the flash cross; the meteor's shader overrides
        // it.
        mPaint.setColor(0x88ffffff);

        mPaint.setStyle(Paint.Style.FILL);
        // Steps by two over the interleaved x, y pairs; each radius comes from the even slot.
        for (int i = 0; i < meteorPoint.length - 1; i = i + 2) {
            mCanvas.drawCircle(meteorPoint[i], meteorPoint[i + 1], meteorRadius[i], mPaint);
        }
        if (isFlashing) {
            // The horizontal arm reaches meteorSize left of the point and a random 0 to meteorSize
            // to the right, so it flickers; the vertical arm does the same up and down. The + 1
            // keeps the bound positive when meteorSize is 0. These strokes use the 1 px width set
            // in draw.
            mCanvas.drawLine(meteorPoint[currentMeteor] - meteorSize, meteorPoint[currentMeteor + 1], meteorPoint[currentMeteor]
                    + mRandom.nextInt(meteorSize + 1), meteorPoint[currentMeteor + 1], mPaint);
            mCanvas.drawLine(meteorPoint[currentMeteor], meteorPoint[currentMeteor + 1] - meteorSize, meteorPoint[currentMeteor]
                    , meteorPoint[currentMeteor + 1] + mRandom.nextInt(meteorSize + 1), mPaint);
        }

        mPaint.setStrokeWidth(meteorWidth);
        if (isMeteoring) {
            // The gradient runs from a translucent gray at the tail to opaque white at the head.
            mPaint.setShader(new LinearGradient(startPoint.x, startPoint.y, endPoint.x, endPoint.y
                    , 0x77777777, 0xffffffff, Shader.TileMode.CLAMP));
            mCanvas.drawLine(startPoint.x, startPoint.y, endPoint.x, endPoint.y, mPaint);
            // Removed so the paint carries no shader into later draws.
            mPaint.setShader(null);
        }

    }
}
