/*
 * Hooks view binding, argument injection, state saving and bus subscriptions from the
 * AndroidAnnotations library onto MeasurementFragment. onCreate runs init_ to fill the injected
 * fields from the fragment arguments, system services and the saved state. It does this before the
 * parent's onCreate runs. onCreateView keeps the root view so findViewById can search it.
 * onViewCreated then fires the notifier, which calls onViewChanged to bind every widget field,
 * attach the valve click and run afterViews. FragmentBuilder_ packs the valve, method and designed
 * flow into the arguments Bundle that injectFragmentArguments_ later reads back.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Config_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeasurementFragment_ extends MeasurementFragment
    implements HasViews, OnViewChangedListener
{
    public static final String METHOD_ARG = "method";
    public static final String VALVE_ARG = "valve";
    public static final String DESIGNED_FLOW_ARG = "designedFlow";
    private View contentView_;

    /**
     * Per-instance notifier. It is made current only while onCreate runs, so the registration in
     * init_ lands here and not on some other component's notifier.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is saved and put back after super.onCreate, so a nested onCreate
        // cannot leave this fragment's notifier installed globally.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null until onCreateView has stored a root view, so lookups made before the view
        // exists yield null rather than throwing.
        return (contentView_ == null)? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent's view takes priority. measurement_view is inflated only when the parent
        // returns null, and it is not attached because the fragment manager adds it to the
        // container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.measurement_view, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        // Order matters: the listener must be registered before onViewCreated notifies. Arguments
        // and services are filled before restoreSavedInstanceState_, so all of them are set before
        // the parent's onCreate sees the fields.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        imm = ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE));
        bus = Bus_.getInstance_(getActivity());
        cfg = Config_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated, so view binding and afterViews come last in view
        // creation.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static MeasurementFragment_.FragmentBuilder_ builder() {
        return new MeasurementFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each cast assumes the layout gives that id the matching widget class. A missing id
        // leaves its field null rather than failing here.
        valve_desc = ((ValveDescription) hasViews.findViewById(R.id.valve_desc));
        requied_flow_unit = ((UnitTextView) hasViews.findViewById(R.id.requied_flow_unit));
        design_flow_row = hasViews.findViewById(R.id.design_flow_row);
        lambda = ((TextView) hasViews.findViewById(R.id.lambda));
        design_flow_unit = ((UnitTextView) hasViews.findViewById(R.id.design_flow_unit));
        temperature_unit = ((UnitTextView) hasViews.findViewById(R.id.temperature_unit));
        measurement_stat_pressure = ((TextView) hasViews.findViewById(R.id.measurement_stat_pressure));
        design_flow = ((EditText) hasViews.findViewById(R.id.design_flow));
        measurement_t2 = ((TextView) hasViews.findViewById(R.id.measurement_t2));
        measurement_t0 = ((TextView) hasViews.findViewById(R.id.measurement_t0));
        measurement_diff_pressure = ((TextView) hasViews.findViewById(R.id.measurement_diff_pressure));
        measurement_requied_flow = ((EditText) hasViews.findViewById(R.id.measurement_requied_flow));
        measurement_t1 = ((TextView) hasViews.findViewById(R.id.measurement_t1));
        measurement_power = ((TextView) hasViews.findViewById(R.id.measurement_power));
        lambda_row = hasViews.findViewById(R.id.lambda_row);
        power_unit = ((UnitTextView) hasViews.findViewById(R.id.power_unit));
        diff_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.diff_pressure_unit));
        t2_unit = ((UnitTextView) hasViews.findViewById(R.id.t2_unit));
        t1_unit = ((UnitTextView) hasViews.findViewById(R.id.t1_unit));
        flow_unit = ((UnitTextView) hasViews.findViewById(R.id.flow_unit));
        stat_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.stat_pressure_unit));
        measurement_flow = ((TextView) hasViews.findViewById(R.id.measurement_flow));
        requied_flow_row = hasViews.findViewById(R.id.requied_flow_row);
        {
            // The valve description acts as a button that opens valve selection. It is wired only
            // if the layout contains that view.
            View view = hasViews.findViewById(R.id.valve_desc);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        MeasurementFragment_.this.chooseValveClick();
                    }

                }
                );
            }
        }
        // Called after every field is bound, so afterViews can use any widget field.
        afterViews();
    }

    private void injectFragmentArguments_() {
        // Only keys present in the Bundle are copied, so a fragment built without designedFlow
        // keeps the field's default value, and one with no arguments keeps all three defaults.
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey(VALVE_ARG)) {
                valve = ((ValveData) args_.getSerializable(VALVE_ARG));
            }
            if (args_.containsKey(METHOD_ARG)) {
                method = ((Method) args_.getSerializable(METHOD_ARG));
            }
            if (args_.containsKey(DESIGNED_FLOW_ARG)) {
                designedFlow = args_.getDouble(DESIGNED_FLOW_ARG);
            }
        }
    }

    @Override
    @Subscribe
    public void displayDesc(ChooseValveDialogFragment.ValveDataChangedEvent event) {
        super.displayDesc(event);
    }

    @Override
    @Subscribe
    public void displayData(SensorDataChangedEvent event) {
        super.displayData(event);
    }

    @Override
    @Subscribe
    public void onSetValueChanged(SetValueChangedEvent event) {
        super.onSetValueChanged(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // designFlowValue is a Double stored as Serializable, so a null value survives the round
        // trip. percentage is a plain int.
        outState.putSerializable("designFlowValue", designFlowValue);
        outState.putInt("percentage", percentage);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            // With no saved state the fields keep their defaults. getInt returns 0 if the key is
            // absent.
            designFlowValue = ((Double) savedInstanceState.getSerializable("designFlowValue"));
            percentage = savedInstanceState.getInt("percentage");
        }
    }

    /**
     * Fluent builder: each setter writes one argument key and returns itself, so calls chain, for
     * example builder().valve(v).designedFlow(2.5).build().
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * The same Bundle is handed to the fragment, so setters called after build also change
         * that fragment's arguments.
         */
        public MeasurementFragment build() {
            MeasurementFragment_ fragment_ = new MeasurementFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public MeasurementFragment_.FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable(VALVE_ARG, valve);
            return this;
        }

        public MeasurementFragment_.FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

        public MeasurementFragment_.FragmentBuilder_ designedFlow(double designedFlow) {
            args_.putDouble(DESIGNED_FLOW_ARG, designedFlow);
            return this;
        }

    }

}
