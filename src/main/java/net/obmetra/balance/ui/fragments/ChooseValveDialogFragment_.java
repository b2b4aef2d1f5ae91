/*
 * Binds the dialog fragment's views, arguments and services, and supplies a builder that creates
 * it. onCreate routes listener registration to this instance's notifier, injects arguments, and
 * resolves the input method manager and bus before the parent onCreate subscribes to the bus.
 * onCreateView inflates the layout when the parent returns none. onViewCreated then triggers
 * onViewChanged, which assigns the view fields and wires the Continue button and the five spinners
 * to the parent's handlers. It calls afterViews last.
 */
package net.obmetra.balance.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.view.ColonTextView;
import net.obmetra.balance.ui.view.DisablableViewPager;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChooseValveDialogFragment_
    extends ChooseValveDialogFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Owned by this instance; listeners registered during init_ are attached to it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * These keys are shared by the builder, which writes them, and by injectFragmentArguments_,
     * which reads them back.
     */
    public final static String NO_MANUAL_INPUT_ARG = "noManualInput";
    public final static String DATA_ARG = "data";
    public final static String METHOD_ARG = "method";
    /**
     * Null until onCreateView runs; findViewById depends on it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier it replaces. That notifier is restored afterwards,
        // so only registrations made during this onCreate go to this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate because the parent subscribes to bus there, and bus is
        // assigned in init_.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Before the view exists, lookups return null instead of failing.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated without attaching to container; the caller attaches the returned view.
            contentView_ = inflater.inflate(R.layout.choose_valve, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        // Needs the attached activity, which is available by the time onCreate runs.
        imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        bus = Bus_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Passes this fragment as HasViews, so every lookup in onViewChanged goes through
        // contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is found by id, and the casts tie these fields to the widget types in the
        // choose_valve layout.
        indicator = hasViews.findViewById(R.id.indicator);
        custom_kv = ((ColonTextView) hasViews.findViewById(R.id.custom_kv));
        kvText = ((EditText) hasViews.findViewById(R.id.choose_valve_kv_text));
        flowfactor_unit = ((ColonTextView) hasViews.findViewById(R.id.flowfactor_unit));
        man = ((Spinner) hasViews.findViewById(R.id.choose_valve_manufacturer));
        pager = ((DisablableViewPager) hasViews.findViewById(R.id.pager));
        predefinedChooser = hasViews.findViewById(R.id.predefinedChooser);
        pos = ((Spinner) hasViews.findViewById(R.id.choose_valve_position));
        seekBar = ((SeekBar) hasViews.findViewById(R.id.choose_valve_seek_bar));
        choose_valve_position_layout = hasViews.findViewById(R.id.choose_valve_position_layout);
        manualChooser = hasViews.findViewById(R.id.manualChooser);
        kv = ((Spinner) hasViews.findViewById(R.id.choose_valve_kv));
        choose_valve_layout = ((LinearLayout) hasViews.findViewById(R.id.choose_valve_layout));
        model = ((Spinner) hasViews.findViewById(R.id.choose_valve_model));
        size = ((Spinner) hasViews.findViewById(R.id.choose_valve_size));
        {
            View view = hasViews.findViewById(R.id.choose_valve_btn_continue);
            // The null check lets a layout without the button skip the click wiring.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        ChooseValveDialogFragment_.this.onContinue();
                    }
                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_manufacturer));
            if (view!= null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // -1 equals AdapterView.INVALID_POSITION, which every handler ignores.
                        ChooseValveDialogFragment_.this.setManufacturer(false, -1);
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        ChooseValveDialogFragment_.this.setManufacturer(true, position);
                    }

                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_kv));
            if (view!= null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        ChooseValveDialogFragment_.this.setKv(false, -1);
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        ChooseValveDialogFragment_.this.setKv(true, position);
                    }

                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_position));
            if (view!= null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        ChooseValveDialogFragment_.this.setPos(false, -1);
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        ChooseValveDialogFragment_.this.setPos(true, position);
                    }

                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_size));
            if (view!= null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        ChooseValveDialogFragment_.this.setSize(false, -1);
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        ChooseValveDialogFragment_.this.setSize(true, position);
                    }

                });
            }
        }
        {
            AdapterView<?> view = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_model));
            if (view!= null) {
                view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        ChooseValveDialogFragment_.this.setModel(false, -1);
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        ChooseValveDialogFragment_.this.setModel(true, position);
                    }

                });
            }
        }
        // Called last, so that all fields are bound and all listeners are in place before it fills
        // the manufacturer spinner.
        afterViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Keys absent from the bundle keep the field defaults: METHOD1, false and
        // ValveData.create().
        if (args_!= null) {
            if (args_.containsKey(NO_MANUAL_INPUT_ARG)) {
                noManualInput = args_.getBoolean(NO_MANUAL_INPUT_ARG);
            }
            if (args_.containsKey(DATA_ARG)) {
                data = ((ValveData) args_.getSerializable(DATA_ARG));
            }
            if (args_.containsKey(METHOD_ARG)) {
                method = ((Method) args_.getSerializable(METHOD_ARG));
            }
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Builds the subclass so argument injection and view binding run. The arguments are set
         * before the fragment is returned, e.g. builder().data(d).method(m).build().
         */
        public ChooseValveDialogFragment build() {
            ChooseValveDialogFragment_ fragment_ = new ChooseValveDialogFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        /**
         * Each setter returns this builder for chaining; values are only read back when the
         * fragment is created.
         */
        public FragmentBuilder_ noManualInput(boolean noManualInput) {
            args_.putBoolean(NO_MANUAL_INPUT_ARG, noManualInput);
            return this;
        }

        public FragmentBuilder_ data(ValveData data) {
            args_.putSerializable(DATA_ARG, data);
            return this;
        }

        public FragmentBuilder_ method(Method method) {
            args_.putSerializable(METHOD_ARG, method);
            return this;
        }

    }

}
