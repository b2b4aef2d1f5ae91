/*
 * Options menu handling shared by sensor screens: the preferences and media items each start their
 * activity and report the item as handled.
 */
package net.obmetra.balance.activity.base;

import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.Media_;
import net.obmetra.balance.activity.Preferences_;

/**
 * Handles the items of R.menu.menu: preferences and media.
 */
public abstract class MenuProcessingActivity extends BaseSensorFragmentActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_preferences) {
            Preferences_.intent(this).start();
            return true;
        } else if (item.getItemId() == R.id.menu_media) {
            Media_.intent(this).start();
            return true;
        }
        // Any other item is left to the superclass to handle.
        return super.onOptionsItemSelected(item);
    }
}
