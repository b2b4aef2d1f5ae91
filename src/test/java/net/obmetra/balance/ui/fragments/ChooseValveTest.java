package net.obmetra.balance.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.time.Duration;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.natives.ValveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChooseValveTest {
	static {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	static void idle() {
		for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	@Test
	public void chosenValveIsStoredOnTheCurrentSensor() throws Exception {
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		idle();
		shadowOf(a).clickMenuItem(R.id.menu_choose_valve);
		idle();
		View v = a.getSupportFragmentManager().findFragmentByTag("choose_valve").getView();
		Spinner man = v.findViewById(R.id.choose_valve_manufacturer);
		assertEquals("Aquavalve", man.getSelectedItem());
		man.setSelection(1);
		idle();
		assertEquals("TF-R", ((Spinner) v.findViewById(R.id.choose_valve_model)).getSelectedItem());
		assertEquals("DN15", ((Spinner) v.findViewById(R.id.choose_valve_size)).getSelectedItem());
		((SeekBar) v.findViewById(R.id.choose_valve_seek_bar)).setProgress(3);
		idle();
		assertEquals("4.00", ((Spinner) v.findViewById(R.id.choose_valve_position)).getSelectedItem());
		assertEquals("1.40", ((Spinner) v.findViewById(R.id.choose_valve_kv)).getSelectedItem());
		v.findViewById(R.id.choose_valve_btn_continue).performClick();
		idle();
		ValveData stored = DeviceHost.service.getValveData(SensorManager_.getInstance_(a).getCurrent());
		assertEquals("Thermoflux/TF-R/DN15", stored.getManufacturer() + "/" + stored.getModel() + "/" + stored.getSize());
		assertEquals(4.0, stored.getPosition(), 1e-9);
		assertEquals(1.40, stored.getKv(), 1e-9);
	}
}
