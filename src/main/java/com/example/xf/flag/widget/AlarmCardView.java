/*
 * A CardView that erases a circle where its first nested StateView sits. On the first onDraw it
 * searches its child tree depth-first for a StateView. It then shifts that view's bounds into this
 * card's coordinates by adding the offset of each container between them. On every draw it clears
 * that circle with a CLEAR xfermode, which erases the background already painted there, and then
 * lets the card draw itself.
 */
package com.example.xf.flag.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class AlarmCardView extends CardView {
    private Rect stateViewRect;
    private StateView stateView;
    private Paint paint = new Paint(Paint.DITHER_FLAG|Paint.ANTI_ALIAS_FLAG);

    public AlarmCardView(Context context) {
        this(context, null);
    }

    public AlarmCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlarmCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // CLEAR needs an offscreen layer so that it erases only this view's pixels; a software
        // layer provides one.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lookup result is kept after the first success; while no StateView is found, every
        // draw searches again.
        if (stateView == null) {
            stateView = getStateView(this);
            if (stateView != null) {
                stateViewRect = new Rect();
                stateView.getBounds(stateViewRect);
                getRectOfStateView(stateView, stateViewRect);
            }
        }
        if (stateView != null) {
            // The radius is half the width with integer division, e.g. a 41 px wide rect centred
            // at (100, 60) clears a circle of radius 20.
            canvas.drawCircle(stateViewRect.centerX(), stateViewRect.exactCenterY(), stateViewRect.width() / 2, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * 递归组合间的视图， 只能是 StateView
     */
    private StateView getStateView(View view) {
        if (view == null) {
            return null;
        }
        // This is checked before the ViewGroup case, so a StateView that is itself a container is
        // returned and not searched into.
        if (view instanceof StateView) {
            return (StateView) view;
        }
        if (view instanceof ViewGroup) {
            StateView retview = null;
            ViewGroup viewGroup = (ViewGroup) view;
            int chidCount = viewGroup.getChildCount();
            // Children are tried in index order and the first match found anywhere below them
            // wins.
            for (int i = 0; i < chidCount; i++) {
                retview = getStateView(viewGroup.getChildAt(i));
                if (retview != null) {
                    return retview;
                }
            }
        }
        return null;
    }

    /**
     * 计算 StateView 相对于 外层 AlarmCardView 的位置
     */
    private void getRectOfStateView(View view, Rect rect) {
        if (view == null) {
            return;
        }
        // Recursion stops once the view's parent is this card, so every container below the card
        // adds its offset but the card adds none.
        if (view.getParent() == this) {
            return;
        }
        // Adds this parent's position within its own parent, moving the rect up one level.
        ViewGroup layout = (ViewGroup) view.getParent();
        rect.left += layout.getLeft();
        rect.top += layout.getTop();
        rect.right += layout.getLeft();
        rect.bottom += layout.getTop();
        getRectOfStateView(layout, rect);
    }
}
