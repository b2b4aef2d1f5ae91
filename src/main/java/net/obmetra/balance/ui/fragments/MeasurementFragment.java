/*
 * Shows the live measurement screen for one valve. Each SensorDataChangedEvent from the bus fills
 * in differential and static pressure and three temperatures; when a valve is set it also fills in
 * flow, power and lambda, which is flow as a percentage of the design flow. The method argument
 * picks the input mode: METHOD1 hides the required-flow row and lets the user enter a design flow,
 * which is posted on the bus as DesignFlowEnteredEvent. METHOD2 hides the design-flow and lambda
 * rows and passes an entered required flow to the host activity. The host must implement
 * IMeasurementViewListener, and bus events arrive only between onResume and onPause.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Config;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "measurement_view")
public class MeasurementFragment extends Fragment {

	@ViewById
	UnitTextView flow_unit;
	@ViewById
	UnitTextView power_unit;

	@ViewById
	UnitTextView diff_pressure_unit;
	@ViewById
	UnitTextView stat_pressure_unit;

	@ViewById
	UnitTextView t1_unit;
	@ViewById
	UnitTextView t2_unit;

	@ViewById
	TextView lambda;
	@ViewById
	View lambda_row;

	@ViewById
	TextView measurement_flow;
	@ViewById
	TextView measurement_power;

	@ViewById
	TextView measurement_diff_pressure;
	@ViewById
	TextView measurement_stat_pressure;

	@ViewById
	TextView measurement_t1;
	@ViewById
	TextView measurement_t2;
	@ViewById
	TextView measurement_t0;

	@ViewById
	ValveDescription valve_desc;

	@ViewById
	View requied_flow_row;
	@ViewById
	View design_flow_row;

	@ViewById
	UnitTextView requied_flow_unit;
	@ViewById
	UnitTextView design_flow_unit;
	@ViewById
	UnitTextView temperature_unit;

	@ViewById
	EditText measurement_requied_flow;
	@ViewById
	EditText design_flow;

	@SystemService
	InputMethodManager imm;

	/**
	 * The valve that readings are computed for. It may be null, in which case flow, power and
	 * lambda stay unset until a ValveDataChangedEvent supplies one.
	 */
	@FragmentArg
	ValveData valve;
	@FragmentArg
	Method method = Method.METHOD1;

	/**
	 * Preset design flow used by METHOD1 for asterix valves; a value of 0 means it is not applied.
	 */
	@FragmentArg
	double designedFlow;
	/**
	 * The design flow that lambda is computed against. It stays null until it is taken from
	 * designedFlow, typed in, or taken from a SetValueChangedEvent, and it is saved across
	 * recreation.
	 */
	@InstanceState
	Double designFlowValue;

	@Bean
	Bus bus;

	@Bean
	Config cfg;

	IMeasurementViewListener listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so fields such as valve and
		// designFlowValue survive, while onAttach rebinds listener to the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time, so later listener calls can never hit a host without the
		// callbacks.
		if (!(activity instanceof IMeasurementViewListener)) {
			throw new RuntimeException("Cannot instantiate view, due to activity does not implement IViewListener");
		}
		listener = (IMeasurementViewListener) activity;
	}
	
	// Temp value for percentage
	@InstanceState
	int percentage = Integer.MIN_VALUE;
	
	@AfterViews
	void afterViews() {

		if (method == Method.METHOD1)
			onMeasurement1();

		if (method == Method.METHOD2)
			onMeasurement2();

		measurement_requied_flow.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is handled. Text that cannot be parsed returns false, which
				// leaves the keyboard open and the text in place for correction.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Double value = parseDoubleAndReverseCalculateFlow(measurement_requied_flow.getText());
					if (value != null) {
						listener.onFlowEntered(value);
						imm.hideSoftInputFromWindow(measurement_requied_flow.getWindowToken(), 0);
						return true;
					}
				}
				return false;
			}
		});

		design_flow.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					try {
						// Stored and posted as typed, with no reverse unit conversion, unlike the
						// required flow.
						Double value = Double.valueOf(design_flow.getText().toString());
						designFlowValue = value;
						bus.post(new DesignFlowEnteredEvent(value));
						imm.hideSoftInputFromWindow(design_flow.getWindowToken(), 0);
						return true;
					} catch (NumberFormatException e) {
					}
				}
				return false;
			}
		});

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if (valve != null)
			valve_desc.showData(valve);
		else
			Log.wtf("MeasurementFragment", "Valve = null, fix it");
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		displayUnits();

		// The ready callback fires only when a valve is set; without a valve the host gets no
		// onFragmentReady.
		valve_desc.invalidate();
		if (valve != null) {
			valve_desc.showData(valve);
			listener.onFragmentReady();
		}
	}

	/**
	 * Parses the text as a double and converts it back from the displayed flow unit with
	 * reverseCalculate. Returns null for non-numeric text, and the caller then ignores the entry.
	 */
	private Double parseDoubleAndReverseCalculateFlow(Editable s) {
		try {
			Double value = Double.valueOf(s.toString());
			value = UnitManager.inst().flow().reverseCalculate(value);
			return value;
		} catch (NumberFormatException e) {
		}
		return null;
	}

	private void onMeasurement1() {
		requied_flow_row.setVisibility(View.GONE);

		// A preset design flow is applied only for asterix valves with a non-zero designedFlow. It
		// is shown in the field and posted on the bus just as if the user had typed it.
		if (valve != null && valve.isAsterix()){

			if (designedFlow != 0) {
				designFlowValue = designedFlow;
				design_flow.setText(Double.toString(designFlowValue));
				bus.post(new DesignFlowEnteredEvent(designFlowValue));
			}
		}

		enableFlowEditText(design_flow);

	}

	private void onMeasurement2() {
		design_flow_row.setVisibility(View.GONE);
		lambda_row.setVisibility(View.GONE);
		enableFlowEditText(measurement_requied_flow);
	}

	/**
	 * Leaves the field editable and focusable, with a decimal number input type as the final
	 * setting.
	 */
	private void enableFlowEditText(EditText flow) {
		flow.setEnabled(true);
		flow.setFocusable(true);
		flow.setFocusableInTouchMode(true);
		flow.setClickable(true);
		flow.setRawInputType(InputType.TYPE_NULL);
		flow.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);

	}

	@Subscribe
	public void displayData(SensorDataChangedEvent event) {
		SensorData data = event.data;

		UnitManager m = UnitManager.inst();
		
		// Below the configured minimum, the dpmin string replaces the number, so differential
		// pressures that are too small are not shown as values.
		if (Measurer.getDiffPressure(data) < cfg.getDpmin())
			measurement_diff_pressure.setText(R.string.dpmin);
		else
			measurement_diff_pressure.setText(UnitManager.calculatePositiveOrZeroString(m.diff_pressure(), Measurer.getDiffPressure(data)));
		
		measurement_stat_pressure.setText(m.stat_pressure().calculateString(Measurer.getStaticPressure(data)));

		// A temperature is shown only when its media switch is on and its probe reading counts as
		// connected; otherwise the R.string.__ placeholder is shown.
		if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(data.getTempExt1()))
			measurement_t1.setText(m.temperature().calculateString(data.getTempExt1()));
		else
			measurement_t1.setText(R.string.__);

		if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(data.getTempExt2()))
			measurement_t2.setText(m.temperature().calculateString(data.getTempExt2()));
		else
			measurement_t2.setText(R.string.__);

		measurement_t0.setText(m.temperature().calculateString(data.getTempInt()));

		if (valve != null) {
			double flow = Measurer.getFlow(valve, data);

			measurement_flow.setText(UnitManager.calculatePositiveOrZeroString(m.flow(), flow));
			measurement_power.setText(m.power().calculateString(Measurer.getPower(data, valve.getKv())));

			// Lambda gets the flow after calculatePositiveOrZero for the flow unit, and it is
			// compared with the design flow as entered.
			updateLambda(UnitManager.calculatePositiveOrZero(m.flow(), flow));
		}
		displayUnits();
	}

	/**
	 * Lambda is flow divided by design flow times 100, truncated toward zero by the int cast: flow
	 * 45 with design 60 gives 75%, and 0.3 with 0.7 gives 42%. The update is skipped when the
	 * design flow is null or 0, which avoids dividing by zero and leaves the last text shown.
	 */
	private void updateLambda(double flow) {
		if (designFlowValue != null && designFlowValue != 0) {
			percentage = (int)(flow / designFlowValue * 100);
			lambda.setText(String.format("%d%%", percentage));
			listener.lambdaUpdated(String.format("%d%%", percentage));
		}
	}

	public void displayUnits() {
		UnitManager m = UnitManager.inst();
		flow_unit.setUnitText(m.flow().getName());

		requied_flow_unit.setUnitText(m.flow().getName());
		design_flow_unit.setUnitText(m.flow().getName());
		power_unit.setUnitText(m.power().getName());
		diff_pressure_unit.setUnitText(m.diff_pressure().getName());
		stat_pressure_unit.setUnitText(m.stat_pressure().getName());

		t1_unit.setUnitText(m.temperature().getName());
		t2_unit.setUnitText(m.temperature().getName());
		temperature_unit.setUnitText(m.temperature().getName());
	}

	@Subscribe
	public void displayDesc(ChooseValveDialogFragment.ValveDataChangedEvent event) {
		if (event != null) {
			// Copies into the existing valve object rather than replacing it. A fragment opened
			// without a valve takes a copy.
			if (valve == null) valve = ValveData.copy(event.data);
			else valve.setAll(event.data);
			valve_desc.showData(valve);
		}
	}

	@Subscribe
	public void onSetValueChanged(SetValueChangedEvent event) {
		// A null set value reopens the design flow field for typing. Otherwise its flow becomes
		// the design flow and the field is disabled, so lambda follows the set value.
		if (event.setValue == null) {
			enableFlowEditText(design_flow);
		} else {
			designFlowValue = event.setValue.getFlow().getValue();
			design_flow.setText(designFlowValue.toString());
			design_flow.setEnabled(false);
		}
	}

	@Click(resName = "valve_desc")
	void chooseValveClick() {
		listener.chooseValveClick();
	}

	/**
	 * Posted on the bus whenever a design flow is entered or preset; value is the number as typed.
	 */
	public static class DesignFlowEnteredEvent {
		public final Double value;

		public DesignFlowEnteredEvent(Double value) {
			this.value = value;
		}
	}

	/**
	 * Received from the bus; a null setValue means no set value is active, which frees the design
	 * flow field.
	 */
	public static class SetValueChangedEvent {
		public final SetValueSensor setValue;

		public SetValueChangedEvent(SetValueSensor setValue) {
			this.setValue = setValue;
		}
	}

	/**
	 * Callbacks the host activity must provide. lambdaUpdated receives the same text shown in the
	 * lambda view, for example "75%".
	 */
	public static interface IMeasurementViewListener {
		public void onFragmentReady();

		public void onFlowEntered(Double value);

		public void chooseValveClick();
		
		public void lambdaUpdated(String lambda);
	}

}
