/*
 * End-to-end tests of saving a measurement from the measurement screen. They drive the "save as"
 * dialog through its views and check the .xdat files and Excel reports written under ValveData on
 * external storage. A shared helper brings up a connected main screen and a running measurement.
 * The other helpers open the dialog, fill and confirm it, and read files back through
 * DataSerializer. The last test checks that the FixIdService started by the main screen fills in
 * missing sensor ids.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TreeSet;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.activity.Measurement_;
import net.obmetra.balance.service.FixIdService_;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.Measurements;
import net.obmetra.balance.xml.SetValueObject;
import net.obmetra.balance.xml.SetValueSensor;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class SaveReportTest {
	@After
	public void stopService() {
		// Destroys the service held by DeviceHost after each test, so no running service carries
		// over into the next test.
		DeviceHost.service.onDestroy();
	}

	static File data(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ValveData/" + name);
	}

	/**
	 * The host's dp is set to 100 before the main screen connects. The measurement screen started
	 * by btn_test must then show 0.100 in its differential pressure view.
	 */
	static Measurement_ measuring() throws Exception {
		DeviceHost.attach().dp = 100;
		AndroidBalanceActivity_ main = MeasureTest.connectedMain();
		main.findViewById(R.id.btn_test).performClick();
		return MeasureTest.measurement(shadowOf(main).getNextStartedActivity(), 0, R.id.measurement_diff_pressure, "0.100");
	}

	static View saveDialog(Measurement_ m) {
		m.findViewById(R.id.bottom_meas_share).performClick();
		// The dialog fragment is committed asynchronously, so the looper must run before it can be
		// found by its tag.
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) m.getSupportFragmentManager().findFragmentByTag("saveas_dlg")).getView();
	}

	static void ok(View d, String filename, String remark, String project) {
		((TextView) d.findViewById(R.id.saveas_filename)).setText(filename);
		((TextView) d.findViewById(R.id.saveas_remark)).setText(remark);
		// A null project leaves the direct-report box untouched. Any other value, even "", ticks
		// it and fills in the project name.
		if (project != null) {
			((CheckBox) d.findViewById(R.id.direct_report_check)).setChecked(true);
			((TextView) d.findViewById(R.id.project_name)).setText(project);
		}
		d.findViewById(R.id.btnbar_btn_ok).performClick();
		ShadowLooper.idleMainLooper();
	}

	static Measurements read(Context m, String name) {
		return DataSerializer_.getInstance_(m).readMeasurementObject(data(name));
	}

	@Test
	public void saveWritesXdatWithTagRemarkAndSetValues() throws Exception {
		Measurement_ m = measuring();
		View d = saveDialog(m);
		((TextView) d.findViewById(R.id.saveas_tag_txt)).setText("Floor1");
		// An empty name and a whitespace-only name must both be refused with the same toast.
		for (String blank : new String[] { "", "  " }) {
			ok(d, blank, "near pump", null);
			assertEquals(m.getString(R.string.empty_filename), ShadowToast.getTextOfLatestToast());
		}
		// Both refusals leave the ValveData folder empty.
		assertEquals(0, data("").list().length);
		ok(d, "m1", "near pump", null);
		// A successful save dismisses the dialog.
		assertNull(m.getSupportFragmentManager().findFragmentByTag("saveas_dlg"));
		Measurements x = read(m, "m1.xdat");
		assertEquals("Floor1", x.category);
		assertEquals("near pump", x.measurement.remark);
		assertEquals("Sensor1", x.sensor.name);
		assertEquals("Aquavalve BV-S DN15", x.sensor.manufacturer + " " + x.sensor.model + " " + x.sensor.size);
		assertEquals("0.1 bar", x.measurement.diffpressure.value + " " + x.measurement.diffpressure.unit);
		assertEquals("l/h", x.measurement.flow.unit);
		// The flow is derived from the measured pressure and Kv, so it is checked only to within
		// 0.5 l/h.
		assertEquals(47.4, x.measurement.flow.value, 0.5);
		assertEquals(0.15, x.measurement.kv, 1e-9);
		// Without a set value, no predefined flow is stored.
		assertNull(x.predefinedValues.flow);

		// The tag entered is remembered as the last tag and offered again in the next dialog. The
		// tag list stores it in quotes.
		assertEquals("Floor1", new BalancePrefs_(m).lastTag().get());
		d = saveDialog(m);
		assertEquals("Floor1", ((TextView) d.findViewById(R.id.saveas_tag_txt)).getText().toString());
		assertTrue(new BalancePrefs_(m).tags().get().contains("\"Floor1\""));
		d.findViewById(R.id.btnbar_btn_cancel).performClick();
		ShadowLooper.idleMainLooper();

		// A set value is parsed from XML with the annotation strategy. The sensor is then linked
		// to its parent object.
		SetValueObject o = new Persister(new AnnotationStrategy()).read(SetValueObject.class,
				"<object name='Plant'><sensor id='7'><position>1.5</position><kv>0.52</kv>"
						+ "<diffpressure unit='kPa'>10</diffpressure><flow unit='l/h'>250</flow></sensor></object>");
		SetValueSensor sv = o.getSensors().get(0);
		sv.setObject(o);
		DeviceHost.service.setSetValue(SensorManager_.getInstance_(m).getCurrent(), sv);
		d = saveDialog(m);
		// With a set value active, the file name is fixed to the object name plus the sensor id
		// (Plant_7), and the name field cannot be edited.
		assertEquals("Plant_7", ((TextView) d.findViewById(R.id.saveas_filename)).getText().toString());
		assertFalse(d.findViewById(R.id.saveas_filename).isEnabled());
		d.findViewById(R.id.btnbar_btn_ok).performClick();
		Measurements p = read(m, "Plant_7.xdat");
		assertEquals("Plant", p.category);
		assertEquals("7", p.sensor.id);
		// The set value's flow, pressure, Kv and position are stored as the predefined values.
		assertEquals("250.0 l/h", p.predefinedValues.flow.value + " " + p.predefinedValues.flow.unit);
		assertEquals("10.0 kPa", p.predefinedValues.diffpressure.value + " " + p.predefinedValues.diffpressure.unit);
		assertEquals(0.52, p.predefinedValues.kv, 1e-9);
		assertEquals(1.5, p.predefinedValues.position, 1e-9);
	}

	@Test
	public void directReportFillsTheProjectXls() throws Exception {
		Measurement_ m = measuring();
		View d = saveDialog(m);
		// An empty project name is refused when a direct report is asked for, and nothing is
		// written.
		ok(d, "m1", "", "");
		assertEquals(m.getString(R.string.err_project_name), ShadowToast.getTextOfLatestToast());
		assertEquals(0, data("").list().length);
		ok(d, "m1", "o", "Other");
		// In a direct report the file name gets the project name as a prefix (Site_m1). Each
		// project gets its own workbook under Reports.
		ok(saveDialog(m), "m1", "r1", "Site");
		ok(saveDialog(m), "m2", "r2", "Site");
		assertEquals(m.getString(R.string.report_saved), ShadowToast.getTextOfLatestToast());
		assertTrue(data("Reports/Other.xls").isFile());

		Sheet s = new HSSFWorkbook(new FileInputStream(data("Reports/Site.xls"))).getSheetAt(0);
		TreeSet<String> rows = new TreeSet<String>();
		// Rows 3 to 5 hold the two saved measurements and one empty row. Columns 0, 2 and 18 carry
		// file name, model and remark. A sorted set makes the check independent of row order.
		for (int r = 3; r < 6; r++) {
			rows.add(s.getRow(r).getCell(0).getStringCellValue() + "|" + s.getRow(r).getCell(2).getStringCellValue()
					+ "|" + s.getRow(r).getCell(18).getStringCellValue());
		}
		assertEquals("[Site_m1|BV-S|r1, Site_m2|BV-S|r2, ||]", rows.toString());
		assertEquals("Sensor1", s.getRow(1).getCell(1).getStringCellValue());

		// The report is built from the project's files on disk. Copying Site_m1 to Site_m3 up to
		// Site_m59 makes 60 files together with m1, m2 and m60.
		for (int i = 3; i < 60; i++)
			Files.copy(data("Site_m1.xdat").toPath(), data("Site_m" + i + ".xdat").toPath());
		ok(saveDialog(m), "m60", "", "Site");
		s = new HSSFWorkbook(new FileInputStream(data("Reports/Site.xls"))).getSheetAt(0);
		// Row 62 is the 60th data row, counting from row 3, so all 60 files must reach the sheet.
		assertTrue(s.getRow(3 + 59).getCell(0).getStringCellValue().startsWith("Site_m"));
	}

	@Test
	public void fixIdsGivesAMissingSensorIdTheOneInTheFileName() throws Exception {
		data("").mkdirs();
		String xdat = "<measurements date='3/7/2025 9:5:0'><category>Floor1</category><sensor>%s<name>S1</name></sensor>"
				+ "</measurements>";
		// Only a file whose name begins with its category and has no id should get one. Floor1_B7
		// already has X, and Other_C3's prefix does not match its category Floor1.
		for (String[] f : new String[][] { { "Floor1_A12", "" }, { "Floor1_B7", "<id>X</id>" }, { "Other_C3", "" } }) {
			FileOutputStream out = new FileOutputStream(data(f[0] + ".xdat"));
			out.write(String.format(xdat, f[1]).getBytes("UTF-8"));
			out.close();
		}
		DeviceHost.attach();
		AndroidBalanceActivity_ main = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		Intent fix;
		// Skips the other services the main screen starts until the FixIdService intent comes up.
		while (!(fix = shadowOf(main).getNextStartedService()).getComponent().getClassName()
				.equals(FixIdService_.class.getName()));
		// Runs the service's work synchronously on this thread, so the files are already rewritten
		// when they are read next.
		Robolectric.buildIntentService(FixIdService_.class, fix).create().handleIntent();

		String ids = "";
		for (String f : new String[] { "Floor1_A12", "Floor1_B7", "Other_C3" })
			ids += read(main, f + ".xdat").sensor.id + " ";
		assertEquals("A12 X null ", ids);
	}
}
