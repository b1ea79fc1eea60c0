/*
 * A ViewPager whose paging can be turned off through a static flag, and which never counts the
 * timer text or repeat-flip views as scrollable children.
 */
package com.lansabex.stopwatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    /**
     * Static, so every instance shares it, and each new pager resets it to true.
     */
    public static boolean swipeEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        swipeEnabled = true;
    }

    @Override
    public boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        // For these ids the pager reports no scrollable content, so a horizontal drag that starts
        // on them can still change pages; other views defer to ViewPager.
        int viewId = view.getId();
        return viewId != R.id.txt_timer && viewId != R.id.txt_timer_time_seconds && viewId != R.id.flip_repeat_card && viewId != R.id.flip_repeat_row && super.canScroll(view, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While swipeEnabled is false the pager neither intercepts nor consumes touches, so they
        // stay with child views.
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
