/*
 * Robolectric tests of the saved-measurements screen. xdat() builds a measurement file with a
 * fixed sensor, position and kv, taking the flow, differential pressure and t0 elements from the
 * caller; open() writes it as m1.xdat, checks that the list holds exactly that entry with its date
 * as written, and clicks it to show its details. The tests check values shown in current units,
 * refresh after a unit change, and deletion of file and entry in portrait and landscape layouts.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ValveDataTest {

	static String xdat(String flow, String dp, String t0) {
		return "<measurements date=\"3/14/2024 10:5:0\"><sensor><manufacturer>Aquavalve</manufacturer><model>BV-S</model>"
				+ "<size>DN20</size></sensor><measurement><position>2</position><kv>1.45</kv><flowFactor>Kv</flowFactor>"
				+ flow + dp + t0 + "</measurement></measurements>";
	}

	static ListView list(ValveData_ a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	static ActivityController<ValveData_> open(String text) throws Exception {
		DeviceHost.attach();
		// Reuses SetValueTest.write, so the file lands at ValveData/m1.xdat, the path the delete
		// checks look at.
		SetValueTest.write("m1.xdat", text);
		ActivityController<ValveData_> c = Robolectric.buildActivity(ValveData_.class).setup();
		ValveData_ a = c.get();
		ShadowLooper.idleMainLooper();
		ListView l = list(a);
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("3/14/2024 10:5:0", ((Map<?, ?>) l.getAdapter().getItem(0)).get("date"));
		l.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		return c;
	}

	static String text(ValveData_ a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowAndDelete() throws Exception {
		ValveData_ a = open(xdat("<flow unit=\"l/h\">300</flow>", "<diffpressure unit=\"bar\">0.1</diffpressure>",
				"<temperature unit=\"°C\">50</temperature>")).get();
		// 300 l/h is shown as 300.0 in the current l/h unit.
		assertEquals("300.0", text(a, R.id.measurement_flow));
		assertEquals("BV-S", text(a, R.id.valve_desc_model));
		// Delete removes both the file and its list entry.
		shadowOf(a).clickMenuItem(R.id.valve_data_delete);
		ShadowLooper.idleMainLooper();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ValveData/m1.xdat").exists());
		assertEquals(0, list(a).getAdapter().getCount());
	}

	@Test
	@Config(qualifiers = "land")
	public void detailsInCurrentUnitsBesideTheList() throws Exception {
		ActivityController<ValveData_> c = open(xdat("<flow unit=\"m³/h\">0.3</flow>", "<diffpressure unit=\"mbar\">100</diffpressure>",
				"<temperature unit=\"K\">323.15</temperature>"));
		ValveData_ a = c.get();
		// 0.3 m³/h is converted to the current flow unit and shown as 300.0 l/h.
		assertEquals("300.0", text(a, R.id.measurement_flow));
		// a unit changed while the screen was away
		UnitManager.inst().flow().switchUnit("m³/h");
		// Pausing and resuming makes the screen re-read the units, so the same flow now reads
		// 0.300 in m³/h.
		c.pause().resume();
		assertEquals("0.300", text(a, R.id.measurement_flow));
		assertTrue(text(a, R.id.flow_unit).endsWith("m³/h:"));
		// Units are global, so the flow unit is set back to l/h.
		UnitManager.inst().flow().switchUnit("l/h");
		// 100 mbar is shown as 0.100 and 323.15 K as 50.0 in the current units; the absent t1
		// shows the __ placeholder string.
		assertEquals("0.100", text(a, R.id.measurement_diff_pressure));
		assertEquals("50.0", text(a, R.id.measurement_t0));
		assertEquals(a.getString(R.string.__), text(a, R.id.measurement_t1));
		shadowOf(a).clickMenuItem(R.id.valve_data_delete);
		ShadowLooper.idleMainLooper();
		// Deleting in this layout also removes the details fragment.
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.valve_data_details));
		assertEquals(0, list(a).getAdapter().getCount());
	}
}
