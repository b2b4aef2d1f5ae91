/*
 * Exercises the valve chart activity Chart_ under Robolectric with native graphics, so views can
 * be drawn into bitmaps and their pixels read. The helpers connect a registered sensor, find the
 * chart fragment by its tag, wait until live readings reach it, and touch the plot. The tests
 * check three things. A touch on the curve changes the valve position and returns it to
 * Measurement_ as an activity result. Axis numbers are actually drawn. Touches outside the plot or
 * under METHOD2 change nothing. The service is destroyed after each test.
 */
package net.obmetra.balance.ui.fragments.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import device.SensorDevice;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.Chart_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.graphs.GraphsTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {

	@After
	public void stopTimers() {
		DeviceHost.service.onDestroy();
	}

	/** The main screen's part: the sensor registered with a catalogue valve, then connected. */
	static SensorDescriptor connect() throws InterruptedException {
		SensorDescriptor desc = GraphsTest.register();
		DeviceHost.service.connect(desc);
		// Polls isConnected every 100 ms for at most 50 rounds, about 5 s, and then fails if the
		// sensor is still not connected.
		for (int i = 0; i < 50 && !DeviceHost.service.isConnected(desc); i++)
			Thread.sleep(100);
		assertTrue(DeviceHost.service.isConnected(desc));
		return desc;
	}

	static ChartFragmentBase chart(Activity c) {
		return (ChartFragmentBase) ((Chart_) c).getSupportFragmentManager().findFragmentByTag("chart_tag");
	}

	/** Waits for the sensor's readings to reach the chart. */
	static ChartFragmentBase measured(Activity c, double dpMbar) throws InterruptedException {
		// The wait compares doubles with ==, so the reading must arrive unchanged as
		// diffPressureMbar. The assertion after it reports both values if they still differ.
		DeviceHost.await(() -> chart(c).diffPressureMbar == dpMbar, 5000);
		assertEquals(dpMbar, chart(c).diffPressureMbar, 1e-9);
		// The chart is drawn before it is returned, so callers work with a plot that has been
		// drawn.
		GraphsTest.draw(c);
		return chart(c);
	}

	static void touch(Activity c, float x) {
		View v = chart(c).chartView;
		long t = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent, at y 100. Idling the main looper afterwards runs whatever the
		// touch posted before the caller checks the result.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void touchedPositionGoesBackToMeasurement() throws Exception {
		// With flowFactor set to Cv, the marker's y value is in Cv, hence the conversion in the
		// assertion further down.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("flowFactor", "Cv").commit();
		SensorDevice dev = DeviceHost.attach();
		dev.dp = 100;
		SensorDescriptor desc = connect();
		ActivityController<Measurement_> mc = Robolectric.buildActivity(Measurement_.class, Measurement_
				.intent(RuntimeEnvironment.getApplication()).valve(DeviceHost.service.getValveData(desc)).get()).setup();
		Measurement_ m = mc.get();
		ShadowLooper.idleMainLooper();
		m.findViewById(R.id.bottom_meas_graph).performClick();
		// The graph button starts Chart_ for a result. That intent is captured and used to build
		// the chart activity by hand, while Measurement_ is paused meanwhile.
		Intent started = shadowOf(m).getNextStartedActivityForResult().intent;
		mc.pause();

		Chart_ c = Robolectric.buildActivity(Chart_.class, started).setup().get();
		ChartFragment f = (ChartFragment) measured(c, 100);
		ValveData valve = DeviceHost.service.getValveData(desc);
		// The Kv curve has one point per catalogue position, and the marker starts at the valve's
		// current position.
		assertEquals(valve.getPosData().length, f.posKvSeries.getItemCount());
		assertEquals(valve.getPosition(), f.posSeries.getX(0), 0);
		Rect plot = f.chart.getScreenR();
		// A touch at the plot's horizontal center picks the position in the middle of the x axis.
		touch(c, plot.exactCenterX());
		// the marker sits on the curve, in Cv
		assertEquals(UnitManager.inst().convertFactorToCv(f.valve.findKv(f.valve.getPosition())), f.posSeries.getY(0), 1e-9);
		c.onBackPressed();
		// The result intent of Chart_ is handed to Measurement_ by hand before it resumes, as the
		// return from startActivityForResult would deliver it.
		shadowOf(m).receiveResult(started, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		mc.resume();

		valve = DeviceHost.service.getValveData(desc);
		// The middle of an axis from position 0.5 to 4 is (0.5 + 4) / 2 = 2.25. The stored Kv must
		// be the curve's value at that stored position.
		assertEquals((0.5 + 4) / 2, valve.getPosition(), 0.01);
		assertEquals(valve.findKv(valve.getPosition()), valve.getKv(), 1e-9);
	}

	/** Pixels of a grey darker than the white margins in the box x0..x1, y0..y1. */
	static int greys(Bitmap b, int x0, int x1, int y0, int y1) {
		// Counts pixels whose red, green and blue are equal and below 0xF0. Grey text counts,
		// while white or near-white background and any colored pixel do not.
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++) {
				int p = b.getPixel(x, y);
				if (Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p) && Color.red(p) < 0xF0) n++;
			}
		return n;
	}

	@Test
	public void axesShowTheirNumbers() throws Exception {
		DeviceHost.attach();
		GraphsTest.register();
		Chart_ c = Robolectric.buildActivity(Chart_.class, Chart_.intent(RuntimeEnvironment.getApplication())
				.valve(ValveData.createDefaultByFirstPositionInXml()).get()).setup().get();
		GraphsTest.draw(c);
		View v = chart(c).chartView;
		// The chart view is drawn into an ARGB bitmap of its own size so its pixels can be read
		// back.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		Rect plot = ((ChartFragment) chart(c)).chart.getScreenR();
		int size = (int) chart(c).renderer.getLabelsTextSize();
		// x numbers below the plot, away from the marker's label at the first position
		assertTrue(greys(b, plot.left + 3 * size, plot.right, plot.bottom + 2, plot.bottom + size * 3 / 2) > 0);
		// y numbers left of the plot's upper half, above the marker's Kv label
		assertTrue(greys(b, 0, plot.left - 2, plot.top, plot.centerY()) > 0);
	}

	@Test
	public void touchOutsideTheRangeOrInMethod2ChangesNothing() throws Exception {
		DeviceHost.attach();
		GraphsTest.register();
		// For METHOD1 the touch lands 2 px left of the plot, outside the range. For METHOD2 it
		// lands at the center, inside the range, so the position must stay put for a different
		// reason.
		for (Method method : new Method[] { Method.METHOD1, Method.METHOD2 }) {
			ValveData valve = ValveData.createDefaultByFirstPositionInXml();
			Chart_ c = Robolectric.buildActivity(Chart_.class,
					Chart_.intent(RuntimeEnvironment.getApplication()).valve(valve).method(method).get()).setup().get();
			GraphsTest.draw(c);
			Rect plot = ((ChartFragment) chart(c)).chart.getScreenR();
			touch(c, method == Method.METHOD1 ? plot.left - 2 : plot.exactCenterX());
			// 0.5 is the default valve's starting position. A null result intent means nothing was
			// set to return to a caller.
			assertEquals(0.5, valve.getPosition(), 0);
			assertNull(shadowOf(c).getResultIntent());
		}
	}
}
