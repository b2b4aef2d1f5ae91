/*
 * Opens the preferences screen from the main menu. It checks the about summary, that the logging
 * entry is hidden, and that the flow summary defaults to l/h. After switching the temperature unit
 * to °F and the flow factor to Cv, the shared UnitManager converts accordingly.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void aboutShowsVersionAndChangedUnitAppliesEverywhere() throws Exception {
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_preferences);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Preferences_.class.getName(), i.getComponent().getClassName());
		Preferences_ p = Robolectric.buildActivity(Preferences_.class, i).setup().get();
		assertEquals("1.0.173", p.findPreference("about").getSummary());
		assertNull(p.findPreference("logging"));
		assertEquals("l/h", p.findPreference("flow").getSummary());
		ListPreference temperature = (ListPreference) p.findPreference("temperature");
		temperature.setValue("°F");
		((ListPreference) p.findPreference("flowFactor")).setValue("Cv");
		// The preference change listeners run only after the main looper is idled. The assertions
		// below depend on that.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("°F", temperature.getSummary());
		assertEquals("68.0", UnitManager.inst().temperature().calculateString(20));
		// After the switch to Cv, a factor of 8.65 converts to 10.
		assertEquals(10, UnitManager.inst().convertFactorToCv(8.65), 1e-9);
	}
}
