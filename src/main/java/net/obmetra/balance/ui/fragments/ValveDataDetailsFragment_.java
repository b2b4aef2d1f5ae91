/*
 * Subclass that carries out the annotations of ValveDataDetailsFragment. onCreate makes this
 * fragment's OnViewChangedNotifier current while init_ registers the fragment, reads the
 * "filename" argument, enables the options menu and obtains the FileManager and DataSerializer. It
 * then restores the previous notifier. onCreateView inflates valve_data_details when the
 * superclass returns no view, and onViewCreated notifies this fragment. onViewChanged binds each
 * view and unit label by id and then calls afterViews. The options menu is only inflated here,
 * with no item handling. FragmentBuilder_ creates instances and stores the filename as a string
 * argument.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import net.obmetra.balance.FileManager_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.ui.view.ValveDescription;
import net.obmetra.balance.xml.DataSerializer_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ValveDataDetailsFragment_
    extends ValveDataDetailsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * The builder's filename method writes the literal "filename", which must stay equal to this
     * key for injectFragmentArguments_ to find it.
     */
    public static final String FILENAME_ARG = "filename";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration in init_ goes to the current notifier, so this fragment's own notifier is
        // installed first and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // fm and ds are set before super.onCreate runs, and well before onResume calls
        // onFileChosen.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null until onCreateView has stored a view.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment.onCreateView returns null by default, so the layout is inflated below without
        // attaching it. The fragment manager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.valve_data_details, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        // Both helpers are obtained from the hosting activity, which is already attached by
        // onCreate.
        fm = FileManager_.getInstance_(getActivity());
        ds = DataSerializer_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the view exists, so the lookups in onViewChanged resolve against the inflated
        // layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every field is assigned before afterViews runs. A missing id leaves its field null, and
        // displayUnits or displayData would then fail on it.
        valve_desc = ((ValveDescription) hasViews.findViewById(R.id.valve_desc));
        measurement_power = ((TextView) hasViews.findViewById(R.id.measurement_power));
        measurement_flow = ((TextView) hasViews.findViewById(R.id.measurement_flow));
        measurement_t2 = ((TextView) hasViews.findViewById(R.id.measurement_t2));
        measurement_diff_pressure = ((TextView) hasViews.findViewById(R.id.measurement_diff_pressure));
        measurement_t0 = ((TextView) hasViews.findViewById(R.id.measurement_t0));
        t1_unit = ((UnitTextView) hasViews.findViewById(R.id.t1_unit));
        flow_unit = ((UnitTextView) hasViews.findViewById(R.id.flow_unit));
        diff_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.diff_pressure_unit));
        stat_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.stat_pressure_unit));
        t2_unit = ((UnitTextView) hasViews.findViewById(R.id.t2_unit));
        power_unit = ((UnitTextView) hasViews.findViewById(R.id.power_unit));
        measurement_t1 = ((TextView) hasViews.findViewById(R.id.measurement_t1));
        temperature_unit = ((UnitTextView) hasViews.findViewById(R.id.temperature_unit));
        measurement_stat_pressure = ((TextView) hasViews.findViewById(R.id.measurement_stat_pressure));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(FILENAME_ARG)) {
                // Assigned only when the key is present. Otherwise filename stays null and
                // onResume loads nothing.
                filename = args_.getString(FILENAME_ARG);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the valve_data_details menu. Its item clicks are not handled here, so they go
        // to the superclass and activity.
        menuInflater.inflate(R.menu.valve_data_details, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        /**
         * Private, so instances come only from builder().
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ValveDataDetailsFragment build() {
            ValveDataDetailsFragment_ fragment_ = new ValveDataDetailsFragment_();
            // The arguments are kept by the framework across recreation and read again by init_.
            fragment_.setArguments(args_);
            return fragment_;
        }

        public ValveDataDetailsFragment_.FragmentBuilder_ filename(String filename) {
            // Stored as a plain string, and later resolved through FileManager.getAbsolutePath.
            args_.putString("filename", filename);
            return this;
        }

    }

}
