/*
 * Shows a drawable through an image matrix, first fitted or filled and centred, then moved by drag
 * and pinch and zoomed by double tap. Touch handling rebuilds the working matrix from a base
 * matrix saved at gesture start, so each move is relative to where the gesture began. On release,
 * checkPosition sets a translation target; onDraw animates toward the target scale and translation
 * about midPoint, starting from the base matrix. A double tap zooms in twice, doubling each time,
 * then the next one returns to the initial scale; a single tap is forwarded as a click. A listener
 * is asked to intercept during pinches and during drags where the image has not reached its edge.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

public class ScaleImageView extends AppCompatImageView {
    public static final int TYPE_FIT_CENTER = 0;
    public static final int TYPE_FULL_CENTER = 1;
    private static final int MODE_DRAG = 1;
    private static final int MODE_ZOOM = 2;
    private int scaleType = TYPE_FIT_CENTER;    //图片进入时的形态(占满长边或短边)
    /**
     * Finger distance when the second pointer went down; pinch scale is the current distance over
     * this.
     */
    private float startDis;
    private PointF startPoint;
    private PointF midPoint;
    private int mode = 0;
    /**
     * Working matrix applied to the view on every event.
     */
    private Matrix matrix;
    /**
     * Base matrix saved at gesture start; both moves and animation frames are rebuilt from it.
     */
    private Matrix currentMatrix;
    /**
     * Matrix values: indices 0 and 4 are the x and y scale, 2 and 5 the x and y translation.
     */
    private float[] values;
    private float lastX, lastY;
    /**
     * Animation length in milliseconds.
     */
    private long startTime, duration = 300;
    private OnEventInterceptListener interceptListener;
    /**
     * Animation target: a scale relative to the base matrix applied about midPoint, followed by a
     * translation.
     */
    private float desScale, desTX, desTY;
    /**
     * isNextDoubleTapScale means the next double tap zooms in; two zoom-ins or a pinch clear it.
     */
    private boolean isAnimating, isDoubleTaping, isNextDoubleTapScale = true;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    private float imageWidth, imageHeight, initScale;
    private int doubleTapCount;
    private boolean isLastZoom;
    private GestureDetector gestureDetector;

    public ScaleImageView(Context context) {
        this(context, null);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Matrix scale type is needed for setImageMatrix to take effect.
        setScaleType(ImageView.ScaleType.MATRIX);
        startPoint = new PointF();
        midPoint = new PointF();
        matrix = new Matrix();
        currentMatrix = new Matrix();
        values = new float[9];
        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only a single tap not followed by a second one arrives here and is passed on as
                // a click.
                callOnClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                isDoubleTaping = true;
                currentMatrix.getValues(values);
                // On-screen size after the coming zoom, or the current size when the next tap
                // resets.
                float y = values[4] * imageHeight * (isNextDoubleTapScale ? 2 : 1);
                float x = values[0] * imageWidth * (isNextDoubleTapScale ? 2 : 1);
                // On an axis where the image stays smaller than the view, the zoom is about the
                // view centre so it stays centred; otherwise it is about the tapped point.
                if (y < getHeight()){
                    midPoint.y = getHeight()/2;
                }else {
                    midPoint.y = e.getY();
                }
                if (x < getWidth()){
                    midPoint.x = getWidth()/2;
                }else {
                    midPoint.x = e.getX();
                }

                if (!isNextDoubleTapScale) {
                    // Ratio back to the initial scale; e.g. current scale 4 with initScale 1 gives
                    // 0.25.
                    desScale = initScale / values[0];
                    Log.i("xf", "-----------------------currentMatrix: " + matrix.toShortString());
                    Log.i("xf", "-----------------------initScale: " + initScale);
                    Log.i("xf", "-----------------------desScale: " + desScale);
                    // Scaling about midPoint moves the left edge to midPoint.x + (tx - midPoint.x)
                    // * desScale; adding this desTX leaves it at (width - imageWidth * initScale)
                    // / 2, the centred position. The same holds vertically.
                    desTX = (getWidth() - imageWidth*(initScale)) / 2 - (values[2] - midPoint.x) * desScale - midPoint.x;
                    desTY = (getHeight() - imageHeight*(initScale)) / 2 - (values[5] - midPoint.y) * desScale - midPoint.y;
                    doubleTapCount = 0;
                    isNextDoubleTapScale = true;
                    Log.i("xf", "-----------------------------reset");
                } else {
                    // Each zoom-in doubles the current scale, with no extra translation.
                    desScale = 2;
                    desTY = 0;
                    desTX = 0;
                    doubleTapCount++;
                    // After two zoom-ins (4x the scale at the first), the next double tap resets.
                    if (doubleTapCount == 2) {
                        isNextDoubleTapScale = false;
                    }
                }
                // onDraw runs the animation frame by frame from here.
                isAnimating = true;
                startTime = System.currentTimeMillis();
                invalidate();
                return true;
            }

        });
    }

    /**
     * Int overload, separate from ImageView's setScaleType(ScaleType), taking TYPE_FIT_CENTER or
     * TYPE_FULL_CENTER; it re-fits at once.
     */
    public void setScaleType(int type) {
        scaleType = type;
        fitCenter();
    }

    public void setEventInterceptListener(OnEventInterceptListener listener) {
        interceptListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isAnimating) {
            float ratio = (System.currentTimeMillis() - startTime) * 1.0f / duration;
            ratio = Math.min(1, ratio);
            if (ratio >= 1) {
                isAnimating = false;
                isDoubleTaping = false;
                ratio = 1;
            }
            // Interpolated so the motion eases in and out.
            ratio = accelerateDecelerateInterpolator.getInterpolation(ratio);
            Log.i("xf", "----------------matrix: "+currentMatrix);
            // Each frame starts from the base matrix so steps do not compound; scale moves from 1
            // to desScale, e.g. desScale 2 at ratio 0.5 gives 1.5.
            matrix.set(currentMatrix);
            Log.i("xf", "---------------scale: "+(1 + ratio * (desScale - 1)));
            matrix.postScale(1 + ratio * (desScale - 1), 1 + ratio * (desScale - 1), midPoint.x, midPoint.y);
            matrix.postTranslate(ratio * desTX, ratio * desTY);
            setImageMatrix(matrix);
        }
        // Keeps requesting frames until the ratio reaches 1.
        if(isAnimating){
            invalidate();
        }
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable is re-fitted; fitCenter skips calls made before the constructor has
        // created matrix.
        fitCenter();
    }

    private void fitCenter() {
        Drawable drawable = getDrawable();
        // Before layout, width and height are 0, so initScale is 0 until onSizeChanged calls this
        // again.
        if (drawable != null && matrix != null) {
            imageWidth = drawable.getIntrinsicWidth();
            imageHeight = drawable.getIntrinsicHeight();
            if (scaleType == TYPE_FIT_CENTER) {
                // Example: view 1080x1920, image 2160x1080: min(0.5, 1.78) = 0.5 shows it at
                // 1080x540, moved down (1920 - 540) / 2 = 690.
                initScale = Math.min(getWidth() * 1.0f / imageWidth, getHeight() * 1.0f / imageHeight);
            } else if (scaleType == TYPE_FULL_CENTER) {
                initScale = Math.max(getWidth() * 1.0f / imageWidth, getHeight() * 1.0f / imageHeight);
            }
            matrix.setScale(initScale, initScale);
            matrix.postTranslate((getWidth() - imageWidth * initScale) / 2, (getHeight() - imageHeight * initScale) / 2);
            setImageMatrix(matrix);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                // A touch during a double-tap zoom does not stop that animation.
                if (!isDoubleTaping) {
                    isAnimating = false;
                }
                lastX = event.getX();
                lastY = event.getY();
                mode = MODE_DRAG;
                // A running double-tap zoom keeps its base matrix, as ACTION_UP does.
                if (!isDoubleTaping) {
                    currentMatrix.set(getImageMatrix());
                }
                startPoint.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                isLastZoom = true;
                mode = MODE_ZOOM;
                startDis = distance(event);
                // Pinches with fingers 10px or closer are ignored, which avoids huge scale ratios
                // from a tiny start distance.
                if (startDis > 10f) {
                    calculateMidPoint(event);
                    currentMatrix.set(getImageMatrix());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move rebuilds from the base, so dis / startDis is the scale since the pinch
                // began.
                matrix.set(currentMatrix);
                if (mode == MODE_ZOOM) {
                    if (interceptListener != null) {
                        interceptListener.requestInterceptEvent();
                    }
                    // After a pinch, the next double tap resets instead of zooming in.
                    isNextDoubleTapScale = false;
                    float dis = distance(event);
                    if (dis > 10f && startDis > 10f) {
                        float scale = dis / startDis;
                        matrix.postScale(scale, scale, midPoint.x, midPoint.y);
                    }
                }

                // After the pointer count changes, the drag origin moves to the current point so
                // the image does not jump.
                if (isLastZoom) {
                    startPoint.set(event.getX(), event.getY());
                    isLastZoom = false;
                }
                // The drag offset is measured from startPoint, not from the previous move.
                float dx = event.getX() - startPoint.x;
                float dy = event.getY() - startPoint.y;
                matrix.postTranslate(dx, dy);

                matrix.getValues(values);
                // Interception is requested unless, on either axis, the image edge already lies on
                // or inside the view edge the finger moves away from.
                if (!(values[2] >= 0 && event.getX() - lastX > 0)    //未拖拽到边缘时拦截事件，拖到边缘时交给父级控件（如ViewPager）处理
                        && !(getWidth() - values[2] >= values[0] * imageWidth && event.getX() - lastX < 0)
                        && !(values[5] >= 0 && event.getY() - lastY > 0)
                        && !(getHeight() - values[5] >= values[4] * imageHeight && event.getY() - lastY < 0)
                        && interceptListener != null) {
                    interceptListener.requestInterceptEvent();
                }

                lastX = event.getX();
                lastY = event.getY();
                break;
            // Falls through to ACTION_POINTER_UP, so a final release also saves the base matrix
            // and clears the mode.
            case MotionEvent.ACTION_UP:
                if (!isDoubleTaping) {
                    // A finished drag or pinch snaps back into bounds by animation.
                    checkPosition();
                }
            case MotionEvent.ACTION_POINTER_UP:
                isLastZoom = true;
                if (!isDoubleTaping) {
                    currentMatrix.set(matrix);
                }
                mode = 0;
                break;
        }
        // Applied on every event, including a down that only copied the base matrix.
        setImageMatrix(matrix);
        // The detector sees every event after this view's own handling, to find single and double
        // taps.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Sets a translation-only target (desScale 1): on each axis an image smaller than the view is
     * centred; otherwise a gap at the top or left, or else at the bottom or right, is closed.
     */
    private void checkPosition() {
        matrix.getValues(values);
        desScale = 1;
        float imageHeight = this.imageHeight * values[4];
        float imageWidth = this.imageWidth * values[0];
        desTY = 0;
        desTX = 0;
        if (imageHeight < getHeight()) {    //当图片长度小于控件长度
            // Example: view height 1920, image height 1000, top at 300: desTY = 460 - 300 = 160.
            desTY = (getHeight() - imageHeight) / 2 - values[5];
        } else if (values[5] > 0) {
            desTY = -values[5];
        } else if (-values[5] + getHeight() > imageHeight) {
            desTY = -values[5] + getHeight() - imageHeight;
        }
        if (imageWidth < getWidth()) {     //当图片宽度小于控件宽度
            desTX = (getWidth() - imageWidth) / 2 - values[2];
        } else if (values[2] > 0) {
            desTX = -values[2];
        } else if (-values[2] + getWidth() > imageWidth) {
            desTX = -values[2] + getWidth() - imageWidth;
        }

        // The animation only runs when a shift is needed.
        if (desTX != 0 || desTY != 0) {
            isAnimating = true;
            startTime = System.currentTimeMillis();
            invalidate();
        }
    }

    private float distance(MotionEvent event) {
        // Uses only the first two pointers; callers run this only when at least two are down.
        float x = event.getX(1) - event.getX(0);
        float y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void calculateMidPoint(MotionEvent event) {

        midPoint.set((event.getX(1) + event.getX(0)) / 2, (event.getY(1) + event.getY(0)) / 2);
    }

    public interface OnEventInterceptListener {
        void requestInterceptEvent();
    }

}
