/*
 * Shows a live identity and battery summary of the sensor. One data receiver, registered after the
 * views are bound, copies name, model, version, offset voltage (getRefATM) and three battery
 * readings into their text views on each MeasurementData broadcast. Numeric values are shown as
 * plain String.valueOf text with no unit formatting.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;

import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "function_test_fragment_main")
public class FunctionTestMainFragment extends BaseSensorFragment {
	@ViewById(resName = "function_test_main_username")
	TextView username;
	@ViewById(resName = "function_test_main_model")
	TextView model;
	@ViewById(resName = "function_test_main_version")
	TextView version;
	@ViewById(resName = "function_test_main_offsetvoltage")
	TextView offsetVoltage;
	@ViewById(resName = "function_test_main_battery_capacity")
	TextView batteryCapacity;
	@ViewById(resName = "function_test_main_battery_used")
	TextView batteryUsed;
	@ViewById(resName = "function_test_main_battery_time")
	TextView batteryTime;

	@AfterViews
	void afterViews() {
		registerReciever(receiver);
	}

	/**
	 * Each broadcast overwrites all seven views, so the screen mirrors the latest data and nothing
	 * is kept between updates.
	 */
	SensorDataReciever receiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			username.setText(data.sensor.getSensorName());
			model.setText(data.sensor.getSensorModel());
			version.setText(data.sensor.getSensorVersion());
			offsetVoltage.setText(String.valueOf(data.sensor.getRefATM()));
			batteryCapacity.setText(String.valueOf(data.sensor.getBatteryCapacity()));
			batteryUsed.setText(String.valueOf(data.sensor.getBatteryUsed()));
			batteryTime.setText(String.valueOf(data.sensor.getBatteryDischarge()));
		}
	};

}
