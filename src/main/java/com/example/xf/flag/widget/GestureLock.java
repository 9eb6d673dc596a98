/*
 * Implements a 3x3 pattern lock. Touch events collect the indices of the grid points the finger
 * passes over into a digit string. The draw pass paints gray inner circles, the route lines up to
 * the finger, and white outer circles with a stronger shadow on chosen points. On lift, a pattern
 * of fewer than four points is marked wrong; otherwise the listener receives it and is asked to
 * verify it, and a rejection turns the route and shadows to the error color. A one-second animator
 * then keeps the result on screen before its end callback clears the route and password.
 */
package com.example.xf.flag.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.example.xf.flag.R;
import com.example.xf.flag.util.ColorUtils;
import com.example.xf.flag.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class GestureLock extends View {

    /**
     * Centers of the nine points in row-major order; index i appears as the digit i in password.
     */
    private List<Point> points;
    private List<Point> routePoints;
    private Paint innerPaint,  outerPaint, routePaint;
    private float outerRadius, maxInterval, maxInnerRadius, fingerX, fingerY;
    private Path innerPath;
    private ValueAnimator animator;
    private OnLockListener listener;
    private boolean isMoving, inCorrect;
    private String password;
    /**
     * Lets the animator's end callback request a redraw through the looper of the thread that
     * built the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
        }
    };

    public interface OnLockListener {
        void onGetPassword(String password);

        boolean onVerifyPassword(String password);
    }

    public void setOnLockListener(OnLockListener onLockListener) {
        this.listener = onLockListener;
    }

    public GestureLock(Context context) {
        this(context, null, 0);
    }

    public GestureLock(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GestureLock(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        maxInterval = CommonUtils.dpToPixel(40f);
        maxInnerRadius = CommonUtils.dpToPixel(30f);
        password = "";
        inCorrect = false;
        points = new ArrayList<>();
        routePoints = new ArrayList<>();
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        innerPaint.setColor(0xffebebeb);
        outerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        outerPaint.setColor(Color.WHITE);
        routePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        routePaint.setColor(ColorUtils.getColorPrimary());
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeCap(Paint.Cap.ROUND);
        routePaint.setStrokeJoin(Paint.Join.ROUND);
        innerPath = new Path();
        // A constant-value animator used only as a one-second timer; its end listener resets the
        // gesture state.
        animator = ValueAnimator.ofFloat(0.0f).setDuration(1000);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isMoving = false;
                routePoints.clear();
                password = "";
                handler.sendEmptyMessage(0);
            }
        });
        // drawOuter puts shadow layers on circles, which depend on software rendering.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        outerRadius = maxInnerRadius - CommonUtils.dpToPixel(5f);
        routePaint.setStrokeWidth(maxInnerRadius / 2);
        points.clear();
        innerPath.reset();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The grid spans six radii plus four gaps and is centered: with radius 90, gap 120
                // and width 1080 it spans 1020 and starts at 30, so the column centers fall at
                // 240, 540 and 840.
                points.add(new Point((int) ((getWidth() - (6 * maxInnerRadius + 4 * maxInterval)) / 2 + maxInterval + maxInnerRadius + (maxInterval + maxInnerRadius * 2) * j),
                        (int) ((getHeight() - (6 * maxInnerRadius + 4 * maxInterval)) / 2 + maxInterval + maxInnerRadius + (maxInterval + maxInnerRadius * 2) * i)));
            }
        }
        for (int i = 0; i < 9; i++) {
            Point point = points.get(i);
            // The nine inner circles go into one path so onDraw fills them all with a single call.
            innerPath.addCircle(point.x, point.y, maxInnerRadius, Path.Direction.CCW);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(innerPath, innerPaint); // 绘制内圆
        drawRoute(canvas);
        drawOuter(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Never reports less than the grid's full extent, whatever the spec mode.
        setMeasuredDimension(Math.max(MeasureSpec.getSize(widthMeasureSpec), (int) (6 * maxInnerRadius + 4 * maxInterval)),
                Math.max(MeasureSpec.getSize(heightMeasureSpec), (int) (6 * maxInnerRadius + 4 * maxInterval)));
    }

    // 绘制各点之间的连线
    private void drawRoute(Canvas canvas) {
        if (isMoving && routePoints.size() > 0) {
            routePaint.setColor(inCorrect ? ContextCompat.getColor(getContext(), R.color.color_no_finished) : ColorUtils.getColorPrimary());
            // end starts at the first point so a one-point route still draws its segment to the
            // finger.
            Point start = routePoints.get(0), end = routePoints.get(0);
            for (int i = 0; i < routePoints.size() - 1; i++) {
                start = routePoints.get(i);
                end = routePoints.get(i + 1);
                canvas.drawLine(start.x, start.y, end.x, end.y, routePaint);
            }
            canvas.drawLine(end.x, end.y, fingerX, fingerY, routePaint);
        }
    }

    // 绘制外圆
    private void drawOuter(Canvas canvas) {
        for (int i = 0; i < 9; i++) {
            Point point = points.get(i);
            // Indices are single digits, so the substring test matches exactly one point.
            if (password.contains(i + "")) {
                outerPaint.setShadowLayer(15f, 2, 2, inCorrect ? ContextCompat.getColor(getContext(), R.color.color_no_finished) : 0xff333333);
            } else {
                outerPaint.setShadowLayer(3f, 1, 1, 0xff666666);
            }
            canvas.drawCircle(point.x, point.y, outerRadius, outerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fingerX = event.getX();
        fingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator.isRunning()) {
                    // end() runs the end listener at once, clearing the previous route before the
                    // new gesture begins.
                    animator.end();
                }
                isMoving = true;
                password = "";
                inCorrect = false;
                addPoint();
                break;
            case MotionEvent.ACTION_MOVE:
                addPoint();
                break;
            case MotionEvent.ACTION_UP:
                if (password.length() > 0) {
                    // Snaps the trailing segment to the last chosen point so it collapses rather
                    // than following the lifted finger.
                    fingerX = routePoints.get(routePoints.size() - 1).x;
                    fingerY = routePoints.get(routePoints.size() - 1).y;
                }
                if (password.length() < 4) {
                    inCorrect = true;
                } else if (listener != null) {
                    listener.onGetPassword(password);
                    if (!listener.onVerifyPassword(password)) {
                        inCorrect = true;
                    }
                }
                // isMoving stays true while the timer runs, so the finished route stays visible,
                // in the error color if it was rejected.
                animator.start();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A taken-over gesture is dropped with its route, so the next one starts clean.
                isMoving = false;
                routePoints.clear();
                password = "";
                break;
        }
        invalidate();
        return true;
    }

    // 将手指滑到的点坐标放至集合
    private void addPoint() {
        int index = getIndexByCoordinate(fingerX, fingerY);
        if (index != -1) {
            // Each point can be chosen once; passing over it again adds nothing.
            if (!password.contains(index + "")) {
                routePoints.add(points.get(index));
                password += index;
            }
        }
    }

    /**
     * 根据当前手指所在坐标判断该坐标是否在9个点的内圆范围内, 在返回该内圆点的索引, 不在则返回 -1
     *
     * @param x 手指所在横坐标
     * @param y 手指所在纵坐标
     */
    private int getIndexByCoordinate(float x, float y) {
        // Returns the first point whose inner radius contains the finger; with a positive gap the
        // circles don't overlap, so at most one can match.
        for (int i = 0; i < 9; i++) {
            Point point = points.get(i);
            double distance = Math.sqrt(Math.pow(Math.abs(point.x - x), 2) + Math.pow(Math.abs(point.y - y), 2));
            if (distance <= maxInnerRadius) {
                return i;
            }
        }
        return -1;
    }
}
