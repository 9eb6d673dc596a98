/*
 * Makes a FloatingActionButton inside a CoordinatorLayout hide when content scrolls forward and
 * reappear when it scrolls back. onStartNestedScroll accepts vertical nested scrolls, and
 * onNestedScroll then uses the sign of the consumed vertical distance to choose hide or show.
 */
package com.example.xf.flag.behavior;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * 滚动时隐藏/显示FloatingActionButton
 */
public class FloatingActionButtonScrollBehavior extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) constructor lets the behavior be named in a layout's
     * layout_behavior attribute and created when the layout is inflated.
     */
    public FloatingActionButtonScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View directTargetChild, @NonNull View target, int nestedScrollAxes, int type) {
        // 竖直方向的滚动
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL) || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull FloatingActionButton child, @NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // A positive dyConsumed (content moved toward later items) hides a visible button, and a
        // negative one shows a hidden one; zero changes nothing.
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        //  dyConsumed 表示消耗的dy      dyUnconsumed表示消耗之后剩下的dy
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            // 内部实现了动画
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    // The show branch fires only when visibility is INVISIBLE, so the hidden
                    // button is left in exactly that state.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() == View.INVISIBLE) {
            //    内部实现了动画
            child.show();
        }
    }
}
