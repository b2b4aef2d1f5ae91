/*
 * Displays only the differential pressure reading. While resumed, the fragment is registered on
 * the app's bus. For each SensorDataChangedEvent it converts Measurer.getDiffPressure into the
 * current diff pressure unit from UnitManager and refreshes the unit label.
 */
package net.obmetra.balance.ui.fragments;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.ui.view.UnitTextView;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

// Fragment describes Diff Pressure value
@EFragment(resName = "measurement_dp_view")
public class MeasurementDPFragment extends Fragment {

	@ViewById
	UnitTextView diff_pressure_unit;
	@ViewById
	TextView diff_pressure;

	@Bean
	Bus bus;

	@Override
	public void onResume() {
		super.onResume();
		// The unit label is set before registering, so it is correct before the first event
		// arrives. Registering here is paired with unregistering in onPause, so no events reach
		// the fragment while it is paused.
		displayUnits();
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void displayData(SensorDataChangedEvent event) {
		SensorData data = event.data;

		UnitHelper diff_pressure_uh = UnitManager.inst().diff_pressure();
		double diffpressure = Measurer.getDiffPressure(data);
		diff_pressure.setText(UnitManager.calculatePositiveOrZeroString(diff_pressure_uh, diffpressure));

		// Units are read again on each event, so a unit change made elsewhere shows up with the
		// next reading.
		displayUnits();
	}
	
	public void displayUnits() {
		UnitManager m = UnitManager.inst();
		diff_pressure_unit.setUnitText(m.diff_pressure().getName());
	}
}
