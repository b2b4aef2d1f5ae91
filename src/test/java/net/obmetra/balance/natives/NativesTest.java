/*
 * Robolectric tests of the unit, valve catalogue and calculation helpers: unit conversion both
 * ways, kv and position interpolation with clamping, Kv and Cv display, flow and power from sensor
 * coefficients, media correction factors and catalogue lookups for unknown entries. Most of these
 * helpers keep static state, so @Before sets a known baseline before every test: Kv, General
 * water, and constant temperature 20 and temperature difference 10, applied with
 * resetMediaFunction.
 */
package net.obmetra.balance.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativesTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void load() {
		Config_.getInstance_(app);
		UnitManager.inst().flowFactor().switchUnit("Kv");
		MediaFunctionManager.setManufacturer("General");
		MediaFunctionManager.setMedia("Water");
		MediaFunctionManager.setTemperatureSource("Const");
		MediaFunctionManager.setDTSource("Const");
		MediaFunctionManager.setTemperatureConst(20);
		MediaFunctionManager.setDTConst(10);
		// Media settings take effect only through resetMediaFunction; the tests call it again
		// whenever media or concentration change.
		MediaFunctionManager.resetMediaFunction();
	}

	static ValveData valve(String manufacturer, String model, String size) {
		ValveData v = ValveData.create();
		v.setManufacturer(manufacturer);
		v.setModel(model);
		v.setSize(size);
		return v;
	}

	@Test
	public void unitsConvertBothWaysAndKeepTheirUnitOnUnknownNames() {
		UnitHelper p = new UnitHelper("pressure");
		assertEquals("bar", p.getName());
		// Pressure shows in bar by default: 1500 becomes 1.5, the reverse multiplies by 1000, and
		// the string has three decimals.
		assertEquals(1.5, p.calculate(1500), 1e-12);
		assertEquals(1500, p.reverseCalculate(1.5), 1e-9);
		assertEquals("1.500", p.calculateString(1500));
		UnitHelper t = new UnitHelper("temperature").switchUnit("°F");
		// 20 °C is 20 * 9 / 5 + 32 = 68 °F and back; temperature strings have one decimal.
		assertEquals(68, t.calculate(20), 1e-9);
		assertEquals(20, t.reverseCalculate(68), 1e-9);
		// An unknown unit name leaves the current unit in place.
		assertEquals("°F", t.switchUnit("furlong").getName());
		assertEquals("68.0", t.calculateString(20));
		String[] categories = { "pressure", "flow", "temperature", "flowfactor", "power", "energy" };
		int[] offered = { R.array.pressure_units, R.array.flow_units, R.array.temperature_units, R.array.flowfactor_units,
				R.array.power_units, R.array.energy_units };
		// Each unit name offered in the resource arrays must be accepted by switchUnit for its
		// category.
		for (int i = 0; i < offered.length; i++) {
			for (String name : app.getResources().getStringArray(offered[i]))
				assertEquals(name, new UnitHelper(categories[i]).switchUnit(name).getName());
		}
		BalancePrefs_ prefs = new BalancePrefs_(app);
		String[] defaults = { prefs.diff_pressure().get(), prefs.stat_pressure().get(), prefs.flow().get(),
				prefs.temperature().get(), prefs.flowFactor().get(), prefs.power().get(), prefs.energy().get() };
		String[] defaultCategories = { "pressure", "pressure", "flow", "temperature", "flowfactor", "power", "energy" };
		// Each stored preference default must build a helper of that name in its category.
		for (int i = 0; i < defaults.length; i++)
			assertEquals(defaults[i], new UnitHelper(defaultCategories[i], defaults[i]).getName());
	}

	@Test
	public void interpolationInAndBeyondTheTable() {
		ValveData v = valve("Aquavalve", "BV-S", "DN15");
		assertTrue(v.initialize());
		// 1.25 and 0.42 map to each other both ways; outside the table both lookups clamp to its
		// ends, kv to 0.15 and 1.90, position to 0.5 and 4.
		assertEquals(0.42, v.findKv(1.25), 1e-9);
		assertEquals(0.78, v.findKv(2), 1e-9);
		assertEquals(0.15, v.findKv(0.1), 1e-9);
		assertEquals(1.90, v.findKv(9), 1e-9);
		assertEquals(1.25, v.findPosition(0.42), 1e-9);
		assertEquals(0.5, v.findPosition(0), 1e-9);
		assertEquals(4, v.findPosition(5), 1e-9);
		// A custom valve has no table, so a kv lookup gives NaN.
		assertTrue(Double.isNaN(ValveData.createCustom().findKv(1)));
	}

	@Test
	public void flowFactorIsShownInKvOrCv() {
		ValveData v = ValveData.createDefaultByFirstPositionInXml();
		assertEquals("Aquavalve/BV-S/DN15 0.5", v.getManufacturer() + "/" + v.getModel() + "/" + v.getSize() + " " + v.getPosition());
		// With Kv shown, the display factor equals kv, 0.15 for the first table position.
		assertEquals(0.15, v.getFactorForDisplay(), 1e-12);
		UnitManager.inst().flowFactor().switchUnit("Cv");
		v.setKv(8.65);
		// In Cv the display divides kv by 0.865: 8.65 / 0.865 = 10, and 20 entered becomes kv 20 *
		// 0.865 = 17.3.
		assertEquals(10, v.getFactorForDisplay(), 1e-9);
		v.setFactorFromDisplay(20);
		assertEquals(17.3, v.getKv(), 1e-9);
		// The returned table is in display units while findKv still answers in Kv.
		assertEquals(1.90 / 0.865, v.getKvData()[7], 1e-9);
		assertEquals(1.90, v.findKv(4), 1e-9);
		// replaceUnitInText puts CV in place of Kv and drops the trailing colon.
		assertEquals("CV value", UnitManager.replaceUnitInText("Kv value:", UnitManager.inst().flowFactor()));
	}

	@Test
	public void flowAndPowerWithAndWithoutProbes() {
		SensorData s = new SensorData();
		s.setC0(10);
		s.setC1(2);
		s.setC2(0.5);
		s.setC3(0.1);
		s.setCloseValue(12);
		s.setOpenValue(2);
		assertEquals(180, Measurer.getDiffPressure(s), 1e-9);
		s.setStaticValue(3000);
		s.setRefATM(1013);
		// Static pressure is the static value less the reference: 3000 - 1013 = 1987.
		assertEquals(1987, Measurer.getStaticPressure(s), 1e-9);
		ValveData v = ValveData.createCustom();
		v.setKv(2);
		// A negative differential pressure keeps its sign: -2 * sqrt(0.18).
		assertEquals(-2 * Math.sqrt(0.18), Measurer.getFlow(v, -0.18), 1e-9);
		// 998.2 kg/m³ and 4182 J/(kg·K) are water's density and specific heat at 20 °C; power is q
		// / 3600 * density * heat * 10 K.
		double q = 2 * Math.sqrt(0.18) / Math.sqrt(0.9982);
		assertEquals(q, Measurer.getFlow(v, s), 1e-9);
		assertEquals(q / 3600 * 998.2 * 4182 * 10, Measurer.getPower(s, 2), 1e-6);
		MediaFunctionManager.setDTSource("Meas");
		// With the temperature difference taken from measurement and no probe temperatures set,
		// power is NaN.
		assertTrue(Double.isNaN(Measurer.getPower(s, 2)));
		MediaFunctionManager.setTemperatureSource("T1");
		s.setTempExt1(80);
		s.setTempExt2(60);
		// With T1 as source, 80 °C sets density 971.8 and specific heat 4196, and the difference
		// is 80 - 60 = 20 K.
		q = 2 * Math.sqrt(0.18) / Math.sqrt(0.9718);
		assertEquals(q, Measurer.getFlow(v, s), 1e-9);
		assertEquals(q / 3600 * 971.8 * 4196 * 20, Measurer.getPower(s, 2), 1e-6);
		// NaN and 250 count as no probe; -40 counts as connected.
		assertFalse(Measurer.isTemperatureProbeConnected(Double.NaN));
		assertFalse(Measurer.isTemperatureProbeConnected(250));
		assertTrue(Measurer.isTemperatureProbeConnected(-40));
	}

	@Test
	public void mediaSelectionAndCorrectionFactor() {
		List<String> l = new ArrayList<String>();
		MediaFunctionManager.getMediaList("General", l);
		assertEquals(Arrays.asList("Ethylalcohol", "Ethyleneglycol", "Propyleneglycol", "Water"), l);
		// The same list is reused, so an unknown manufacturer must leave it empty.
		MediaFunctionManager.getMediaList("Nobody", l);
		assertTrue(l.isEmpty());
		List<Double> c = new ArrayList<Double>();
		MediaFunctionManager.getConcentrationsList("General", "Milk", c);
		assertTrue(c.isEmpty());
		MediaFunctionManager.setMedia("Propyleneglycol");
		MediaFunctionManager.setConcentration(40);
		MediaFunctionManager.resetMediaFunction();
		// For 40 % propylene glycol with both temperatures NaN, the constant 20 °C is used, giving
		// sqrt(1.035).
		assertEquals(Math.sqrt(1.035), MediaFunctionManager.calculateCorrectionFactor(Double.NaN, Double.NaN), 1e-9);
		MediaFunctionManager.setTemperatureSource("T2");
		// With T2 as source only the second argument counts: 80 gives sqrt(1.004), while 80 in the
		// first gives the constant-temperature factor again.
		assertEquals(Math.sqrt(1.004), MediaFunctionManager.calculateCorrectionFactor(Double.NaN, 80), 1e-9);
		assertEquals(Math.sqrt(1.035), MediaFunctionManager.calculateCorrectionFactor(80, Double.NaN), 1e-9);
		MediaFunctionManager.setConcentration(55);
		MediaFunctionManager.setValveManufacturer("Aquavalve");
		MediaFunctionManager.resetMediaFunction();
		// After a reset with concentration 55 and valve manufacturer Aquavalve, the settings read
		// General, Propyleneglycol and 30.0, with factor sqrt(1.026).
		assertEquals("General Propyleneglycol 30.0", MediaFunctionManager.getManufacturer() + " "
				+ MediaFunctionManager.getMedia() + " " + MediaFunctionManager.getConcentration());
		assertEquals(Math.sqrt(1.026), MediaFunctionManager.calculateCorrectionFactor(Double.NaN, Double.NaN), 1e-9);
	}

	@Test
	public void catalogueLookupsForMissingEntries() {
		List<String> l = new ArrayList<String>();
		XmlHelper.getValveManufacturers(l);
		assertEquals(Arrays.asList("Aquavalve", "Thermoflux"), l);
		XmlHelper.getValveModels("Nobody", l);
		assertTrue(l.isEmpty());
		XmlHelper.getValveSizes("Aquavalve", "BV-X", l);
		assertTrue(l.isEmpty());
		ValveData v = valve("Aquavalve", "BV-S", "DN99");
		// A size missing from the catalogue makes initialize return false and lookups give NaN.
		assertFalse(v.initialize());
		assertTrue(Double.isNaN(v.findKv(1)));
		v = valve("*", "TF-R", "DN20");
		// The "*" manufacturer is resolved to Thermoflux, after which TF-R DN20 initializes and
		// position 3 gives kv 1.70.
		ChooseValveDialogFragment.selectManufacturer(v);
		assertEquals("Thermoflux", v.getAstericsManufacturer());
		assertTrue(v.initialize());
		assertEquals(1.70, v.findKv(3), 1e-9);
	}
}
