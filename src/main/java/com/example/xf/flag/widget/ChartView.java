/*
 * Renders a chart from an abstract ChartAdapter: axes, floor lines and labels, bars or line
 * series, per-item top labels, per-group bottom labels, and a legend. calculatePoints builds and
 * caches the geometry once per size or data change: origin, axis end points, one RectF per group
 * and item, and the axis, dash and arrow paths. Every draw reuses that cache. Touch drags and
 * Scroller flings move mOffsetX, which drawGraph clamps and adds to every x. startAnimation makes
 * the following draws grow each bar or point by an overshooting fraction. setAdapter gives the
 * adapter a back reference, so its notifyDataSetChanged can clear the cache.
 */
package com.example.xf.flag.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Scroller;

import com.example.xf.flag.R;
import com.example.xf.flag.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a grouped bar chart (type 0) or line chart (type 1) directly on its canvas. Groups run
 * along the X axis and scroll horizontally; items are the series within each group. onLayout
 * positions no child views; it only drops the geometry when the bounds change.
 */
public class ChartView extends ViewGroup {
    /**
     * Base spacing unit of 5dp; most gaps in the layout are one to three multiples of it.
     */
    private float mDefaultPadding;
    /**
     * Bottom-left corner of the plot; mXPoint is the right end of the X axis at the same y, and
     * mYPoint is the top of the Y axis at the same x.
     */
    private Point mOriginPoint;
    private Point mXPoint;
    private Point mYPoint;
    /**
     * mChartWidth is one bar's width, mItemInterval the distance between the left edges of
     * neighbouring bars in a group, and mGroupInterval the extra gap after each group.
     */
    private float mChartWidth, mItemInterval, mGroupInterval;
    private float lastX, lastY;
    private int mChartColor;
    private Paint mRetanglePaint, mTextPaint, mLinePaint;
    private List<List<RectF>> mChartRectList;
    private ChartAdapter mChartAdapter;
    private boolean mDrawDashLine;
    private VelocityTracker mVelocityTracker;
    private Scroller mScroller;
    /**
     * Horizontal scroll, kept in [-maxOffset, 0] by drawGraph; more negative values shift content
     * left.
     */
    private float mOffsetX;
    private Rect mTextBounds;
    private float mTextSize;
    private int mTextColor;
    private float mDefaultTextHeight;
    /**
     * Plot strip from the origin's x to the X axis end, full view height; bars and labels outside
     * it are clipped.
     */
    private Rect mClipBounds;
    private Paint mCoordinateAxisPaint;
    private Path mCoordinateAxisPath, mIndicatorPath, mDashLinePath;
    //animate
    private boolean animating;
    private long mStartTime;
    private long mDuration;
    /**
     * Animated height fraction; it starts at 0, so bars and points sit on the X axis until
     * startAnimation has run. OvershootInterpolator can push it past 1 before it settles at 1.
     */
    private float mFraction;
    private OvershootInterpolator overshootInterpolator;
    private int type;//0-图形 1-折线
    private GestureDetector mGestureDetector;

    public ChartView(Context context) {
        this(context, null);
    }

