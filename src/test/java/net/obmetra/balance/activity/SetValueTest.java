/*
 * Robolectric tests for choosing a set value from project files. write() puts XML files under
 * ValveData on external storage; sensor() builds one sensor element with fixed system, name, 10
 * kPa differential pressure and 300 l/h flow, taking id, model, size, position and kv from the
 * caller. pick() opens SetValue, expands the first project and clicks one of its sensors;
 * setValue() chooses the menu item and returns the ValveData from the result, or null when none
 * was set. The tests cover hand-off to the main and measurement screens, skipping of broken
 * projects, and derivation or refusal of valve data.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.Measurements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetValueTest {
	static void write(String path, String text) throws Exception {
		// Paths are relative to ValveData; mkdirs makes nested folders such as Projects exist
		// before the file is opened.
		File f = new File(Environment.getExternalStorageDirectory(), "ValveData/" + path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	static String sensor(String id, String model, String size, String pos, String kv) {
		// An empty position or kv yields an empty element, which the derivation tests rely on.
		return "<sensor id=\"" + id + "\"><system>Heating</system><name>Riser</name><model>" + model + "</model><size>"
				+ size + "</size><position>" + pos + "</position><kv>" + kv + "</kv>"
				+ "<diffpressure unit=\"kPa\">10</diffpressure><flow unit=\"l/h\">300</flow></sensor>";
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Opens SetValue from the intent and picks the child of the first project. */
	static SetValue_ pick(Intent i, int child) {
		SetValue_ s = Robolectric.buildActivity(SetValue_.class, i).setup().get();
		// The idle lets the activity finish loading the project files before the list is read.
		ShadowLooper.idleMainLooper();
		ExpandableListView list = (ExpandableListView) s.findViewById(R.id.expandable_list_view);
		list.expandGroup(0);
		// With group 0 expanded, flat position 0 is its header and children follow, so child 0
		// sits at position 1; this only holds for the first group.
		list.performItemClick(null, 1 + child, 0);
		ShadowLooper.idleMainLooper();
		return s;
	}

	static ValveData setValue(SetValue_ s) {
		shadowOf(s).clickMenuItem(R.id.menu_set_value);
		ShadowLooper.idleMainLooper();
		Intent r = shadowOf(s).getResultIntent();
		// No result intent means the activity refused the choice.
		return r == null ? null : (ValveData) r.getSerializableExtra("ValveData.EXTRA");
	}

	@Test
	public void setValueFromMainScreen() throws Exception {
		DeviceHost.attach();
		// Position 2 with an empty kv, so the valve's kv has to come from the catalogue.
		write("Projects/house.xpr", "<object name=\"House\">" + sensor("S1", "BV-S", "DN20", "2", "") + "</object>");
		AndroidBalanceActivity_ main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.main_btn_set_value).performClick();
		Intent si = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SetValue_.class.getName(), si.getComponent().getClassName());

		SetValue_ s = pick(si, 0);
		assertEquals("S1", text(s, R.id.project));
		assertEquals("BV-S", text(s, R.id.model));
		assertEquals("300.0", text(s, R.id.flow));
		assertTrue(text(s, R.id.flow_unit).endsWith("l/h:"));
		ValveData v = setValue(s);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The file names no manufacturer; it is resolved to Aquavalve, and kv is derived from
		// position 2 of BV-S DN20 as 1.45.
		assertEquals("Aquavalve", v.getAstericsManufacturer());
		assertEquals(1.45, v.getKv(), 1e-9);
		// Choosing the value also stores it in the service for the current sensor.
		assertEquals("S1", DeviceHost.service.getSetValue(SensorManager_.getInstance_(main).getCurrent()).getId());

		shadowOf(main).receiveResult(si, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		ShadowLooper.idleMainLooper();
		// Handing the result back makes the main screen open its valve chooser with the chosen
		// model preselected.
		DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("choose_valve");
		assertEquals("BV-S", ((Spinner) chooser.getView().findViewById(R.id.choose_valve_model)).getSelectedItem());

		SetValue_ c = Robolectric.buildActivity(SetValue_.class, si).setup().get();
		ShadowLooper.idleMainLooper();
		// Clearing takes effect at once, with no looper idle needed.
		shadowOf(c).clickMenuItem(R.id.menu_item_set_value_clear);
		assertNull(DeviceHost.service.getSetValue(SensorManager_.getInstance_(main).getCurrent()));
	}

	@Test
	public void measurementTakesSetValueFlowAndSavesPredefinedValues() throws Exception {
		DeviceHost.attach();
		write("Projects/house.xpr", "<object name=\"House\">" + sensor("S1", "BV-S", "DN20", "2", "") + "</object>");
		Robolectric.buildActivity(AndroidBalanceActivity_.class).setup();
		ShadowLooper.idleMainLooper();
		ActivityController<Measurement_> mc = Robolectric.buildActivity(Measurement_.class, Measurement_
				.intent(RuntimeEnvironment.getApplication()).valve(ValveData.createDefaultByFirstPositionInXml()).get()).setup();
		Measurement_ m = mc.get();
		ShadowLooper.idleMainLooper();
		shadowOf(m).clickMenuItem(R.id.bottom_meas_set_value);
		Intent si = shadowOf(m).getNextStartedActivityForResult().intent;
		// Measurement is paused while SetValue is in front and resumed after the result, as when
		// returning from another screen.
		mc.pause();
		SetValue_ s = pick(si, 0);
		setValue(s);
		shadowOf(m).receiveResult(si, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		mc.resume();
		ShadowLooper.idleMainLooper();
		// The design flow is taken from the set value and its field is locked against editing.
		assertEquals(300.0, m.designFlow, 0);
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", which is
		// how page 0 is found.
		View page = m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.measurement_pager + ":0").getView();
		TextView design = (TextView) page.findViewById(R.id.design_flow);
		assertEquals("300.0", design.getText().toString());
		assertFalse(design.isEnabled());

		shadowOf(m).clickMenuItem(R.id.bottom_meas_share);
		ShadowLooper.idleMainLooper();
		DialogFragment d = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("saveas_dlg");
		// Confirming the save dialog writes a file named from the project and sensor id, read back
		// below.
		d.getDialog().findViewById(R.id.btnbar_btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		Measurements saved = DataSerializer_.getInstance_(m).readMeasurementObject(
				new File(Environment.getExternalStorageDirectory(), "ValveData/House_S1.xdat"));
		// The saved file keeps the set value's flow, pressure unit and position as predefined
		// values next to the measured design flow.
		assertEquals(300.0, saved.predefinedValues.flow.value, 0);
		assertEquals("kPa", saved.predefinedValues.diffpressure.unit);
		assertEquals(2.0, saved.predefinedValues.position, 0);
		assertEquals(300.0, saved.measurement.designFlow.value, 0);
	}

	@Test
	public void malformedProjectsAreSkipped() throws Exception {
		DeviceHost.attach();
		// A truncated document, an object without a name, an empty project and one valid project.
		write("Projects/broken.xpr", "<object name=\"Broken\"><sensor id=");
		write("Projects/noname.xpr", "<object>" + sensor("N1", "BV-S", "DN20", "1", "1") + "</object>");
		write("Projects/empty.xpr", "<object name=\"Empty\"/>");
		write("Projects/house.xpr", "<object name=\"House\">" + sensor("S1", "BV-S", "DN20", "2", "") + "</object>");
		SetValue_ s = Robolectric.buildActivity(SetValue_.class).setup().get();
		ShadowLooper.idleMainLooper();
		ExpandableListView list = (ExpandableListView) s.findViewById(R.id.expandable_list_view);
		ExpandableListAdapter groups = list.getExpandableListAdapter();
		// Two groups remain: the unparsable and unnamed projects are dropped, while the empty one
		// is kept with no children.
		assertEquals(2, groups.getGroupCount());
		// Group order is not fixed, so the House index is found first.
		int house = "House".equals(((Map<?, ?>) groups.getGroup(0)).get("name")) ? 0 : 1;
		assertEquals(0, groups.getChildrenCount(1 - house));
		list.expandGroup(house);
		// house + 1 hits House's first sensor in either order: at 1 when House is group 0, at 2
		// when the collapsed other group sits at 0 and House's header at 1.
		list.performItemClick(null, house + 1, 0);
		ShadowLooper.idleMainLooper();
		assertEquals("S1", text(s, R.id.project));
	}

	@Test
	public void missingPositionOrKvIsDerivedAndWrongDataRefused() throws Exception {
		DeviceHost.attach();
		// K gives kv only, B gives both, N gives neither, W has a size and U a model that the
		// catalogue lacks.
		write("Projects/house.xpr", "<object name=\"House\">" + sensor("K", "BV-S", "DN20", "", "2")
				+ sensor("B", "BV-S", "DN20", "1", "9") + sensor("N", "BV-S", "DN20", "", "")
				+ sensor("W", "BV-S", "DN99", "1", "1") + sensor("U", "XX-9", "DN20", "1", "1") + "</object>");
		Robolectric.buildActivity(AndroidBalanceActivity_.class).setup();
		// The same intent builds a new SetValue screen for each child.
		Intent i = SetValue_.intent(RuntimeEnvironment.getApplication()).get();
		ValveData v = setValue(pick(i, 0));
		// K's position is derived from kv 2 as 2.5.
		assertEquals(2.5, v.getPosition(), 1e-9);
		assertEquals(2.0, v.getKv(), 0);
		v = setValue(pick(i, 1));
		// When both are given they are kept as written, even though kv 9 is not read from the
		// table.
		assertEquals(1.0, v.getPosition(), 0);
		assertEquals(9.0, v.getKv(), 0);
		v = setValue(pick(i, 2));
		// With neither given, both come out as NaN, yet the choice is still accepted.
		assertTrue(Double.isNaN(v.getPosition()) && Double.isNaN(v.getKv()));
		// W and U are refused: no result, the screen stays open and a wrong_data toast is shown.
		for (int child = 3; child < 5; child++) {
			SetValue_ w = pick(i, child);
			assertNull(setValue(w));
			assertFalse(w.isFinishing());
			assertEquals(w.getString(R.string.wrong_data), ShadowToast.getTextOfLatestToast());
			// Clearing the toast makes the next round check its own message.
			ShadowToast.reset();
		}
	}
}
