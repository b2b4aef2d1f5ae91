package net.obmetra.balance.activity.base;

import android.content.res.Configuration;
import android.os.Bundle;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import net.obmetra.balance.NavigationHelper;
import net.obmetra.balance.NavigationHelper_;

/**
 * Base of the app's screens. Subclasses call init(true) in their constructor to get the action
 * bar's navigation list.
 */
public abstract class NavigatableFragmentActivity extends SherlockFragmentActivity {
    // == properties ==
    private boolean navigation;
    private NavigationHelper navigationHelper;

    // == public methods ==
    protected void init(boolean navigation) {
        this.navigation = navigation;
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (navigation) {
            navigationHelper = NavigationHelper_.getInstance_(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (navigationHelper != null) {
            navigationHelper.updateEnableMeasurement();
            // Back at the front, a screen that shows the list shows its own entry again.
            if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                navigationHelper.select();
            }
        }
    }
}
