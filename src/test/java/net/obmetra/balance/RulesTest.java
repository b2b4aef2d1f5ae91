/*
 * Tests for the data layer that runs without the screens. They cover how DataSerializer writes and
 * reads measurement dates, what it stores for a dynamic valve curve, how the dynamic repository
 * handles a model without curves, where ExcelReport puts each FillCell value, and how FileManager
 * filters files. Each test builds its own input files under the Robolectric cache or external
 * storage directory, calls the class under test, and reads the result back through the same code
 * paths the app uses, so writing and parsing are checked together.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.report.ExcelConstants.FillCell;
import net.obmetra.balance.report.ExcelReport;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.DynamicRepo;
import net.obmetra.balance.xml.Measurements;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Created fresh for each test method by the runner, so every test gets its own serializer
	 * bound to the Robolectric application.
	 */
	Context app = RuntimeEnvironment.getApplication();
	DataSerializer ds = DataSerializer_.getInstance_(app);

	/**
	 * Creates any missing parent folders and returns the same File, so a call can be passed
	 * straight into readMeasurementObject.
	 */
	static File write(File f, String content) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/**
	 * Builds the value-and-unit pair that the Measurements fields use, so report inputs fit on one
	 * line each.
	 */
	static Measurements.Unit unit(double value, String unit) {
		Measurements.Unit u = new Measurements.Unit();
		u.value = value;
		u.unit = unit;
		return u;
	}

	@Test
	public void serializerWritesAndReadsDatesAsMonthDayYearUnpadded() throws Exception {
		File f = new File(app.getCacheDir(), "d.xdat");
		Measurements m = new Measurements();
		m.date = new GregorianCalendar(2025, Calendar.MARCH, 7, 9, 5, 0).getTime();
		ds.saveMeasurement(m, f);
		assertTrue(Utils.readFile(new FileInputStream(f)).contains("date=\"3/7/2025 9:5:0\""));
		assertEquals(m.date, ds.readMeasurementObject(f).date);

		// A hand-written file with a two-digit month and hour must also parse.
		write(f, "<measurements date='12/31/2024 23:59:58'><category>c</category></measurements>");
		assertEquals(new GregorianCalendar(2024, Calendar.DECEMBER, 31, 23, 59, 58).getTime(),
				ds.readMeasurementObject(f).date);
		// A date in ISO form does not yield a null date; the whole read returns null instead.
		write(f, "<measurements date='2024-12-31'/>");
		assertNull(ds.readMeasurementObject(f));
	}

	@Test
	public void dynamicRecordCarriesFlowAndLambdaOnlyAboveDpmin() throws Exception {
		// Takes the first curve of the first model of the first manufacturer in the bundled
		// dynamic data.
		DynamicRepo.Dynamic dyn = ds.loadDynamicData().getManufactures().get(0).getModels().get(0).getDynamic().get(0);
		File f = new File(app.getCacheDir(), "dyn.xdat");
		// saveMeasurement returns the XML text rather than writing a file, so the text is written
		// here and read back. The call passes a differential pressure of 50.0 and a dpmin of 30.0.
		Measurements a = ds.readMeasurementObject(write(f, ds.saveMeasurement(dyn, 0.2, 1.2345, 50.0, "T", "R", 30.0)));
		assertEquals("Aquavalve PIV-A DN15 T R", a.sensor.manufacturer + " " + a.sensor.model + " " + a.sensor.size
				+ " " + a.category + " " + a.measurement.remark);
		// The position is given as 1.2345 and comes back as 1.23, so only two decimals are kept.
		assertEquals(1.23, a.measurement.position, 1e-9);
		assertEquals("l/h bar", a.measurement.designFlow.unit + " " + a.measurement.dpmin.unit);
		assertEquals(200.0, a.measurement.designFlow.value, 1e-9);
		assertEquals(0.03, a.measurement.dpmin.value, 1e-9);
		// The inputs 50.0 and 30.0 come back as 0.05 and 0.03 with the unit bar.
		assertEquals(0.05, a.measurement.diffpressure.value, 1e-9);
		assertEquals(200.0, a.measurement.flow.value, 1e-9);
		assertEquals("100", a.measurement.lambda);
		assertEquals(0.1, a.predefinedValues.diffpressure.value, 1e-9);
		assertEquals("200000.0 200.0 2.0",
				a.predefinedValues.flow.value + " " + a.predefinedValues.kv + " " + a.predefinedValues.position);

		// With the differential pressure equal to dpmin (30.0), flow and lambda are left out. A
		// value above dpmin is needed, not just one that reaches it.
		Measurements b = ds.readMeasurementObject(write(f, ds.saveMeasurement(dyn, 0.2, 1.0, 30.0, "T", "R", 30.0)));
		assertNull(b.measurement.flow);
		assertNull(b.measurement.lambda);
		assertEquals(0.03, b.measurement.diffpressure.value, 1e-9);
	}

	@Test
	public void modelWithoutCurvesIsPassedOver() throws Exception {
		// The third argument, false, makes the Persister read leniently. Model B has no dynamic
		// element at all.
		DynamicRepo repo = new Persister().read(DynamicRepo.class, "<manufactures><manufacture name='M'>"
				+ "<model name='A'><dynamic name='DN15' flow_unit='l/h' dp_unit='kPa'>1=2=3;4=5=6</dynamic></model>"
				+ "<model name='B'/></manufacture></manufactures>", false);
		// Both models are kept after reading, so the curveless model is not dropped at parse time.
		assertEquals(2, repo.getManufactures().get(0).getModels().size());
		ValveData v = ValveData.create();
		v.setManufacturer("M");
		v.setModel("B");
		v.setSize("DN15");
		// Looking up a valve on the curveless model gives null instead of failing.
		assertNull(repo.findDynamicByValve(v));
	}

	@Test
	public void eachFillCellReachesItsNamedCell() throws Exception {
		Measurements x = new Measurements();
		x.filename = "N";
		x.sensor = new Measurements.Sensor();
		x.sensor.id = "ID";
		x.sensor.model = "TYPE";
		x.sensor.size = "SIZE";
		x.sensor.name = "SER";
		x.measurement = new Measurements.Measurement();
		x.measurement.position = 1.5;
		x.measurement.kv = 2.5;
		x.measurement.flowFactor = "Kv";
		x.measurement.diffpressure = unit(3.5, "bar");
		x.measurement.flow = unit(4.5, "l/h");
		x.measurement.dpmin = unit(5.5, "kPa");
		x.measurement.lambda = "77";
		x.measurement.remark = "REM";
		x.predefinedValues = new Measurements.PredefinedValues();
		x.predefinedValues.flow = unit(6.5, "f");
		x.predefinedValues.diffpressure = unit(7.5, "p");
		x.predefinedValues.kv = 8.5;
		x.predefinedValues.position = 9.5;
		// Indexed by FillCell ordinal, so this array must follow the enum's declaration order.
		// Adding or reordering a constant means updating this array too.
		String[] expected = { "N", "ID", "TYPE", "SIZE", "SER", "1.5", "2.5", "Kv", "3.5", "bar", "4.5", "l/h", "5.5",
				"kPa", "77", "REM", "6.5", "7.5", "8.5", "9.5" };

		File dir = app.getCacheDir();
		ExcelReport r = new ExcelReport(app, Arrays.asList(x));
		// Saving fails while no project name is set. The name then becomes the file name, P.xls.
		assertFalse(r.save(dir));
		r.setProjectName("P");
		assertTrue(r.save(dir));
		HSSFWorkbook w = new HSSFWorkbook(new FileInputStream(new File(dir, "P.xls")));
		for (FillCell c : FillCell.values()) {
			// Each FillCell constant's name must exist as a defined name in the workbook. The
			// first cell of the area it refers to is where that value must land.
			CellReference ref = new AreaReference(w.getName(c.name()).getRefersToFormula()).getFirstCell();
			assertEquals(c.name(), expected[c.ordinal()],
					w.getSheetAt(0).getRow(ref.getRow()).getCell(ref.getCol()).toString());
		}
		// Row 0, column 5 of the first sheet is expected to hold "English".
		assertEquals("English", w.getSheetAt(0).getRow(0).getCell(5).toString());
	}

	@Test
	public void fileManagerFiltersByExtensionProjectAndFolder() throws Exception {
		FileManager fm = FileManager_.getInstance_(app);
		File root = new File(Environment.getExternalStorageDirectory(), "ValveData");
		// On empty storage this returns an empty list and, as the next line shows, creates the
		// Projects folder along the way.
		assertEquals(Collections.emptyList(), fm.getFiles(".xpr", true));
		assertTrue(new File(root, "Projects").isDirectory());
		// Only A_1.xdat holds a readable date. The other files get the content "x" and cannot be
		// parsed.
		write(new File(root, "A_1.xdat"), "<measurements date='3/7/2025 9:5:0'/>");
		for (String n : new String[] { "A_2.xdat", "AB_1.xdat", "A_1.xdat.bak", "A_3.xls", "b.xdat", "Projects/p.xpr",
				"Projects/p.xml", "Reports/r.xls" })
			write(new File(root, n), "x");

		// Project "A" matches only names starting with A_ and ending in the data extension, so
		// AB_1, the .bak file and the .xls file are excluded.
		assertEquals("[A_1.xdat, A_2.xdat]", names(fm.getFilesForProject("A")));
		assertEquals("[AB_1.xdat, A_1.xdat, A_2.xdat, b.xdat]", names(fm.getFiles(FileManager.DATA_EXT, false)));
		// The flag true searches the Projects folder and matches only the extension asked for, so
		// p.xml is skipped.
		assertEquals("[p.xpr]", names(fm.getFiles(FileManager.PROJ_EXT, true)));
		assertEquals("[r.xls]", names(fm.getFiles(FileManager.REPORT_EXT, FileManager.REPORTS_FOLDER)));

		List<String> dates = new ArrayList<String>();
		// TEXT1 is the file name. TEXT2 is the stored date, or empty when the file cannot be read
		// as a measurement.
		for (Map<String, ?> d : fm.getDataFileDescriptions())
			dates.add(d.get(FileManager.TEXT1) + "=" + d.get(FileManager.TEXT2));
		Collections.sort(dates);
		assertEquals("[AB_1.xdat=, A_1.xdat=3/7/2025 9:5:0, A_2.xdat=, b.xdat=]", dates.toString());
	}

	/**
	 * Sorts the names so the assertions do not depend on the order of the directory listing.
	 */
	static String names(List<File> files) {
		List<String> n = new ArrayList<String>();
		for (File f : files)
			n.add(f.getName());
		Collections.sort(n);
		return n.toString();
	}
}
