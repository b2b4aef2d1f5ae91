/*
 * Supplies the wiring that DynamicChartFragment declares through annotations. onCreate runs init_,
 * which loads strings, dimensions and colours, reads the fragment arguments, looks up the bus,
 * save helper and sensor manager, and then lets saved state overwrite those fields. Once the view
 * exists, onViewCreated notifies onViewChanged, which finds the chart stub and runs the base setup
 * and then the subclass after-view setup. Menu selection, Otto subscriptions and instance-state
 * saving are routed to the superclass methods. FragmentBuilder_ packs arguments under the keys
 * that injectFragmentArguments_ reads.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.SaveHelper_;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DynamicChartFragment_
    extends DynamicChartFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Argument keys; they are the same strings the builder writes and injectFragmentArguments_
     * reads.
     */
    public final static String VALVE_ARG = "valve";
    public final static String REQUIED_FLOW_ARG = "requiedFlow";
    public final static String DYN_ARG = "dyn";
    public final static String METHOD_ARG = "method";
    public final static String DIFF_PRESSURE_MBAR_ARG = "diffPressureMbar";

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fragment's own notifier is made current while init_ runs, so the listener registered
        // there attaches to it; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null until onCreateView has produced the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass may supply its own view; the chart layout is inflated, without attaching,
        // only when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    /**
     * Resources and arguments are set before the beans, and saved state is restored last, so it
     * replaces argument values read earlier.
     */
    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        this.diff_pressure = resources_.getString(R.string.diff_pressure);
        this.dpmin = resources_.getString(R.string.dpmin);
        this.labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        this.axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        this.chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        this.legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        this.transparent = resources_.getColor(R.color.transparent);
        this.chartFlow = resources_.getColor(R.color.chart_flow);
        this.chartLine = resources_.getColor(R.color.chart_line);
        this.chartPos = resources_.getColor(R.color.chart_pos);
        this.chartDesignFlow = resources_.getColor(R.color.chart_design_flow);
        // Also fills diffPressureMbar, valve and method, which are fields of the superclass.
        injectFragmentArguments_();
        this.setHasOptionsMenu(true);
        bus = Bus_.getInstance_(this.getActivity());
        saver = SaveHelper_.getInstance_(this.getActivity());
        sensorManager = SensorManager_.getInstance_(this.getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged on this fragment once the view hierarchy exists.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static DynamicChartFragment_.FragmentBuilder_ builder() {
        return new DynamicChartFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // chartStub must be found before afterViewsBase runs, and that base setup runs before this
        // class's afterViews.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViewsBase();
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = this.getArguments();
        // Only keys present in the bundle are copied; a missing key leaves its field unchanged.
        if (args_!= null) {
            if (args_.containsKey("diffPressureMbar")) {
                diffPressureMbar = args_.getDouble("diffPressureMbar");
            }
            if (args_.containsKey("valve")) {
                valve = ((ValveData) args_.getSerializable("valve"));
            }
            if (args_.containsKey("method")) {
                method = ((Method) args_.getSerializable("method"));
            }
            if (args_.containsKey("requiedFlow")) {
                requiedFlow = ((Double) args_.getSerializable("requiedFlow"));
            }
            if (args_.containsKey("dyn")) {
                dyn = ((DynamicRepo.Dynamic) args_.getSerializable("dyn"));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menuitem_save, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first; the save dialog opens only when nothing there
        // handled it.
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            switch (item.getItemId()) {
                case R.id.bottom_meas_share:
                    onStartSaveDialog();
                    handled = true;
                    break;
            }
        }
        return handled;
    }

    @Subscribe
    @Override
    public void onMethodChanged(Method m) {
        super.onMethodChanged(m);
    }

    @Subscribe
    @Override
    public void onSensorDataChanged(SensorDataChangedEvent event) {
        super.onSensorDataChanged(event);
    }

    @Subscribe
    @Override
    public void onDiffPressureChanged(Calculator.DiffPressureChanged event) {
        super.onDiffPressureChanged(event);
    }

    @Subscribe
    @Override
    public void onValveDataChangedEvent(ChooseValveDialogFragment.ValveDataChangedEvent event) {
        super.onValveDataChangedEvent(event);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // diffPressureMbar and method are not saved here, so after recreation they come only from
        // the fragment arguments.
        bundle.putSerializable("sensorData", sensorData);
        bundle.putSerializable("valve", valve);
        bundle.putSerializable("requiedFlow", requiedFlow);
        bundle.putSerializable("dyn", dyn);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Each field is overwritten, and getSerializable yields null for a key absent from the
        // bundle.
        if (savedInstanceState != null) {
            sensorData = ((SensorData) savedInstanceState.getSerializable("sensorData"));
            valve = ((ValveData) savedInstanceState.getSerializable("valve"));
            requiedFlow = ((Double) savedInstanceState.getSerializable("requiedFlow"));
            dyn = ((DynamicRepo.Dynamic) savedInstanceState.getSerializable("dyn"));
        }
    }

    /**
     * Collects arguments in a bundle that build attaches to a new fragment, where onCreate reads
     * them; requiedFlow is stored as a Serializable, so null can be passed.
     */
    public static class FragmentBuilder_ {

        private android.os.Bundle args_;

        private FragmentBuilder_() {
            args_ = new android.os.Bundle();
        }

        public DynamicChartFragment build() {
            DynamicChartFragment_ fragment_ = new DynamicChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public DynamicChartFragment_.FragmentBuilder_ diffPressureMbar(double diffPressureMbar) {
            args_.putDouble("diffPressureMbar", diffPressureMbar);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ valve(ValveData valve) {
            args_.putSerializable("valve", valve);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ method(Method method) {
            args_.putSerializable("method", method);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ requiedFlow(Double requiedFlow) {
            args_.putSerializable("requiedFlow", requiedFlow);
            return this;
        }

        public DynamicChartFragment_.FragmentBuilder_ dyn(DynamicRepo.Dynamic dyn) {
            args_.putSerializable("dyn", dyn);
            return this;
        }

    }

}
