package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import device.SensorDevice;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.DeviceDiscovery;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.activity.Zeroing_;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.view.indicator.TabPageIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {
	// the service of a finished test would go on broadcasting its readings into the next one
	@After
	public void stopService() {
		DeviceHost.service.onDestroy();
	}
	/**
	 * An absent page reads as an empty string, so await can poll before the pager has created it.
	 */
	static String text(View root, int id) {
		return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The main screen connected to the stand-in sensor, as after a pick in DeviceDiscovery. */
	static AndroidBalanceActivity_ connectedMain() throws Exception {
		// setup runs the whole create-to-resume cycle; the idle that follows lets posted startup
		// work finish before the click.
		final AndroidBalanceActivity_ main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.btn_select_device).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra(DeviceDiscovery.EXTRA_DEVICE_ADDRESS, DeviceHost.MAC));
		DeviceHost.await(() -> DeviceHost.service.isConnected(SensorManager_.getInstance_(main).getCurrent()), 10000);
		return main;
	}

	static View page(FragmentActivity a, int i) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>", so this finds
		// page i only after the pager has instantiated it.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.measurement_pager + ":" + i);
		return f == null ? null : f.getView();
	}

	static Measurement_ measurement(Intent i, int page, int id, String shown) throws Exception {
		final Measurement_ m = Robolectric.buildActivity(Measurement_.class, i).setup().get();
		// The activity is returned only after the given page shows the expected text, which proves
		// readings have arrived.
		DeviceHost.await(() -> text(page(m, page), id).equals(shown), 10000);
		return m;
	}

	@Test
	public void measureAfterChoosingAndZeroing() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		// The 40 read during zeroing becomes the zero point, so 140 later shows as 0.100 (100
		// mbar).
		dev.dp = 40;
		AndroidBalanceActivity_ main = connectedMain();

		main.findViewById(R.id.main_btn_measurement1).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("choose_valve");
		chooser.getView().findViewById(R.id.choose_valve_btn_continue).performClick();
		ShadowLooper.idleMainLooper();

		Intent zi = shadowOf(main).getNextStartedActivity();
		assertEquals(Zeroing_.class.getName(), zi.getComponent().getClassName());
		final Zeroing_ z = Robolectric.buildActivity(Zeroing_.class, zi).setup().get();
		// the handle turns once the sensor's readings reach the zeroing page
		View handle = z.findViewById(R.id.zeroing_bypass_handle);
		// The zeroing button is pressed only after the animation runs, which shows that readings
		// have reached the page.
		DeviceHost.await(() -> ((AnimationDrawable) handle.getBackground()).isRunning(), 10000);
		TextView btn = (TextView) z.findViewById(R.id.zeroing_btn_continue);
		btn.performClick();
		DeviceHost.await(() -> text(z.getWindow().getDecorView(), R.id.zeroing_text_message)
				.equals(z.getString(R.string.zeroing_finished)), 10000);
		btn.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(z).getResultCode());

		dev.dp = 140;
		shadowOf(main).receiveResult(zi, Activity.RESULT_OK, shadowOf(z).getResultIntent());
		Intent mi = shadowOf(main).getNextStartedActivity();
		Measurement_ m = measurement(mi, 0, R.id.measurement_diff_pressure, "0.100");
		View page = page(m, 0);
		// first valve of valves.xml: Kv 0.15, so about 47 l/h at 100 mbar
		double flow = Double.valueOf(text(page, R.id.measurement_flow));
		// Kv 0.15 times the square root of 0.1 bar is 0.0474 m³/h, or 47.4 l/h.
		assertEquals(47.4, flow, 0.5);
		assertEquals("--", text(page, R.id.measurement_t1));

		TextView design = (TextView) page.findViewById(R.id.design_flow);
		design.setText(Double.toString(flow * 2));
		design.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The design flow is twice the measured flow, so the ratio is one half; the shown flow is
		// rounded, so either 49% or 50% is accepted.
		DeviceHost.await(() -> text(page, R.id.lambda).matches("(49|50)%"), 10000);

		// stop: readings no longer renew; start: they do again
		m.findViewById(R.id.bottom_meas_stop).performClick();
		// Stop swaps the bottom button: start appears and stop is gone.
		assertTrue(m.findViewById(R.id.bottom_meas_start) != null && m.findViewById(R.id.bottom_meas_stop) == null);
		dev.dp = 50;
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertEquals("0.100", text(page, R.id.measurement_diff_pressure));
		m.findViewById(R.id.bottom_meas_start).performClick();
		// After start, 50 minus the 40 zero point is 10 mbar, and the field shows the dpmin string
		// instead of a number.
		DeviceHost.await(() -> text(page, R.id.measurement_diff_pressure).equals(m.getString(R.string.dpmin)), 10000);

		// method 2: a required flow gives Kv and position
		dev.dp = 140;
		ViewPager pager = (ViewPager) m.findViewById(R.id.measurement_pager);
		pager.setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		View page2 = page(m, 1);
		DeviceHost.await(() -> text(page2, R.id.measurement_diff_pressure).equals("0.100"), 10000);
		TextView required = (TextView) page2.findViewById(R.id.measurement_requied_flow);
		required.setText("100");
		required.onEditorAction(EditorInfo.IME_ACTION_DONE);
		ShadowLooper.idleMainLooper();
		// 100 l/h (0.1 m³/h) at 100 mbar needs Kv 0.1 / √0.1 ≈ 0.316, shown with one decimal as
		// 0.3; the position comes from the valve's position/Kv points.
		assertEquals("0.3", text(page2, R.id.valve_desc_kv));
		assertEquals("1.0", text(page2, R.id.valve_desc_pos));

		pager.setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		DeviceHost.await(() -> text(page(m, 2), R.id.diff_pressure).equals("0.100"), 10000);

		// Clicking the valve description opens the valve chooser dialog again.
		page2.findViewById(R.id.valve_desc).performClick();
		ShadowLooper.idleMainLooper();
		assertNotNull(m.getSupportFragmentManager().findFragmentByTag("choose_valve"));
	}

	@Test
	@Config(qualifiers = "land")
	public void dpZeroesThenMeasuresAndTestMeasuresAtOnceInLandscape() throws Exception {
		// No zeroing runs in this test, so 100 shows directly as 0.100.
		DeviceHost.attach().dp = 100;
		AndroidBalanceActivity_ main = connectedMain();
		main.findViewById(R.id.main_btn_dp).performClick();
		Intent zi = shadowOf(main).getNextStartedActivity();
		assertEquals(Method.METHOD3, zi.getSerializableExtra(Zeroing_.METHOD));
		// The Zeroing_ activity is not built; its result with METHOD3 is handed back at once.
		shadowOf(main).receiveResult(zi, Activity.RESULT_OK, new Intent().putExtra(Zeroing_.METHOD, Method.METHOD3));
		Measurement_ dp = measurement(shadowOf(main).getNextStartedActivity(), 2, R.id.diff_pressure, "0.100");
		// Method 3 opens the measurement on page 2.
		assertEquals(2, ((ViewPager) dp.findViewById(R.id.measurement_pager)).getCurrentItem());

		main.findViewById(R.id.btn_test).performClick();
		Measurement_ t = measurement(shadowOf(main).getNextStartedActivity(), 0, R.id.measurement_diff_pressure, "0.100");
		// landscape: the tabs sit in the action bar and the valve chart beside the pages
		assertTrue(t.getSupportActionBar().getCustomView() instanceof TabPageIndicator);
		assertTrue(t.getSupportFragmentManager().findFragmentById(R.id.measurement_chart) instanceof ChartFragment);

		// from the navigation list: no valve handed on; another page shows the service's valve
		ActivityController<Measurement_> nav = Robolectric.buildActivity(Measurement_.class, Measurement_.intent(main).get()).setup();
		DeviceHost.await(() -> text(page(nav.get(), 0), R.id.measurement_diff_pressure).equals("0.100"), 10000);
		((ViewPager) nav.get().findViewById(R.id.measurement_pager)).setCurrentItem(1);
		ShadowLooper.idleMainLooper();
		assertEquals(t.getService().getValveData(SensorManager_.getInstance_(t).getCurrent()).getModel(),
				text(page(nav.get(), 1), R.id.valve_desc_model));
		// The controller is torn down by hand so this activity's lifecycle ends before the service
		// is destroyed in stopService.
		nav.pause().stop().destroy();
	}
}
