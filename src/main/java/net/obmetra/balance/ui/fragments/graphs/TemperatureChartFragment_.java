/*
 * Concrete fragment behind TemperatureChartFragment: it fills the annotated fields, connects view
 * creation to afterViews and routes menu clicks to the handlers. onCreate swaps in this fragment's
 * own OnViewChangedNotifier while init_ runs, so init_'s registration lands on it, then restores
 * the previous one. init_ loads strings, dimensions, colours, preferences and the name argument
 * and asks for an options menu. Once the view exists, onViewCreated fires the notifier, whose
 * onViewChanged finds the chart stub and runs afterViews. FragmentBuilder_ creates instances with
 * their arguments.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TemperatureChartFragment_
    extends TemperatureChartFragment
    implements HasViews, OnViewChangedListener {

    /**
     * Argument key read by injectFragmentArguments_. FragmentBuilder_.name writes the same string.
     */
    public final static String NAME_ARG = "name";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it displaces, and that one is put back after
        // super.onCreate so the swap affects only this creation.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        // Runs after init_, so resource fields, prefs and name are already set when the base
        // onCreate executes.
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before onCreateView has stored a content view there is nothing to search, so lookups
        // return null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view, and the layout is inflated here only when it
        // returns null. attachToRoot is false because the fragment manager adds the view to the
        // container itself.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.temperature_chart, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new BalancePrefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        Resources resources_ = getActivity().getResources();
        DT = resources_.getString(R.string.DT);
        temperature = resources_.getString(R.string.temperature);
        T1 = resources_.getString(R.string.T1);
        T2 = resources_.getString(R.string.T2);
        // getDimension returns pixel values already scaled for the screen density.
        legendTextSize = resources_.getDimension(R.dimen.graph_renderer_legend_textsize);
        axisTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_axis_title_textsize);
        chartTitleTextSize = resources_.getDimension(R.dimen.graph_renderer_chart_title_textsize);
        labelTextSize = resources_.getDimension(R.dimen.graph_renderer_label_textsize);
        chart_t2 = resources_.getColor(R.color.chart_t2);
        chart_t1 = resources_.getColor(R.color.chart_t1);
        chart_dt = resources_.getColor(R.color.chart_dt);
        transparent = resources_.getColor(R.color.transparent);
        injectFragmentArguments_();
        // Without this, the host would not call this fragment's options-menu callbacks, and the
        // T1, T2 and DT items would never appear or be synced.
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on the listeners registered on this notifier, which init_ made this
        // fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Assigned before afterViews runs, so the stub is in place when the base setup is called.
        chartStub = ((FrameLayout) hasViews.findViewById(R.id.chart_stub));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // With no arguments or no name key, name keeps its previous value.
        if (args!= null) {
            if (args.containsKey(NAME_ARG)) {
                name = args.getString(NAME_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.temperaute_chart, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The base handler gets the first chance, and only unclaimed items are matched by id here. Any
     * other id returns false so the activity or other fragments can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        boolean handled = super.onOptionsItemSelected(item);
        if (!handled) {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_graphs_save) {
                onSaveGraph();
            } else {
                if (itemId == R.id.menu_t2) {
                    onT2(item);
                } else {
                    if (itemId == R.id.menu_t1) {
                        onT1(item);
                    } else {
                        if (itemId == R.id.menu_dt) {
                            onDt(item);
                        } else {
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Collects arguments in a Bundle and hands it to a new TemperatureChartFragment_ in build. The
     * constructor is private, so instances come from TemperatureChartFragment_.builder().
     */
    public static class FragmentBuilder_ {

        private Bundle args = new Bundle();

        private FragmentBuilder_() {
        }

        public TemperatureChartFragment build() {
            TemperatureChartFragment_ fragment_ = new TemperatureChartFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ name(String name) {
            args.putString("name", name);
            return this;
        }
    }
}