    public ChartView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDefaultPadding = CommonUtils.dpToPixel(5f);
        mItemInterval = CommonUtils.dpToPixel(20f);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChartView);
        mTextSize = ta.getDimension(R.styleable.ChartView_textSize, 0);
        mTextColor = ta.getColor(R.styleable.ChartView_textColor, Color.WHITE);
        mChartColor = ta.getColor(R.styleable.ChartView_chartColor, Color.WHITE);
        mChartWidth = ta.getDimension(R.styleable.ChartView_chartWidth, 0);
        mGroupInterval = ta.getDimension(R.styleable.ChartView_intervalOfEachGroup, 0);
        mItemInterval = ta.getDimension(R.styleable.ChartView_intervalOfEachBar, 0);
        mDrawDashLine = ta.getBoolean(R.styleable.ChartView_drawDashLine, true);
        type = ta.getInt(R.styleable.ChartView_chartType, 0);
        ta.recycle();
        mRetanglePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mLinePaint.setStrokeWidth(CommonUtils.dpToPixel(1));
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mTextPaint.setLinearText(true);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setColor(mTextColor);
        mCoordinateAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mCoordinateAxisPath = new Path();
        mDashLinePath = new Path();
        mIndicatorPath = new Path();
        mScroller = new Scroller(context);
        mTextBounds = new Rect();
        // Height of one sample glyph, used as the single text line height for all layout maths.
        mTextPaint.getTextBounds("字", 0, 1, mTextBounds);
        mDefaultTextHeight = mTextBounds.height();
        overshootInterpolator = new OvershootInterpolator();
        // Listener only consumes single taps and has no other effect.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        // A ViewGroup skips onDraw unless told otherwise.
        setWillNotDraw(false);
    }

    /**
     * Clears the cached geometry so the next draw lays out the new adapter's data.
     */
    public void setAdapter(@NonNull ChartAdapter adapter) {
        mChartAdapter = adapter;
        mChartRectList = null;
        adapter.chartView = this;
        invalidate();
    }

    /**
     * b is the changed flag; only a bounds change drops the cache.
     */
    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        if (b) {
            mChartRectList = null;
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mChartAdapter == null || mChartAdapter.getGroupCount() == 0) {
            String ns = "没有数据";
            mTextPaint.getTextBounds(ns, 0, ns.length(), mTextBounds);
            canvas.drawText(ns, (getWidth() - mTextBounds.width()) / 2, (getHeight() + mTextBounds.height()) / 2, mTextPaint);
        } else {
            if (animating) {
                // Progress comes from wall-clock time. For example, a 1000 ms duration with 250 ms
                // elapsed gives 0.25, which is then passed through the overshoot curve.
                float fraction = Math.min(1, (System.currentTimeMillis() - mStartTime) * 1.0f / mDuration);
                if (fraction >= 1) {
                    mFraction = 1;
                    animating = false;
                } else {
                    mFraction = overshootInterpolator.getInterpolation(fraction);
                }
            }
            // Geometry depends on getWidth()/getHeight(), so it is built lazily on the first draw
            // that has data. A new adapter, a data change or a new size clears mChartRectList, so
            // the next draw builds it again.
            if (mChartRectList == null && mChartAdapter != null) {
                calculatePoints();
            }
            drawAxis(canvas);
            drawGraph(canvas);
            drawDiscriptionText(canvas);
            // Keeps requesting frames until the fraction reaches 1.
            if (animating) {
                invalidate();
            }
        }
    }

    /**
     * Strokes the axes and ticks in the chart colour and the optional dashes, then fills the grey
     * arrowheads. It then places the floor, Y-axis and X-axis labels. It relies on calculatePoints
     * having run.
     */
    private void drawAxis(Canvas canvas) {
        //draw axis
        mCoordinateAxisPaint.setStyle(Paint.Style.STROKE);
        mCoordinateAxisPaint.setColor(mChartColor);
        canvas.drawPath(mCoordinateAxisPath, mCoordinateAxisPaint);
        if (mDrawDashLine) {
            canvas.drawPath(mDashLinePath, mCoordinateAxisPaint);
        }
        mCoordinateAxisPaint.setStyle(Paint.Style.FILL);
        mCoordinateAxisPaint.setColor(0xffa6a6a6);
        canvas.drawPath(mIndicatorPath, mCoordinateAxisPaint);
        //draw floor text
        float floorHeight = Math.max(0f, mOriginPoint.y - mYPoint.y - mDefaultPadding * 2 - mDefaultTextHeight - 1);
        int cnt = mChartAdapter.getFloorCount();
        float height = (int) (floorHeight / cnt);
        for (int i = 0; i < cnt; i++) {
            String str = mChartAdapter.getFloorText(i);
            mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
            // Centres the label horizontally in the space left of the tick marks.
            float x = (mOriginPoint.x - mDefaultPadding - mTextBounds.width()) / 2;
            float y = mOriginPoint.y - 1;
            // Moving the baseline down by half the text height centres the label on its tick.
            canvas.drawText(str, x, y - (i + 1) * height + mTextBounds.height() / 2, mTextPaint);
        }
        //draw Y axis text
        String str = mChartAdapter.getYAxisText();
        mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
        // Centred over the Y-axis tip, two padding units above it.
        canvas.drawText(str, mYPoint.x - mTextBounds.width() / 2, mYPoint.y - mDefaultPadding * 2, mTextPaint);
        //draw X axis text
        str = mChartAdapter.getXAxisText();
        mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
        // Placed right of the X-axis tip and centred vertically on the axis.
        canvas.drawText(str, mXPoint.x + mDefaultPadding * 2, mXPoint.y + mTextBounds.height() / 2, mTextPaint);
    }

    /**
     * Clips to the plot strip, clamps the scroll offset, and draws only the groups that can be
     * visible. For line charts, it draws one path per item through the visible groups.
     */
    private void drawGraph(Canvas canvas) {
        canvas.save();
        canvas.clipRect(mClipBounds);
        int cnt = mChartRectList.size();
        // For example, chartWidth 10, 3 items and itemInterval 20 give 10 + 2*20 = 50 px per
        // group.
        float groupWidth = mChartWidth + (mChartAdapter.getItemCount() - 1) * mItemInterval;
        // Content width minus the visible width. For example, 10 groups of 50 px, 2 paddings of 5
        // and 9 gaps of 30 give 780; with a 300 px clip that leaves 480, so mOffsetX stays in
        // [-480, 0].
        float maxOffset = cnt * groupWidth + mDefaultPadding * 2 + mGroupInterval * (cnt - 1) - mClipBounds.width();
        maxOffset = Math.max(0, maxOffset);
        mOffsetX = Math.max(Math.min(0, mOffsetX), -maxOffset);
        // Index of the first group not fully scrolled past. For example, offset -160 with an 80 px
        // stride gives 2. Line charts subtract one more so the path enters from the left edge.
        int start = Math.max(0, (int) (-mOffsetX / (mGroupInterval + groupWidth)) - type);
        // Enough groups to span the view width plus one, and one more for line charts so the path
        // leaves past the right edge.
        int end = Math.min(cnt, (int) (start + getWidth() / (mGroupInterval + groupWidth) + 1 + type));
        RectF rect = null;
        // Each item's path runs from the origin through the visible points at their animated
        // heights, then to the X-axis end. It is stroked in the item colour, then filled with a
        // vertical gradient that fades to translucent white.
        if (type == 1) {
            Path path = new Path();
            for (int j = 0; j < mChartAdapter.getItemCount(); j++) {
                path.reset();
                rect = mChartRectList.get(start).get(j);
                path.moveTo(mOriginPoint.x, mOriginPoint.y);
                for (int i = start; i < end; i++) {
                    rect = mChartRectList.get(i).get(j);
                    path.lineTo(rect.centerX() + mOffsetX, rect.top + (1 - mFraction) * rect.height());
                }
                path.lineTo(mXPoint.x, mXPoint.y);
                mLinePaint.setStyle(Paint.Style.STROKE);
                mLinePaint.setColor(mChartAdapter.getColor(j));
                mLinePaint.setShader(null);
                canvas.drawPath(path, mLinePaint);
                mLinePaint.setStyle(Paint.Style.FILL);
                // Gradient runs from the top of the bar area down to the view bottom.
                mLinePaint.setShader(new LinearGradient(0, mYPoint.y + mDefaultPadding * 2 + mDefaultTextHeight, 0, getHeight(), mChartAdapter.getColor(j), 0x55ffffff, Shader.TileMode.CLAMP));
                canvas.drawPath(path, mLinePaint);
            }
        }
        // Draws a dot or bar per item plus its top label, then the group's bottom label.
        for (int i = start; i < end; i++) {
            List<RectF> rects = mChartRectList.get(i);
            for (int j = 0; j < rects.size(); j++) {
                rect = rects.get(j);
                mRetanglePaint.setColor(mChartAdapter.getColor(j));
                if (type == 1) {
                    canvas.drawCircle(rect.centerX() + mOffsetX, rect.top + (1 - mFraction) * rect.height(), 5, mRetanglePaint);
                } else {
                    // Only the top moves with the animation. For example, a 100 px bar at fraction
                    // 0.5 has its top 50 px lower.
                    canvas.drawRect(rect.left + mOffsetX, rect.top + (1 - mFraction) * (rect.bottom - rect.top), rect.right + mOffsetX, rect.bottom, mRetanglePaint);
                }
                String str = mChartAdapter.getTopText(i, j);
                mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
                // Top label rides one padding above the animated top.
                canvas.drawText(str, rect.centerX() - mTextBounds.width() / 2 + mOffsetX, rect.top - mDefaultPadding + (1 - mFraction) * (rect.bottom - rect.top), mTextPaint);
            }
            String str = mChartAdapter.getBottomText(i);
            mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
            // Equals rect.right - groupWidth/2 - textWidth/2, where rect is the group's last item.
            // This centres the label under the whole group, just below the axis.
            canvas.drawText(str, (rect.right * 2 - groupWidth - mTextBounds.width()) / 2 + mOffsetX, rect.bottom + mTextBounds.height() + mDefaultPadding, mTextPaint);
        }
        canvas.restore();
    }

    /**
     * Draws the legend in the top-right corner: one colour swatch and text per item with non-empty
     * description text. Rows stack by textHeight + padding. Entries are counted the same way as
     * maxCnt in calculatePoints, which reserves that space above the Y axis.
     */
    private void drawDiscriptionText(Canvas canvas) {
        float width = 0;
        for (int i = 0; i < mChartAdapter.getItemCount(); i++) {
            String str = mChartAdapter.getDescriptionText(i);
            mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
            if (width < mTextBounds.width()) {
                width = mTextBounds.width();
            }
        }
        // Caps the text column at the view width minus three paddings. Zero width means there is
        // nothing to draw.
        width = Math.min(getWidth() - mDefaultPadding * 3, width);
        if (width == 0) {
            return;
        }
        int cnt = 0;
        for (int i = 0; i < mChartAdapter.getItemCount(); i++) {
            String str = mChartAdapter.getDescriptionText(i);
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            mRetanglePaint.setColor(mChartAdapter.getColor(i));
            mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
            // The swatch is two paddings wide and ends one padding left of the text column. Its
            // height is a padding above and below the middle of the row.
            canvas.drawRect(mXPoint.x - width - mDefaultPadding * 3, mDefaultPadding * (cnt + 1) + mDefaultTextHeight * cnt + mDefaultTextHeight / 2 - mDefaultPadding, mXPoint.x - width - mDefaultPadding, (mDefaultTextHeight + mDefaultPadding) * (cnt + 1) - mDefaultTextHeight / 2 + mDefaultPadding, mRetanglePaint);
            // Baseline at nine tenths of the line height below the row top.
            canvas.drawText(str, mXPoint.x - width, mDefaultPadding * (cnt + 1) + mDefaultTextHeight * (cnt) + mDefaultTextHeight * 9 / 10, mTextPaint);
            cnt++;
        }
    }

    /**
     * Restarts the animation from now. Each onDraw derives mFraction from the elapsed time.
     */
    public void startAnimation(long duration) {
        mDuration = duration;
        mStartTime = System.currentTimeMillis();
        animating = true;
        invalidate();
    }

    /**
     * Needs the view's size, so it runs from onDraw. Order matters: the origin is computed first,
     * the axis end points derive from it, and then the rects, clip and paths derive from those
     * three points.
     */
    private void calculatePoints() {
        String str = mChartAdapter.getYAxisText();
        mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
        int yAxisTextWidth = mTextBounds.width();

        //calc max width of floor text
        float maxFloorTextWidth = 0;
        for (int i = 0; i < mChartAdapter.getFloorCount(); i++) {
            String floorText = mChartAdapter.getFloorText(i);
            mTextPaint.getTextBounds(floorText, 0, floorText.length(), mTextBounds);
            if (maxFloorTextWidth < mTextBounds.width()) {
                maxFloorTextWidth = mTextBounds.width();
            }
        }
        // x is the larger of half the Y label width plus padding, or the widest floor label plus
        // three paddings, plus left padding. y leaves one text line and two paddings above the
        // bottom padding for the group labels.
        mOriginPoint = new Point((int) Math.max(yAxisTextWidth * 1.0f / 2 + mDefaultPadding + getPaddingLeft(), (int) (maxFloorTextWidth + mDefaultPadding * 3 + getPaddingLeft())), (int) (getHeight() - getPaddingBottom() - mDefaultTextHeight - mDefaultPadding * 2));
        //calculate y position of y axis
        int maxCnt = 0;
        for (int i = 0; i < mChartAdapter.getItemCount(); i++) {
            String text = mChartAdapter.getDescriptionText(i);
            if (TextUtils.isEmpty(text)) {
                continue;
            }
            maxCnt++;
        }
        // The Y-axis top sits below the legend rows. With 3 rows it is topPadding + 3 paddings +
        // 2*(textHeight + padding) + textHeight. It is capped at the origin so the axis never
        // points down.
        mYPoint = new Point(mOriginPoint.x, Math.min(mOriginPoint.y, (int) (getPaddingTop() + mDefaultPadding * 3 + Math.max(0, (mDefaultTextHeight + mDefaultPadding) * (maxCnt - 1)) + mDefaultTextHeight)));
        //calculate x position of x axis
        str = mChartAdapter.getXAxisText();
        mTextPaint.getTextBounds(str, 0, str.length(), mTextBounds);
        int xAxisTextWidth = mTextBounds.width();
        // Leaves room for the X label after the arrow, but never ends left of the origin.
        mXPoint = new Point(Math.max(mOriginPoint.x, (int) (getWidth() - getPaddingRight() - mDefaultPadding * 3 - xAxisTextWidth)), mOriginPoint.y);
        //calculate each rect by fraction
        float maxHeight = Math.max(0, mOriginPoint.y - mYPoint.y - mDefaultPadding * 2 - mDefaultTextHeight - 1);
        int groupCnt = mChartAdapter.getGroupCount();
        int itemCnt = mChartAdapter.getItemCount();
        mChartRectList = new ArrayList<>(groupCnt);
        for (int i = 0; i < groupCnt; i++) {
            List<RectF> list = new ArrayList<>(itemCnt);
            mChartRectList.add(list);
        }
        // Group stride: group width plus the gap between groups.
        float offset = mChartWidth + (mChartAdapter.getItemCount() - 1) * mItemInterval + mGroupInterval;
        for (int i = 0; i < groupCnt; i++) {
            List<RectF> list = mChartRectList.get(i);
            for (int j = 0; j < itemCnt; j++) {
                // Left is origin + stride*i + padding + itemInterval*j. Top maps a fraction of 1
                // to the top line and 0 to the axis; the min keeps negative fractions from
                // dropping below the axis. For example, fraction 0.5 with maxHeight 200 places the
                // top 100 px below the top line.
                list.add(new RectF(mOriginPoint.x + i * offset + mDefaultPadding + mItemInterval * j, Math.min(mOriginPoint.y, (mYPoint.y + mDefaultPadding * 2 + mDefaultTextHeight - 1) + (1 - mChartAdapter.getFraction(i, j)) * maxHeight), i * offset + mOriginPoint.x + mDefaultPadding + mItemInterval * j + mChartWidth, mOriginPoint.y));
            }
        }
        mClipBounds = new Rect(mOriginPoint.x, 0, mXPoint.x, getHeight());
        //calculate drawing path of coordinate axis
        mCoordinateAxisPath.reset();
        mDashLinePath.reset();
        mCoordinateAxisPath.moveTo(mOriginPoint.x, mOriginPoint.y);
        mCoordinateAxisPath.lineTo(mYPoint.x, mYPoint.y);
        mIndicatorPath.reset();
        // Filled triangle of one padding width pointing up above the Y-axis tip.
        mIndicatorPath.moveTo(mYPoint.x, mYPoint.y - mDefaultPadding);
        mIndicatorPath.rLineTo(-mDefaultPadding / 2, mDefaultPadding);
        mIndicatorPath.rLineTo(mDefaultPadding, 0);
        mIndicatorPath.rLineTo(-mDefaultPadding / 2, -mDefaultPadding);

        mCoordinateAxisPath.moveTo(mOriginPoint.x, mOriginPoint.y);
        mCoordinateAxisPath.lineTo(mXPoint.x, mXPoint.y);
        // Triangle pointing right beyond the X-axis tip.
        mIndicatorPath.moveTo(mXPoint.x + mDefaultPadding, mXPoint.y);
        mIndicatorPath.rLineTo(-mDefaultPadding, -mDefaultPadding / 2);
        mIndicatorPath.rLineTo(0, mDefaultPadding);
        mIndicatorPath.rLineTo(mDefaultPadding, -mDefaultPadding / 2);

        int cnt = mChartAdapter.getFloorCount();
        // One tick per floor boundary, i = 1..cnt, each extending one padding left of the Y axis.
        float height = maxHeight / cnt;
        for (int i = 1; i <= cnt; i++) {
            mCoordinateAxisPath.moveTo(mOriginPoint.x, mOriginPoint.y - i * height - 1);
            mCoordinateAxisPath.rLineTo(-mDefaultPadding, 0);
            // Dashes are 10 px on, 10 px off. For example, a 95 px axis gives number 9, so odd j =
            // 1, 3, 5, 7 draws segments at 10–20, 30–40, 50–60 and 70–80.
            int number = (mXPoint.x - mOriginPoint.x) / 10;
            for (int j = 1; j < number; j += 2) {
                mDashLinePath.moveTo(mOriginPoint.x + j * 10, mOriginPoint.y - i * height - 1);
                mDashLinePath.rLineTo(10, 0);
            }
        }
    }

    /**
     * Consumes every event. DOWN stops any fling. MOVE adds the x delta to mOffsetX and, when
     * horizontal motion is larger, stops the parent from intercepting. UP starts a fling from the
     * current offset. lastY is only set on DOWN, so vertical distance is measured from the press.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mGestureDetector.onTouchEvent(ev);
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(lastX - ev.getX()) > Math.abs(lastY - ev.getY())) {
                    requestDisallowInterceptTouchEvent(true);
                }
                mOffsetX += ev.getX() - lastX;
                lastX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, the unit Scroller.fling expects.
                mVelocityTracker.computeCurrentVelocity(1000);
                // Fling limits are effectively unbounded; drawGraph clamps the offset on each
                // frame instead.
                mScroller.fling((int) mOffsetX, 0, (int) mVelocityTracker.getXVelocity(), 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Runs during drawing; it copies the fling position into mOffsetX and asks for another frame
     * until the fling ends.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            mOffsetX = mScroller.getCurrX();
            invalidate();
        }
    }

    /**
     * Supplies the data: groups are columns along X, and items are series inside each group.
     * getFraction(group, item) is the bar height relative to the plot height. getColor(item)
     * colours that series' bars, lines and swatch.
     */
    public static abstract class ChartAdapter {
        private ChartView chartView;

        /**
         * Does nothing until setAdapter has linked a view; afterwards it drops the cached geometry
         * and redraws.
         */
        public void notifyDataSetChanged() {
            if (chartView != null) {
                chartView.mChartRectList = null;
                chartView.invalidate();
            }
        }

        public abstract int getFloorCount();

        public abstract int getGroupCount();

        public abstract int getItemCount();

        public abstract float getFraction(int x, int y);

        public abstract String getBottomText(int columnIndex);

        public abstract String getDescriptionText(int rowIndex);

        public abstract int getColor(int rowIndex);

        public abstract String getYAxisText();

        public abstract String getXAxisText();

        public abstract String getTopText(int x, int y);

        public abstract String getFloorText(int index);
    }
}
