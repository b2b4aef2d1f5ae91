/*
 * Supplies the concrete differential-pressure fragment with its lifecycle wiring. In onCreate it
 * installs its own view-change notifier, then fills prefs, the label string, text sizes and the
 * name argument before calling the parent. When the view exists, the notifier calls back
 * onViewChanged, which finds the chart stub and runs afterViews. A static builder creates
 * instances with the name argument in their Bundle.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DiffPressureChartFragment_ extends DiffPressureChartFragment
        implements HasViews, OnViewChangedListener {

    public static final String NAME_ARG = "name";
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static registration inside init_ attaches this fragment to whichever notifier is
        // current. That is why init_ runs between installing this fragment's notifier and
        // restoring the previous one at the end.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before the parent's onCreate, so the fields it fills are set by the time the
        // parent starts.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // This returns null until onCreateView has stored the content view.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // If the parent supplies no view, this inflates R.layout.chart unattached and lets the
        // caller attach it.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        diff_pressure = resources_.getString(R.string.diff_pressure);
        // Resources.getDimension returns these sizes in pixels for the current display.
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This calls onViewChanged with this fragment as the HasViews, so lookups resolve against
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // chartStub is assigned before afterViews runs.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViews();
    }

    /**
     * name changes only when the argument is present. GraphChart draws it as the graph title.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(NAME_ARG)) {
                name = args_.getString(NAME_ARG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets the item first. Only unconsumed items are checked for the save action,
        // and every other item returns false.
        boolean result_ = super.onOptionsItemSelected(item);
        if (result_) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_graphs_save:
                onSaveGraph();
                return true;
            default:
                return false;
        }
    }

    /**
     * Each build call creates a new fragment and attaches this builder's Bundle, which holds the
     * name set through name().
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public DiffPressureChartFragment build() {
            DiffPressureChartFragment_ fragment_ = new DiffPressureChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }
    }
}
