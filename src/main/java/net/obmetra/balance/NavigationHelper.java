/*
 * Drives the action bar's drop-down list navigation for the activity it is bound to. After
 * injection it builds a MenuAdapter from three menu resources, installs itself as the list
 * callback, switches the bar to list mode and marks the entry for the hosting activity. When the
 * user picks an entry, onNavigationItemSelected starts the matching activity. The initial flag is
 * shared between afterInject, select and that callback, so that a selection change made by code is
 * swallowed once instead of relaunching an activity. The bound context must be a
 * NavigatableFragmentActivity, or getActionBar throws.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;

import net.obmetra.balance.activity.AndroidBalanceActivity;
import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.activity.Calculator_;
import net.obmetra.balance.activity.FunctionTest;
import net.obmetra.balance.activity.FunctionTest_;
import net.obmetra.balance.activity.Graphs;
import net.obmetra.balance.activity.Graphs_;
import net.obmetra.balance.activity.Measurement;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Media;
import net.obmetra.balance.activity.Media_;
import net.obmetra.balance.activity.Reports;
import net.obmetra.balance.activity.Reports_;
import net.obmetra.balance.activity.TagSymbols;
import net.obmetra.balance.activity.TagSymbols_;
import net.obmetra.balance.activity.ValveData;
import net.obmetra.balance.activity.ValveData_;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class NavigationHelper implements ActionBar.OnNavigationListener {
    // == static fields ==
    private static final String TAG = NavigationHelper.class.getSimpleName();

    // == injected properties ==
    @RootContext Context context;
    /**
     * Read in updateEnableMeasurement to decide whether the measurement entry is enabled.
     */
    @Pref BalancePrefs_ prefs;

    // == private properties ==
    private MenuAdapter adapter;
    /**
     * True means the next navigation callback comes from code, not the user; that callback clears
     * the flag and starts nothing.
     */
    private boolean initial;

    /**
     * Runs once context and prefs are set; the adapter must exist before updateEnableMeasurement
     * and select, because both look items up in it.
     */
    @AfterInject
    void afterInject() {
        // Set before the callbacks are installed, so the first callback the action bar sends does
        // not launch an activity.
        initial = true;
        ActionBar ab = getActionBar();
        // Prepare adapter
        adapter = new MenuAdapter(ab.getThemedContext(),
                new int[] {R.menu.navigator_home, R.menu.navigator, R.menu.navigator_end},
                R.layout.ab_spinner_item);
        adapter.setDropdownView(R.layout.ab_spinner_dropdown_item);
        // Configure action bar
        ab.setListNavigationCallbacks(adapter, this);
        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // The title and home icon are hidden so that the drop-down list takes their place.
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        // Other initializations
        updateEnableMeasurement();
        select();
    }

    /**
     * Throws IllegalArgumentException for any context that is not a NavigatableFragmentActivity,
     * so every method that touches the bar needs such a host.
     */
    private ActionBar getActionBar() {
        if (context instanceof NavigatableFragmentActivity) {
            return ((NavigatableFragmentActivity) context).getSupportActionBar();
        }
        throw new IllegalArgumentException("Context does not have getSupportActionBar");
    }

    /**
     * Enables or disables the measurement entry from the show_measurement_in_navigation
     * preference; it can be called again to reapply the current preference value.
     */
    public void updateEnableMeasurement() {
        adapter.getItemById(R.id.nav_measurement).setEnabled(prefs.show_measurement_in_navigation().get());
    }

    /**
     * Selects current activity
     */
    public void select() {
        // Zero means no entry matched, so the list is left untouched and only a warning is logged.
        // The instanceof chain is checked from the top, so the first matching activity class
        // decides the entry.
        long id = 0;
        if (context instanceof AndroidBalanceActivity)
            id = R.id.nav_balance;
        else if (context instanceof TagSymbols)
            id = R.id.nav_caption;
        else if (context instanceof FunctionTest)
            id = R.id.nav_circuit;
        else if (context instanceof Measurement)
            id = R.id.nav_measurement;
        else if (context instanceof Media)
            id = R.id.nav_media;
        else if (context instanceof ValveData)
            id = R.id.nav_database;
        else if (context instanceof Graphs)
            id = R.id.nav_histogram;
        else if (context instanceof Calculator)
            id = R.id.nav_kvcalculator;
        else if (context instanceof Reports)
            id = R.id.nav_report;
        else
            Log.w(TAG, "Navigator injected in unknown activity, can't select current item");
        // A list that shows another entry (the one picked here before) is set back, and the
        // callback of that change starts nothing.
        if (id != 0 && getActionBar().getSelectedNavigationIndex() != adapter.getPosById(id)) {
            initial = true;
            getActionBar().setSelectedNavigationItem(adapter.getPosById(id));
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // False is returned only for an id with no rule; disabled entries and the swallowed
        // code-driven callback still return true.
        boolean ok = true;
        if (initial) {
            initial = false;
        } else {
            // A disabled entry, such as the measurement entry while its preference is off, starts
            // nothing.
            if (adapter.getItem(itemPosition).isEnabled()) {
                if (itemId == R.id.nav_balance) {
                    // The clear-task and new-task flags start the home activity in a fresh task,
                    // dropping every activity stacked above it.
                    AndroidBalanceActivity_.intent(context)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK)
                            .start();
                } else if (itemId == R.id.nav_caption) {
                    TagSymbols_.intent(context).start();
                } else if (itemId == R.id.nav_circuit) {
                    FunctionTest_.intent(context).start();
                } else if (itemId == R.id.nav_database) {
                    ValveData_.intent(context).start();
                } else if (itemId == R.id.nav_histogram) {
                    Graphs_.intent(context).start();
                } else if (itemId == R.id.nav_kvcalculator) {
                    Calculator_.intent(context).start();
                } else if (itemId == R.id.nav_measurement) {
                    Measurement_.intent(context).start();
                } else if (itemId == R.id.nav_media) {
                    Media_.intent(context).start();
                } else if (itemId == R.id.nav_report) {
                    // Reorder-to-front brings an already running reports activity forward instead
                    // of stacking a new one.
                    Reports_.intent(context).flags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).start();
                } else {
                    Log.e(TAG, "Unknown navigation rule");
                    ok = false;
                }
            }
        }
        return ok;
    }
}
