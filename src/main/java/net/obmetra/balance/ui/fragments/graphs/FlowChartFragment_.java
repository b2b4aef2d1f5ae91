/*
 * Supplies the concrete flow fragment with its creation and view wiring. Its onCreate swaps in a
 * private notifier while init_ loads prefs, the flow label, four text sizes and the optional name
 * argument, then calls the parent and puts the old notifier back. After onViewCreated, the
 * notifier triggers onViewChanged, which binds chartStub and calls afterViews. The nested builder
 * packs the name into the arguments Bundle of a new instance.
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

public final class FlowChartFragment_ extends FlowChartFragment
        implements HasViews, OnViewChangedListener {

    public static final String NAME_ARG = "name";
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ targets the notifier installed here. Restoring
        // the previous notifier afterwards keeps other objects from registering on this fragment's
        // notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Fields are injected before the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }


    @Override
    public View findViewById(int id) {
        // View lookups return null until the content view has been created.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Falls back to inflating R.layout.chart when the parent returns no view. The layout is
        // not attached to the container here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        flow = resources_.getString(R.string.flow);
        // The sizes are read as pixel floats from dimension resources.
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        // The name argument is read after the resources, and only when its key exists.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying here passes this fragment to onViewChanged, after the content view is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The stub lookup goes through findViewById, so it relies on contentView_ already being
        // stored.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViews();
    }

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
        // Items the parent consumes stop here. Otherwise only menu_graphs_save is handled, by
        // calling onSaveGraph.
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
     * The builder holds one Bundle, which name() fills and build() sets as the new fragment's
     * arguments.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public FlowChartFragment build() {
            FlowChartFragment_ fragment_ = new FlowChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ name(String name) {
            args_.putString(NAME_ARG, name);
            return this;
        }
    }
}
