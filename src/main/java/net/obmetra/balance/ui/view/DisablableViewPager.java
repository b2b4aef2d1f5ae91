/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, both touch methods
 * return false without calling the pager's own handling. No swipe is tracked or intercepted, and
 * touches go to the pages' children.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DisablableViewPager extends ViewPager {

    private boolean isPagingEnabled = true;

    public DisablableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);

    }

    public void setPagingEnabled(boolean b) {
        this.isPagingEnabled = b;
    }
}
