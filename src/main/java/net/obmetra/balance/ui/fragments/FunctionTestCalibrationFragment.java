/*
 * Runs a calibration on the sensor that sensorManager reports as current. The start button asks
 * the service for an average ATM value, and the fragment then waits for a broadcast with the
 * ATMVALUE action before restoring the UI. Meanwhile each sensor data broadcast refreshes the
 * shown offset voltage from getRefATM. The progress bar's visibility serves as the "calibration
 * running" flag, which both receivers read or reset.
 */
package net.obmetra.balance.ui.fragments;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.obmetra.balance.R;
import net.obmetra.balance.activity.FunctionTest;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.service.SensorReciever;
import net.obmetra.balance.service.SensorService;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "function_test_fragment_calibration")
public class FunctionTestCalibrationFragment extends BaseSensorFragment {

	@ViewById(resName = "function_test_calibration_progress")
	View progressBar;
	@ViewById(resName = "function_test_calibration_btn_start")
	View btnStart;
	@ViewById(resName = "function_test_calibration_log")
	TextView log;
	@ViewById(resName = "function_test_calibration_offset_voltage")
	TextView offsetVoltage;

	@AfterViews
	void afterViews() {
		// Both receivers are registered only after the views are bound, because their callbacks
		// write straight into those views.
		registerReciever(atmReceiver);
		registerReciever(dataReceiver);
	}

	@Click(resName = "function_test_calibration_btn_start")
	void onStartCalibration() {
		FunctionTest activity = (FunctionTest) getActivity();
		SensorService service = activity.getService();
		// When the current sensor is not connected the click does nothing: no request is sent, the
		// button stays enabled and the log is left unchanged.
		if (service.isConnected(sensorManager.getCurrent())) {
			service.requestAverageATMValue(sensorManager.getCurrent());
			btnStart.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
			log.setText(R.string.function_calibration_started);
		}
	}

	SensorReciever atmReceiver = new SensorReciever("net.obmetra.balance.action.ATMVALUE") {
		@Override
		protected void onAction(Intent intent) {
			onCalibrationFinished();
		}
	};

	SensorDataReciever dataReceiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			// Sensor data enables the start button, except while a calibration runs (its progress
			// shows) and waits for the ATMVALUE broadcast.
			btnStart.setEnabled(progressBar.getVisibility() != View.VISIBLE);
			offsetVoltage.setText(String.valueOf(data.sensor.getRefATM()));
		}
	};

	/**
	 * Called from the ATMVALUE receiver. Hiding the progress bar clears the running state, so
	 * later sensor data can enable the start button again.
	 */
	public void onCalibrationFinished() {
		btnStart.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		log.setText(R.string.function_calibration_finished);
	}
}
