/*
 * Concrete fragment that fills in PowerEnergyChartFragment's annotated fields: prefs, strings,
 * dimensions and arguments are set in onCreate before the superclass runs. Once the view exists,
 * the notifier looks up chart_stub and calls afterViews, so the chart is built only after the
 * layout is in place. It also sends the save menu item to onSaveGraph and offers a builder that
 * packs name and mode into the arguments.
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

public final class PowerEnergyChartFragment_
    extends PowerEnergyChartFragment
    implements HasViews, OnViewChangedListener
{

    public static final String MODE_ARG = "mode";
    public static final String NAME_ARG = "name";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current so that init_ registers this listener with it;
        // the previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Returns null until onCreateView has produced a view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses a view from the superclass if it gives one; otherwise it inflates the chart layout
        // without attaching it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = this.getActivity().getResources();
        power = resources_.getString(R.string.power);
        energy = resources_.getString(R.string.energy);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        // Runs last so that arguments override field defaults; a missing key keeps the default,
        // such as mode POWER.
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, which finds chart_stub and then calls afterViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static PowerEnergyChartFragment_.FragmentBuilder_ builder() {
        return new PowerEnergyChartFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // chart_stub must be in the layout, because afterViewsBase uses chartStub without a null
        // check.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey("name")) {
                name = args_.getString("name");
            }
            if (args_.containsKey("mode")) {
                mode = ((PowerEnergyChartFragment.Mode) args_.getSerializable("mode"));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; only items it leaves unhandled are checked against
        // the save id.
        boolean handled_ = super.onOptionsItemSelected(item) ;
        if (handled_) {
            return true;
        }
        if (item.getItemId() == R.id.menu_graphs_save) {
            onSaveGraph();
            return true;
        }
        return false;
    }

    /**
     * Builds a fragment with its arguments set, using the same "name" and "mode" keys that
     * injectFragmentArguments_ reads back.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public PowerEnergyChartFragment build() {
            PowerEnergyChartFragment_ fragment_ = new PowerEnergyChartFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public PowerEnergyChartFragment_.FragmentBuilder_ name(String name) {
            args_.putString("name", name);
            return this;
        }

        public PowerEnergyChartFragment_.FragmentBuilder_ mode(PowerEnergyChartFragment.Mode mode) {
            args_.putSerializable("mode", mode);
            return this;
        }

    }

}
