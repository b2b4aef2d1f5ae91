/*
 * Checks that the Calculator_ activity turns a valve chosen in its ChooseValve fragment and a
 * typed differential pressure into a chart. The chart's flow-axis maximum follows the valve's Kv
 * times the square root of the pressure.
 */
package net.obmetra.balance.ui.fragments.chart;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.activity.Calculator_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
	@Test
	public void chosenValveAndTypedDpDrawTheChart() throws Exception {
		DeviceHost.attach();
		Calculator_ c = Robolectric.buildActivity(Calculator_.class).setup().get();
		DeviceHost.idle();
		View v = c.getSupportFragmentManager().findFragmentByTag("ChooseValve").getView();
		((Spinner) v.findViewById(R.id.choose_valve_size)).setSelection(1);
		DeviceHost.idle();
		v.findViewById(R.id.choose_valve_btn_continue).performClick();
		DeviceHost.idle();
		ChartFragment chart = (ChartFragment) c.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		assertEquals("DN20", chart.valve.getSize());
		EditText dp = (EditText) c.findViewById(R.id.diff_pressure);
		dp.setText("0.2");
		DeviceHost.idle();
		// flow axis: Kv 3.5 + 3% of the Kv range at 0.2 bar, in l/h
		assertEquals(3.5975 * Math.sqrt(0.2) * 1000, chart.renderer.getYAxisMax(1), 0.01);
		// A second decimal point makes the text unparseable. The axis keeps the maximum it got
		// from the last valid value, 0.2.
		dp.setText("0.2.");
		DeviceHost.idle();
		assertEquals(3.5975 * Math.sqrt(0.2) * 1000, chart.renderer.getYAxisMax(1), 0.01);
	}
}
