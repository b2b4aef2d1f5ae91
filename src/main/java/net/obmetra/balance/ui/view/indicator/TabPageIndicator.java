package net.obmetra.balance.ui.view.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pager's tab strip; the ViewPagerIndicator base shows the icons of an IconPagerAdapter.
 */
public class TabPageIndicator extends com.viewpagerindicator.TabPageIndicator {

    public TabPageIndicator(Context context) {
        super(context);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
