/*
 * Tests the dynamic valve chart, DynamicChartFragment inside Chart_, under Robolectric. One test
 * runs end to end: a connected simulated sensor feeds Measurement_'s dynamic valve dialog, which
 * checks and limits the required flow. The chart then receives live readings and saves an .xdat
 * record to external storage. Two helpers show the chart for the first dynamic curve loaded by
 * DataSerializer_ and post a differential pressure on the Bus_. With them, the other tests check
 * how the right axis is scaled against dpmin, and what happens when the required flow lies beyond
 * the curve.
 */
package net.obmetra.balance.ui.fragments.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import device.SensorDevice;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.activity.Chart_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.graphs.GraphsTest;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.DynamicRepo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DynamicChartTest {

	/**
	 * Returns the decor view of a shown DialogFragment's dialog, found by its tag, so its buttons
	 * and fields can be reached.
	 */
	static View dialog(android.support.v4.app.FragmentActivity a, String tag) {
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
	}

	@Test
	public void dynamicValveChartSavesRecord() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		dev.dp = 300;
		SensorDescriptor desc = ChartTest.connect();
		try {
			Measurement_ m = Robolectric.buildActivity(Measurement_.class, Measurement_
					.intent(RuntimeEnvironment.getApplication()).valve(DeviceHost.service.getValveData(desc)).get()).setup().get();
			ShadowLooper.idleMainLooper();
			GraphsTest.pick(m, R.id.menu_item_dynamic_valve);
			View d = dialog(m, "dynamic");
			// Continue with an empty flow field only shows a toast and leaves the dialog open.
			d.findViewById(R.id.choose_valve_btn_continue).performClick();
			assertEquals("Insert flow value", ShadowToast.getTextOfLatestToast());
			assertTrue(d.isShown());
			EditText flow = d.findViewById(R.id.requied_flow);
			// 9999 l/h lies above the curve's 575 l/h end. Continue replaces the text with 575.0
			// and passes that value on as designFlow.
			flow.setText("9999");
			d.findViewById(R.id.choose_valve_btn_continue).performClick();
			assertEquals("575.0", flow.getText().toString());
			// The next activity only appears after 200 ms of main-looper time has run.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Intent started = shadowOf(m).getNextStartedActivity();
			assertEquals(575, started.getDoubleExtra("designFlow", 0), 0);

			Chart_ c = Robolectric.buildActivity(Chart_.class, started).setup().get();
			DynamicChartFragment f = (DynamicChartFragment) ChartTest.measured(c, 300);
			// The measured 300 mbar appears as 0.3 on the dp series, and the preset point sits at
			// position 3.1.
			assertEquals(0.3, f.dpSeries.getY(0), 1e-9);
			assertEquals(3.1, f.singleKvSeries.getX(0), 1e-9);
			GraphsTest.pick(c, R.id.bottom_meas_share);
			View s = dialog(c, "saveas_dlg");
			((EditText) s.findViewById(R.id.saveas_filename)).setText("dyn1");
			// The ValveData directory is created first because the save writes dyn1.xdat into it.
			new File(Environment.getExternalStorageDirectory(), "ValveData").mkdirs();
			s.findViewById(R.id.btnbar_btn_ok).performClick();
			String xml = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "ValveData/dyn1.xdat").toPath()), "UTF-8");
			assertTrue(xml, xml.contains("<model>PIV-A</model>") && xml.contains("<size>DN15</size>")
					&& xml.contains("<designFlow unit=\"l/h\">575.0</designFlow>") && xml.contains("<position>3.1</position>"));
		} finally {
			// Destroyed in finally, so the service stops even when an assertion fails.
			DeviceHost.service.onDestroy();
		}
	}

	/** Opens the dynamic chart of the first curve (30..575 l/h, dpmin 15..25 kPa) at dp in kPa. */
	static DynamicChartFragment open(double flow, double dpKpa) {
		DynamicChartFragment f = show(flow);
		// The event takes mbar, so kPa is multiplied by 10: 20 kPa is posted as 200.
		Bus_.getInstance_(f.getActivity()).post(new Calculator.DiffPressureChanged(dpKpa * 10));
		GraphsTest.draw(f.getActivity());
		return f;
	}

	/** Shows the dynamic chart of the first curve for a required flow. */
	static DynamicChartFragment show(double flow) {
		DynamicRepo.Dynamic dyn = DataSerializer_.getInstance_(RuntimeEnvironment.getApplication())
				.loadDynamicData().getManufactures().get(0).getModels().get(0).getDynamic().get(0);
		dyn.init();
		Chart_ c = Robolectric.buildActivity(Chart_.class, Chart_.intent(RuntimeEnvironment.getApplication())
				.valve(ValveData.createDefaultByFirstPositionInXml()).dyn(dyn).designFlow(flow).get()).setup().get();
		GraphsTest.draw(c);
		return (DynamicChartFragment) ChartTest.chart(c);
	}

	@Test
	public void rightScaleAlignsDpminWithThePresetPoint() throws Exception {
		DeviceHost.attach();
		GraphsTest.register();
		// Switching the differential pressure unit to kPa puts the right axis in the same unit as
		// the dpmin values checked below.
		UnitManager.inst().diff_pressure().switchUnit("kPa");

		DynamicChartFragment f = open(100, 20);
		// The preset point at flow 100 is mapped to the screen and back using scale 1, the right
		// axis. Its level must match dpmin(100) = 16 within 0.05, so both axes agree at that
		// point.
		double[] preset = f.chart.toScreenPoint(new double[] { f.singleKvSeries.getX(0), 100 });
		double level = f.chart.toRealPoint((float) preset[0], (float) preset[1], 1)[1];
		assertEquals(16, f.flowDpminFunction.value(100), 1e-9);
		assertEquals(16, level, 0.05);
		// For a flow inside the curve, the axis minimum extends below the lowest dpmin of 15.
		assertTrue(f.renderer.getYAxisMin(1) < 15);

		f = open(30, 20);
		// At flow 30, the curve's lower end, the minimum is exactly dpmin 15.
		assertEquals(15, f.renderer.getYAxisMin(1), 1e-9);

		f = open(300, 10);
		// A measured dp of 10 kPa, below the dpmin range, lowers the minimum to 10.
		assertEquals(10, f.renderer.getYAxisMin(1), 1e-9);
	}

	@Test
	public void requiredFlowOutsideTheCurveGivesNoPresetPointAndSaves() throws Exception {
		DeviceHost.attach();
		GraphsTest.register();
		// show() puts 9999 straight into the intent, bypassing the dialog's limit to 575. No
		// preset point can be placed, so both preset series stay empty.
		DynamicChartFragment f = show(9999);
		assertEquals(0, f.singleKvSeries.getItemCount());
		assertEquals(0, f.dpminSeriesTransp.getItemCount());
		new File(Environment.getExternalStorageDirectory(), "ValveData").mkdirs();
		// Saving still succeeds without a preset point.
		assertTrue(f.onSave("dyn2", "", "", "", 0));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ValveData/dyn2.xdat").exists());
	}
}
