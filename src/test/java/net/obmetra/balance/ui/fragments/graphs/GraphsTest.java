/*
 * Drives the graphs activity under Robolectric against a simulated sensor. Readings are set on the
 * attached SensorDevice, and the sensor is registered and connected, so data is already stored
 * before the activity opens. The test then checks that the flow chart starts at the first stored
 * reading and grows as new readings come in. It switches to the temperature chart through the
 * options menu, saves a PNG of the drawn window and checks that the temperature chart is kept
 * across a recreate. The static helpers pick, draw and graph work on an activity that has already
 * been set up.
 */
package net.obmetra.balance.ui.fragments.graphs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import device.SensorDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import net.obmetra.balance.Config_;
import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDescriptor;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.activity.Graphs_;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.ValveData;

import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphsTest {

	/** Registers the sensor under DeviceHost.MAC with the first catalogue valve, as the main screen does. */
	public static SensorDescriptor register() {
		Config_.getInstance_(RuntimeEnvironment.getApplication());
		SensorDescriptor desc = new SensorDescriptor(DeviceHost.MAC);
		SensorManager_.getInstance_(RuntimeEnvironment.getApplication()).setCurrent(desc);
		DeviceHost.service.register(desc);
		DeviceHost.service.setValveData(desc, ValveData.createDefaultByFirstPositionInXml());
		return desc;
	}

	/** The options menu as the window builds and prepares it. */
	static Menu menu(Activity a) {
		Menu m = new RoboMenu(a);
		// Builds the options menu and then lets the activity prepare it, so any change the
		// activity makes while preparing is applied as the window would show it.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	public static void pick(Activity a, int id) {
		// The item is looked up in a freshly built menu each time. The main looper is then idled
		// so work the selection posts, such as replacing the chart fragment, runs before the
		// caller checks the result.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
		ShadowLooper.idleMainLooper();
	}

	public static void draw(Activity a) {
		View root = a.getWindow().getDecorView();
		// Measures and lays out the whole window at a fixed 480 by 800 pixels and draws it into an
		// offscreen bitmap, so views such as the chart get a size and their drawing code runs.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	static GraphFragment graph(Graphs_ g) {
		// The cast fails if a fragment that is not a GraphFragment holds the tag "graph_tag".
		return (GraphFragment) g.getSupportFragmentManager().findFragmentByTag("graph_tag");
	}

	@Test
	public void graphsShowStoredAndNewDataReopenAndSavePng() throws Exception {
		SensorDevice dev = DeviceHost.attach();
		// Raw readings the simulated sensor answers with: dp for CLOSE and OPEN, t1 and t2 for
		// TEMP. With t1 60 and t2 45, the third temperature series should end at 15.
		dev.dp = 100;
		dev.t1 = 60;
		dev.t2 = 45;
		MediaFunctionManager.setSwitch1(true);
		MediaFunctionManager.setSwitch2(true);
		MediaFunctionManager.setSwitchDT(true);
		SensorDescriptor desc = register();
		DeviceHost.service.connect(desc);
		// Waits, with a limit of 6000 passed to DeviceHost.await, until the connected service has
		// stored at least one reading, so the activity opens with stored data to show.
		DeviceHost.await(() -> !DeviceHost.service.cloneDataRepository(desc).isEmpty(), 6000);
		try {
			ActivityController<Graphs_> ctl = Robolectric.buildActivity(Graphs_.class).setup();
			Graphs_ g = ctl.get();
			ShadowLooper.idleMainLooper();
			// The activity opens on the flow chart.
			assertTrue(graph(g) instanceof FlowChartFragment_);
			XYSeries flow = graph(g).getDataset().getSeriesAt(0);
			DeviceHost.await(() -> flow.getItemCount() >= 2, 6000);
			// The first flow point's x is the time of the first stored reading, so the chart
			// starts from stored data. A later point with a larger x shows that new readings are
			// appended.
			assertEquals(DeviceHost.service.cloneDataRepository(desc).get(0).date.getTime(), flow.getX(0), 0);
			assertTrue(flow.getX(flow.getItemCount() - 1) > flow.getX(0));

			pick(g, R.id.menu_temperature);
			// Series 0 holds t1 and series 2 the difference. Both are fetched once, so the wait
			// below watches these same series objects fill up.
			XYSeries t1 = graph(g).getDataset().getSeriesAt(0), dt = graph(g).getDataset().getSeriesAt(2);
			DeviceHost.await(() -> dt.getItemCount() > 0, 6000);
			// The latest points follow the device readings: t1 is 60, and 60 minus 45 gives 15.
			assertEquals(60, t1.getY(t1.getItemCount() - 1), 1e-9);
			assertEquals(15, dt.getY(dt.getItemCount() - 1), 1e-9);

			// The window is drawn first so the chart view has a size when the save option is
			// picked.
			draw(g);
			pick(g, R.id.menu_graphs_save);
			File[] pictures = g.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
			assertEquals(1, pictures.length);
			// The file name is the chart title plus the save time. The first four bytes must be
			// the start of the PNG signature.
			assertTrue(pictures[0].getName().matches("Temperature \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.png"));
			byte[] head = Arrays.copyOf(Files.readAllBytes(pictures[0].toPath()), 4);
			assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
			// Saving also starts an activity whose intent has the type image/png.
			assertEquals("image/png", shadowOf(g).getNextStartedActivity().getType());

			// After the activity is recreated, the temperature chart picked from the menu is still
			// shown, not the flow chart it opens on.
			ctl.recreate();
			ShadowLooper.idleMainLooper();
			assertTrue(graph(ctl.get()) instanceof TemperatureChartFragment_);
		} finally {
			// Stops the sensor service even when an assertion fails.
			DeviceHost.service.onDestroy();
		}
	}
}
