/*
 * Drives the valve chooser dialog of AndroidBalanceActivity_ under Robolectric and checks what it
 * stores for the current sensor. Each test attaches a simulated device, opens the dialog from the
 * menu, and works its spinners, seek bar and pager before pressing continue. DeviceHost.idle()
 * follows each UI step so posted work runs before the next assertion. The stored result is read
 * back from DeviceHost.service for the sensor that SensorManager_ reports as current.
 */
package net.obmetra.balance.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.natives.ValveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChooseValveTest {
	@Test
	public void chosenValveIsStoredOnTheCurrentSensor() throws Exception {
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		DeviceHost.idle();
		shadowOf(a).clickMenuItem(R.id.menu_choose_valve);
		DeviceHost.idle();
		View v = a.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		Spinner man = v.findViewById(R.id.choose_valve_manufacturer);
		// The first manufacturer is selected by default. Choosing index 1 refills the model and
		// size spinners with that manufacturer's first entries.
		assertEquals("Aquavalve", man.getSelectedItem());
		man.setSelection(1);
		DeviceHost.idle();
		assertEquals("TF-R", ((Spinner) v.findViewById(R.id.choose_valve_model)).getSelectedItem());
		assertEquals("DN15", ((Spinner) v.findViewById(R.id.choose_valve_size)).getSelectedItem());
		((SeekBar) v.findViewById(R.id.choose_valve_seek_bar)).setProgress(3);
		DeviceHost.idle();
		assertEquals("4.00", ((Spinner) v.findViewById(R.id.choose_valve_position)).getSelectedItem());
		assertEquals("1.40", ((Spinner) v.findViewById(R.id.choose_valve_kv)).getSelectedItem());
		v.findViewById(R.id.choose_valve_btn_continue).performClick();
		DeviceHost.idle();
		ValveData stored = DeviceHost.service.getValveData(SensorManager_.getInstance_(a).getCurrent());
		// Manufacturer, model and size are joined only to compare them in one assertion.
		assertEquals("Thermoflux/TF-R/DN15", stored.getManufacturer() + "/" + stored.getModel() + "/" + stored.getSize());
		assertEquals(4.0, stored.getPosition(), 1e-9);
		assertEquals(1.40, stored.getKv(), 1e-9);
	}

	@Test
	public void manualPageTakesTheListFactorInCv() throws Exception {
		// The flowFactor preference set to Cv makes the dialog's label and listed values use Cv.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("flowFactor", "Cv").commit();
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		DeviceHost.idle();
		shadowOf(a).clickMenuItem(R.id.menu_choose_valve);
		DeviceHost.idle();
		View v = a.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		assertEquals("Custom CV:", ((TextView) v.findViewById(R.id.custom_kv)).getText().toString());
		((SeekBar) v.findViewById(R.id.choose_valve_seek_bar)).setProgress(7);
		DeviceHost.idle();
		assertEquals("2.20", ((Spinner) v.findViewById(R.id.choose_valve_kv)).getSelectedItem());
		((ViewPager) v.findViewById(R.id.pager)).setCurrentItem(1);
		DeviceHost.idle();
		// no number: nothing is sent and the dialog stays
		TextView kvText = v.findViewById(R.id.choose_valve_kv_text);
		// The field's current text is kept so the same value can be put back after the empty case.
		CharSequence listed = kvText.getText();
		kvText.setText("");
		v.findViewById(R.id.choose_valve_btn_continue).performClick();
		DeviceHost.idle();
		assertFalse(DeviceHost.service.getValveData(SensorManager_.getInstance_(a).getCurrent()).isCustomManufacturer());
		// With an empty field, continue leaves the stored valve non-custom and the dialog still
		// shown.
		assertTrue(v.isShown());
		// With the text restored, continue stores a custom valve. Its stored 1.90 matches 2.20 Cv
		// divided by the usual Cv-to-Kv ratio of about 1.156, which is why the check allows 0.01.
		kvText.setText(listed);
		v.findViewById(R.id.choose_valve_btn_continue).performClick();
		DeviceHost.idle();
		ValveData stored = DeviceHost.service.getValveData(SensorManager_.getInstance_(a).getCurrent());
		assertTrue(stored.isCustomManufacturer());
		assertEquals(1.90, stored.getKv(), 0.01);
	}
}
