/*
 * Fills in the fields of ChartFragment that are drawn from resources, fragment arguments, the
 * shared bus and saved state, then binds its view once that view exists. onCreate installs this
 * fragment's own notifier while init_ runs, so the listener registration inside init_ lands on
 * onViewChangedNotifier_. After onViewCreated, that notifier calls onViewChanged, which looks up
 * the chart stub and runs afterViewsBase and then afterViews. The nested builder stores values
 * under the same keys that injectFragmentArguments_ reads back, and each bus handler hands its
 * event to the parent's method of the same name.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.MeasurementFragment;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChartFragment_ extends net.obmetra.balance.ui.fragments.chart.ChartFragment
    implements HasViews, OnViewChangedListener
{

    public final static String DIFF_PRESSURE_MBAR_ARG = "diffPressureMbar";
    public final static String VALVE_ARG = "valve";
    public final static String METHOD_ARG = "method";
    public final static String DESIGN_FLOW_ARG = "designFlow";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ChartFragment_() {
    }

    public static net.obmetra.balance.ui.fragments.chart.ChartFragment_.FragmentBuilder_ builder() {
        return new net.obmetra.balance.ui.fragments.chart.ChartFragment_.FragmentBuilder_();
    }

    /**
     * Returns null until onCreateView has stored the root view, so any lookup made before that
     * point finds nothing.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        } else {
            return contentView_.findViewById(id);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is put back afterwards, so whatever was current before this
        // fragment's onCreate is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the parent's onCreate already sees resources,
        // arguments, the bus and restored state in its fields.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent may return a view of its own; only when it returns null is R.layout.chart
        // inflated, without attaching it, since the container attaches the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        design_flow = resources_.getString(R.string.design_flow);
        flow = resources_.getString(R.string.flow);
        position = resources_.getString(R.string.position);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        chartDesignFlow = resources_.getColor(R.color.chart_design_flow);
        chartLine = resources_.getColor(R.color.chart_line);
        chartPos = resources_.getColor(R.color.chart_pos);
        chartFlow = resources_.getColor(R.color.chart_flow);
        injectFragmentArguments_();
        bus = Bus_.getInstance_(getActivity());
        // Restoring after argument injection means a saved valve or designFlow replaces the value
        // that came from arguments whenever a saved Bundle exists.
        restoreSavedInstanceState_(savedInstanceState);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fires onViewChanged on the listener that init_ registered, so the view bindings
        // happen only once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public void onViewChanged(HasViews hasViews) {
        // The stub is looked up through hasViews, which is this fragment, so the lookup goes to
        // the stored content view; afterViewsBase then runs before afterViews.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViewsBase();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A key is copied only when present, so any argument left unset keeps the field's
            // default value.
            if (args_.containsKey(DIFF_PRESSURE_MBAR_ARG)) {
                diffPressureMbar = args_.getDouble(DIFF_PRESSURE_MBAR_ARG);
            }
            if (args_.containsKey(VALVE_ARG)) {
                valve = ((ValveData) args_.getSerializable(VALVE_ARG));
            }
            if (args_.containsKey(METHOD_ARG)) {
                method = ((Method) args_.getSerializable(METHOD_ARG));
            }
            if (args_.containsKey(DESIGN_FLOW_ARG)) {
                designFlow = ((Double) args_.getSerializable(DESIGN_FLOW_ARG));
            }
        }
    }

    /**
     * Each handler carries its own Subscribe annotation here and does nothing but delegate to the
     * parent.
     */
    @Subscribe
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        super.onDiffPressureChanged(event);
    }

    @Subscribe
    public void onSensorDataChanged(SensorDataChangedEvent event) {
        super.onSensorDataChanged(event);
    }

    @Subscribe
    public void onMethodChanged(Method m) {
        super.onMethodChanged(m);
    }

    @Subscribe
    public void onValveDataChangedEvent(ChooseValveDialogFragment.ValveDataChangedEvent event) {
        super.onValveDataChangedEvent(event);
    }

    @Subscribe
    public void onDesignFlowEntered(MeasurementFragment.DesignFlowEnteredEvent event) {
        super.onDesignFlowEntered(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This override adds only valve, sensorData and designFlow, under the literal keys that
        // restoreSavedInstanceState_ reads back.
        super.onSaveInstanceState(outState);
        outState.putSerializable("valve", valve);
        outState.putSerializable("sensorData", sensorData);
        outState.putSerializable("designFlow", designFlow);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState!= null) {
            valve = ((ValveData) savedInstanceState.getSerializable("valve"));
            sensorData = ((SensorData) savedInstanceState.getSerializable("sensorData"));
            designFlow = ((Double) savedInstanceState.getSerializable("designFlow"));
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        /**
         * The setters chain, for example builder().valve(v).designFlow(2.5).build(), which returns
         * a fragment whose arguments hold those two keys.
         */
        public ChartFragment build() {
            net.obmetra.balance.ui.fragments.chart.ChartFragment_ fragment_ = new net.obmetra.balance.ui.fragments.chart.ChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public net.obmetra.balance.ui.fragments.chart.ChartFragment_.FragmentBuilder_ diffPressureMbar(double diffPressureMbar) {
            args_.putDouble(DIFF_PRESSURE_MBAR_ARG, diffPressureMbar);
            return this;
        }

        public net.obmetra.balance.ui.fragments.chart.ChartFragment_.FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable(VALVE_ARG, valve);
            return this;
        }

        public net.obmetra.balance.ui.fragments.chart.ChartFragment_.FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

        /**
         * designFlow is stored as a Serializable Double rather than a primitive, so a null value
         * can pass through and is read back with a cast.
         */
        public net.obmetra.balance.ui.fragments.chart.ChartFragment_.FragmentBuilder_ designFlow(Double designFlow) {
            args_.putSerializable(DESIGN_FLOW_ARG, designFlow);
            return this;
        }

    }

}
