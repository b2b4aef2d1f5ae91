/*
 * Shows one stored measurement read from the file named by the filename argument. Each quantity is
 * converted from the unit it was stored in to the unit currently selected in UnitManager, and
 * shown next to a label for that unit. The kv, position, manufacturer, model and size are gathered
 * into a ValveData for the ValveDescription view. Nothing is loaded until onResume, which
 * refreshes the labels and then re-reads the file through DataSerializer. A failed read shows a
 * short toast.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.Measurements;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EFragment(resName="valve_data_details")
@OptionsMenu(resName="valve_data_details")
public class ValveDataDetailsFragment extends SherlockFragment {
	
	@FragmentArg
	String filename;
	@Bean
	FileManager fm;
	@Bean
	DataSerializer ds;
	@ViewById ValveDescription valve_desc;
	@ViewById TextView measurement_flow, measurement_power, measurement_diff_pressure, measurement_stat_pressure;
	@ViewById TextView measurement_t1, measurement_t2, measurement_t0;
	
	@ViewById UnitTextView flow_unit, power_unit, diff_pressure_unit, stat_pressure_unit;
	@ViewById UnitTextView t1_unit, t2_unit, temperature_unit;
	
	@AfterViews
	void afterViews() {
		// Only enables the options menu. Loading the data is left to onResume.
		setHasOptionsMenu(true);
	}

	// Converts the stored value from its own unit into the helper's current unit
	private String getString(UnitHelper helper, Measurements.Unit unit) {
		// A quantity absent from the file shows the R.string.__ text instead of a number.
		if (unit == null) return getString(R.string.__);
		
		// base is read before either switchUnit call, so it names the helper's unit on entry.
		String base = helper.getName();
		String chosen = unit.unit;
		
		double value = unit.value;
		// reverseCalculate takes the raw number out of the stored unit, chosen. calculateString
		// then formats it in base, which is the unit the labels show.
		value = helper.switchUnit(chosen).reverseCalculate(value);
		return helper.switchUnit(base).calculateString(value);
	}
	
	public void displayData(Measurements data) {
		UnitManager m = UnitManager.inst();
		measurement_flow.setText(getString(m.flow(), data.measurement.flow));
		measurement_power.setText(getString(m.power(), data.measurement.power));
		measurement_diff_pressure.setText(getString(m.diff_pressure(), data.measurement.diffpressure));
		measurement_stat_pressure.setText(getString(m.stat_pressure(), data.measurement.statpressure));
		// T1, T2 and temperature all use the one temperature helper, which matches the three
		// labels set from it in displayUnits.
		measurement_t1.setText(getString(m.temperature(), data.measurement.T1));
		measurement_t2.setText(getString(m.temperature(), data.measurement.T2));
		measurement_t0.setText(getString(m.temperature(), data.measurement.temperature));
		
		ValveData valve = ValveData.create();
		if (data.measurement.kv != null) {
			// A kv whose flow factor is "Cv" is first converted through
			// UnitManager.convertToBaseFactor. The result is written back into
			// data.measurement.kv, so the passed object changes too.
			if (data.measurement.flowFactor != null && data.measurement.flowFactor.equals("Cv")) {
				data.measurement.kv = UnitManager.convertToBaseFactor(data.measurement.kv);
			}
			valve.setKv(data.measurement.kv);
		}
		// When no position is stored, the valve keeps whatever position ValveData.create gave it.
		if (data.measurement.position != null)
			valve.setPosition(data.measurement.position);
		// data.sensor must be non-null here, since its fields are read directly.
		valve.setManufacturer(data.sensor.manufacturer);
		valve.setModel(data.sensor.model);
		valve.setSize(data.sensor.size);
		
		valve_desc.showData(valve);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The unit labels and the values are refreshed on resume, so both follow a unit changed
		// meanwhile. Without a filename argument nothing is loaded, and the views keep their
		// layout text.
		displayUnits();
		if (filename != null) {
			onFileChosen();
		}
	}
	
	public void displayUnits() {
		UnitManager m = UnitManager.inst();
		flow_unit.setUnitText(m.flow().getName());
		power_unit.setUnitText(m.power().getName());
		diff_pressure_unit.setUnitText(m.diff_pressure().getName());
		stat_pressure_unit.setUnitText(m.stat_pressure().getName());
		t1_unit.setUnitText(m.temperature().getName());
		t2_unit.setUnitText(m.temperature().getName());
		temperature_unit.setUnitText(m.temperature().getName());
	}

	public void onFileChosen() {
		// filename is a name relative to FileManager, resolved to an absolute path before reading.
		// A null result means the file could not be read as measurements.
		Measurements data = ds.readMeasurementObject(fm.getAbsolutePath(filename));
		if (data == null) {
			Toast.makeText(getActivity(), R.string.wrong_data, Toast.LENGTH_SHORT).show();
		} else {
			displayData(data);
		}
	}
}
