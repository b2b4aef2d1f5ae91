/*
 * Subclass that carries out the annotations of SetValueDetailsFragment. In onCreate it makes its
 * own OnViewChangedNotifier current, registers itself, reads the "value" argument, turns on the
 * options menu and gets the Bus, then puts the previous notifier back. onCreateView inflates
 * set_value_details when the superclass supplies no view. onViewCreated then notifies this
 * fragment, which binds every view field by id and calls afterViews. The menu_set_value item is
 * routed to onSetValue. FragmentBuilder_ creates instances and stores the sensor as a serializable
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
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SetValueDetailsFragment_
    extends SetValueDetailsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * The builder's value method writes the literal "value", so this key and that literal must
     * stay equal or the argument is never read.
     */
    public static final String VALUE_ARG = "value";
    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ registers with whichever notifier is current.
        // Swapping in this fragment's own notifier first makes the registration land on it.
        // Restoring the previous one afterwards leaves other components' notifiers as they were.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so value and bus are already set when the superclass's
        // onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Returns null until onCreateView has stored a content view, so view lookups made earlier find
     * nothing.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment.onCreateView returns null by default, so the layout is normally inflated below.
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.set_value_details, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        setHasOptionsMenu(true);
        bus = Bus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifying after the superclass call means contentView_ is already set, so findViewById
        // inside onViewChanged resolves against the inflated layout.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields can be assigned in any order, since none of them is used until afterViews at
        // the end. An id missing from the layout leaves its field null.
        project = ((TextView) hasViews.findViewById(R.id.project));
        kv = ((TextView) hasViews.findViewById(R.id.kv));
        diff_pressure_unit = ((UnitTextView) hasViews.findViewById(R.id.diff_pressure_unit));
        object = ((TextView) hasViews.findViewById(R.id.object));
        flow_unit = ((UnitTextView) hasViews.findViewById(R.id.flow_unit));
        model = ((TextView) hasViews.findViewById(R.id.model));
        flow = ((TextView) hasViews.findViewById(R.id.flow));
        diff_pressure = ((TextView) hasViews.findViewById(R.id.diff_pressure));
        name = ((TextView) hasViews.findViewById(R.id.name));
        size = ((TextView) hasViews.findViewById(R.id.size));
        pos = ((TextView) hasViews.findViewById(R.id.pos));
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey(VALUE_ARG)) {
                // Assigned only when the key is present. Otherwise value keeps its current
                // content, null for a new fragment.
                value = ((SetValueSensor) args_.getSerializable(VALUE_ARG));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The menu is inflated before the superclass call, so the set_value items exist when the
        // superclass sees the menu.
        menuInflater.inflate(R.menu.set_value, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass is asked first. Only when it declines is menu_set_value checked. Any
        // other item reports false so the activity or other fragments can handle it.
        boolean result_ = super.onOptionsItemSelected(item);
        if (result_ == false) {
            switch (item.getItemId()) {
                case R.id.menu_set_value:
                    onSetValue();
                    result_ = true;
                    break;
                default:
                    result_ = false;
                    break;
            }
        }
        return result_;
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        /**
         * Private, so instances come only from builder().
         */
        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public SetValueDetailsFragment build() {
            SetValueDetailsFragment_ fragment_ = new SetValueDetailsFragment_();
            // Set before the fragment is attached. The framework keeps this bundle when it
            // recreates the fragment, and init_ reads it again then.
            fragment_.setArguments(args_);
            return fragment_;
        }

        public SetValueDetailsFragment_.FragmentBuilder_ value(SetValueSensor value) {
            // The sensor goes in with putSerializable and comes back out with getSerializable in
            // injectFragmentArguments_.
            args_.putSerializable("value", value);
            return this;
        }

    }

}
