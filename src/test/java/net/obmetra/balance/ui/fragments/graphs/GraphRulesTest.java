/*
 * Checks how the charts in the Graphs_ activity react to temperature broadcasts from the sensor
 * service. send() builds one SensorData with a timestamp, wraps it in MeasurementData, and posts
 * it as ACTION_TEMPERATURE over LocalBroadcastManager. It then idles the main looper so the shown
 * fragment has handled the broadcast before any assertion. The tests cover three behaviors: the
 * time window follows the newest point until the user pans, PowerEnergyChartFragment sums energy,
 * and TemperatureChartFragment chooses which temperature series to show and converts their values.
 */
package net.obmetra.balance.ui.fragments.graphs;

import static net.obmetra.balance.ui.fragments.graphs.GraphsTest.draw;
import static net.obmetra.balance.ui.fragments.graphs.GraphsTest.graph;
import static net.obmetra.balance.ui.fragments.graphs.GraphsTest.menu;
import static net.obmetra.balance.ui.fragments.graphs.GraphsTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import java.util.Date;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.Graphs_;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorService;

import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GraphRulesTest {
	/**
	 * Set by open() and used by send() to fetch the registered sensor's valve.
	 */
	SensorDescriptor desc;

	/**
	 * Attaches a new simulated device and registers a sensor before building the activity. Idling
	 * the main looper lets the activity's startup work finish.
	 */
	Graphs_ open() throws Exception {
		DeviceHost.attach();
		desc = GraphsTest.register();
		Graphs_ g = Robolectric.buildActivity(Graphs_.class).setup().get();
		ShadowLooper.idleMainLooper();
		return g;
	}

	/** One TEMPERATURE broadcast as the service sends it, ms after the first reading. */
	SensorData send(long ms, double dp, double t1, double t2) {
		SensorData s = new SensorData();
		s.setC1(1);
		s.setCloseValue(dp);
		s.setTempExt1(t1);
		s.setTempExt2(t2);
		Intent i = new Intent(SensorService.ACTION_TEMPERATURE);
		// new Date(ms) makes ms the reading's timestamp, so readings sent 1000 apart lie 1000
		// apart on the x axis.
		i.putExtra("MeasurementData.EXTRA", new MeasurementData(DeviceHost.service.getValveData(desc), s, new Date(ms)));
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(i);
		ShadowLooper.idleMainLooper();
		return s;
	}

	/**
	 * Sends a full down, move and up gesture at y 300. Dragging to the right moves the window
	 * toward earlier times.
	 */
	static void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, 300, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 300, 0));
		ShadowLooper.idleMainLooper();
	}

	static void window(XYMultipleSeriesRenderer r, double min, double max) {
		assertEquals(min, r.getXAxisMin(), 1e-6);
		assertEquals(max, r.getXAxisMax(), 1e-6);
	}

	@Test
	public void graphFollowsNewestPointUntilPannedAway() throws Exception {
		Graphs_ g = open();
		draw(g);
		GraphFragment f = graph(g);
		XYMultipleSeriesRenderer r = f.getRenderer();
		// Six readings up to 5000 fit in the first window of 0..10000, and the pan limit ends at
		// 10000.
		for (int ms = 0; ms <= 5000; ms += 1000) send(ms, 100, 20, 20);
		window(r, 0, 10000);
		assertEquals(10000, r.getPanLimits()[1], 0);
		// With the newest point at 12000, the window stays 10000 wide and ends 2000 after that
		// point: 4000..14000.
		for (int ms = 6000; ms <= 12000; ms += 1000) send(ms, 100, 20, 20);
		window(r, 4000, 14000);
		View v = f.chartStub.getChildAt(0);
		// Panning back stops at 0. After that, a new point at 13000 leaves the window in place but
		// still extends the pan limit to 13000 + 2000 = 15000.
		drag(v, 200, 400);
		window(r, 0, 10000);
		send(13000, 100, 20, 20);
		window(r, 0, 10000);
		assertEquals(15000, r.getPanLimits()[1], 0);
		// Dragging left to the end of the pan limit makes the window follow again. The next point
		// at 14000 moves it to 6000..16000.
		drag(v, 400, 0);
		window(r, 5000, 15000);
		send(14000, 100, 20, 20);
		window(r, 6000, 16000);
	}

	@Test
	public void energySumsPowerOverTheSpan() throws Exception {
		Graphs_ g = open();
		pick(g, R.id.menu_energy);
		PowerEnergyChartFragment f = (PowerEnergyChartFragment) graph(g);
		// p1 and p2 are computed by Measurer.getPower from the same SensorData objects that were
		// sent, with dp 100 and 400 and equal temperatures.
		double kv = DeviceHost.service.getValveData(desc).getKv();
		double p1 = Measurer.getPower(send(0, 100, 60, 50), kv);
		double p2 = Measurer.getPower(send(2000, 400, 60, 50), kv);
		send(4000, 100, 60, 50);
		send(6000, 400, 60, 50);
		// four points over 6 s: 1.5 s each
		assertEquals(1.5 * (2 * p1 + 2 * p2) / 3600, f.energyValue, 1e-9);
	}

	@Test
	public void temperatureSeriesSwitchAndFollowMedia() throws Exception {
		// With Switch1 and Switch2 on and DT off, only the T1 and T2 series are in the dataset,
		// and the dt menu item is disabled.
		MediaFunctionManager.setSwitch1(true);
		MediaFunctionManager.setSwitch2(true);
		MediaFunctionManager.setSwitchDT(false);
		Graphs_ g = open();
		pick(g, R.id.menu_temperature);
		TemperatureChartFragment f = (TemperatureChartFragment) graph(g);
		Menu m = menu(g);
		assertFalse(m.findItem(R.id.menu_dt).isEnabled());
		assertEquals(2, f.getDataset().getSeriesCount());
		send(0, 100, 60, 45);
		// A NaN T2 adds no point to the T2 series and no difference point, while T1 still gets its
		// second point. So the difference series holds only 60 - 45 = 15.
		send(1000, 100, 61, Double.NaN);
		assertEquals(2, f.series[0].getItemCount());
		assertEquals(1, f.series[1].getItemCount());
		assertEquals(15, f.series[2].getY(0), 1e-9);
		assertEquals(1, f.series[2].getItemCount());
		// a difference has no offset: 15 K are 27 °F
		UnitManager.inst().temperature().switchUnit("°F");
		send(2000, 100, 60, 45);
		// The point stored while °F was active stays 27 after switching back to °C, so each point
		// keeps the unit it was converted to when it arrived.
		UnitManager.inst().temperature().switchUnit("°C");
		assertEquals(27, f.series[2].getY(1), 1e-9);

		// Selecting T1 toggles that series off, leaving T2 and its renderer as the only ones
		// shown. A second selection puts T1 back ahead of T2 with two renderers.
		g.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.menu_t1));
		assertEquals(1, f.getDataset().getSeriesCount());
		assertSame(f.series[1], f.getDataset().getSeriesAt(0));
		assertSame(f.renderers[1], f.getRenderer().getSeriesRendererAt(0));
		g.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(R.id.menu_t1));
		assertSame(f.series[0], f.getDataset().getSeriesAt(0));
		assertEquals(2, f.getRenderer().getSeriesRendererCount());
	}
}
