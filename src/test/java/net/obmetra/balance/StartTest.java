/*
 * Checks what the main screen does at start-up. It asks to enable Bluetooth when the adapter is
 * off, creates the ValveData folder, starts the FixId and Sensor services, and binds a service.
 * Another test checks the action bar's list navigation, which starts the calculator, media and
 * preference screens and returns to the balance entry after a resume. The measurement entry stays
 * disabled until a preference turns it on, and that takes effect on the next resume.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Calculator_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Media_;
import net.obmetra.balance.activity.Preferences_;
import net.obmetra.balance.service.FixIdService_;
import net.obmetra.balance.service.SensorService_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Depth-first search that returns the first Spinner found, or null. Here it finds the action
	 * bar's navigation list.
	 */
	static Spinner findSpinner(View v) {
		if (v instanceof Spinner) return (Spinner) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Spinner s = findSpinner(((ViewGroup) v).getChildAt(i));
				if (s != null) return s;
			}
		}
		return null;
	}

	@Test
	public void mainScreenStarts() throws Exception {
		DeviceHost.attach();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Sets the log level to ERROR before the activity starts. The last assertion depends on
		// this level.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("logging", "ERROR").commit();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ValveData").isDirectory());
		boolean askedForBluetooth = false;
		// Drains all started activities, because the Bluetooth request need not be the first one.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			askedForBluetooth |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(i.getAction());
		}
		assertTrue(askedForBluetooth);
		for (int id : new int[] {R.id.btn_select_device, R.id.main_btn_measurement1, R.id.main_btn_dp, R.id.main_btn_set_value, R.id.btn_test}) {
			assertNotNull(a.findViewById(id));
		}
		boolean fixId = false, sensor = false;
		for (Intent i; (i = shadowOf(a).getNextStartedService()) != null;) {
			fixId |= FixIdService_.class.getName().equals(i.getComponent().getClassName());
			sensor |= SensorService_.class.getName().equals(i.getComponent().getClassName());
		}
		assertTrue(fixId && sensor);
		assertNotNull(a.getService());
		// With logging at ERROR, an unknown unit name leaves no entry under the UnitHelper tag.
		UnitManager.inst().flow().switchUnit("no such unit");
		assertTrue(ShadowLog.getLogsForTag("UnitHelper").isEmpty());
	}

	@Test
	public void navigationListStartsScreens() throws Exception {
		DeviceHost.attach();
		ActivityController<AndroidBalanceActivity_> c = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup();
		AndroidBalanceActivity_ a = c.get();
		ShadowLooper.idleMainLooper();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, a.getSupportActionBar().getNavigationMode());
		Spinner nav = findSpinner(a.getWindow().getDecorView());
		MenuAdapter adapter = (MenuAdapter) nav.getAdapter();
		assertEquals(R.id.nav_balance, adapter.getItemId(nav.getSelectedItemPosition()));
		// The measurement entry is disabled by default, so choosing it below starts nothing.
		assertFalse(adapter.getItemById(R.id.nav_measurement).isEnabled());
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		nav.setSelection(adapter.getPosById(R.id.nav_measurement));
		ShadowLooper.idleMainLooper();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		nav.setSelection(adapter.getPosById(R.id.nav_kvcalculator));
		ShadowLooper.idleMainLooper();
		assertEquals(Calculator_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		nav.setSelection(adapter.getPosById(R.id.nav_media));
		ShadowLooper.idleMainLooper();
		assertEquals(Media_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// After a pause and resume the list goes back to the balance entry, and that reselection
		// starts no screen.
		c.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(R.id.nav_balance, adapter.getItemId(nav.getSelectedItemPosition()));
		assertEquals(null, shadowOf(a).getNextStartedActivity());

		shadowOf(a).clickMenuItem(R.id.menu_preferences);
		assertEquals(Preferences_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The preference is read only on resume, hence the pause and resume before the entry
		// becomes enabled.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("show_measurement_in_navigation", true).commit();
		c.pause().resume();
		assertTrue(adapter.getItemById(R.id.nav_measurement).isEnabled());
		nav.setSelection(adapter.getPosById(R.id.nav_measurement));
		ShadowLooper.idleMainLooper();
		assertEquals(Measurement_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
