/*
 * Hosts three fragments, each titled from a string resource, in a ViewPager, and ties the page
 * indicator to that pager once the views are bound.
 */
package net.obmetra.balance.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.PageIndicator;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.ui.fragments.FunctionTestCalibrationFragment_;
import net.obmetra.balance.ui.fragments.FunctionTestMainFragment_;
import net.obmetra.balance.ui.fragments.FunctionTestServiceFragment_;
import net.obmetra.balance.ui.fragments.adapters.BaseTabsAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(resName = "function_test")
public class FunctionTest extends BaseSensorFragmentActivity {

    @ViewById(resName = "function_test_pager")
    ViewPager viewPager;

    @ViewById(resName = "function_test_indicator")
    View indicator;

    FunctionTest() {
        init(true);
    }

    /**
     * Runs after view injection, so viewPager and indicator are set by the time this body runs.
     */
    @AfterViews
    void afterViews() {
        // Pages appear in the order they are added, so main is first and services last.
        BaseTabsAdapter adapter = new BaseTabsAdapter(getSupportFragmentManager(), getResources());
        adapter.add(FunctionTestMainFragment_.builder().build(), R.string.function_main);
        adapter.add(FunctionTestCalibrationFragment_.builder().build(), R.string.function_calibration);
        adapter.add(FunctionTestServiceFragment_.builder().build(), R.string.function_services);

        // The indicator view must implement PageIndicator, or the cast throws ClassCastException.
        viewPager.setAdapter(adapter);
        ((PageIndicator)indicator).setViewPager(viewPager);
    }
}
