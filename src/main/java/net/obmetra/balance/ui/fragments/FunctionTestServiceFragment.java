/*
 * Shows the sensor's name, its protocol and the values returned by getC0 to getC3. They are
 * refreshed on each MeasurementData broadcast through a single receiver registered once the views
 * are bound.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;

import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "function_test_fragment_service")
public class FunctionTestServiceFragment extends BaseSensorFragment {

	@ViewById(resName = "function_test_service_username")
	TextView username;
	@ViewById(resName = "function_test_service_protocol")
	TextView protocol;
	@ViewById(resName = "function_test_service_c0")
	TextView c0;
	@ViewById(resName = "function_test_service_c1")
	TextView c1;
	@ViewById(resName = "function_test_service_c2")
	TextView c2;
	@ViewById(resName = "function_test_service_c3")
	TextView c3;

	@AfterViews
	void afterViews() {
		registerReciever(receiver);
	}

	SensorDataReciever receiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			username.setText(data.sensor.getSensorName());
			protocol.setText(data.sensor.getSensorProtocol());
			// These four values are printed with String.valueOf, with no unit conversion or
			// rounding.
			c0.setText(String.valueOf(data.sensor.getC0()));
			c1.setText(String.valueOf(data.sensor.getC1()));
			c2.setText(String.valueOf(data.sensor.getC2()));
			c3.setText(String.valueOf(data.sensor.getC3()));
		}
	};
}
