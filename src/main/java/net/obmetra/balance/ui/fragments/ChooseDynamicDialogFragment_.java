/*
 * Carries out the wiring declared by annotations on ChooseDynamicDialogFragment: it injects the
 * input method service, DataSerializer and Bus, restores saved state, inflates the choose_dynamic
 * layout, binds views, attaches click, selection and text listeners, then calls afterViews.
 * Injection runs in onCreate before super.onCreate, so bus is set when the parent registers with
 * it. View binding happens in onViewChanged, which onViewCreated triggers through the notifier
 * this instance registered in init_. builder() creates instances of this class with an arguments
 * bundle attached.
 */
package net.obmetra.balance.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.obmetra.balance.Bus_;
import net.obmetra.balance.R;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.DataSerializer_;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChooseDynamicDialogFragment_
    extends ChooseDynamicDialogFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ChooseDynamicDialogFragment_() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier current so the listener registration in init_ lands on
        // it; the previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Must come before super.onCreate, because the parent's onCreate calls bus.register and
        // bus is assigned here.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Lookups search only the inflated content, so before onCreateView every call returns
        // null, which is why each binding below checks for null.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the parent supplies no view, the layout is inflated without attaching it to the
        // container, leaving that to the host or dialog.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.choose_dynamic, container, false);
        }
        return contentView_;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        ds = DataSerializer_.getInstance_(getActivity());
        bus = Bus_.getInstance_(getActivity());
        // On first creation the bundle is null and both fields keep their defaults.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged on this fragment after the parent has handled the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Fields are bound before listeners and afterViews, which builds Holders around these
        // spinners.
        requied_flow_unit = ((UnitTextView) hasViews.findViewById(R.id.requied_flow_unit));
        choose_valve_layout = ((LinearLayout) hasViews.findViewById(R.id.choose_valve_layout));
        model = ((Spinner) hasViews.findViewById(R.id.choose_valve_model));
        requied_flow = ((EditText) hasViews.findViewById(R.id.requied_flow));
        size = ((Spinner) hasViews.findViewById(R.id.choose_valve_size));
        man = ((Spinner) hasViews.findViewById(R.id.choose_valve_manufacturer));
        {
            View view = hasViews.findViewById(R.id.choose_valve_btn_continue);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ChooseDynamicDialogFragment_.this.onContinue();
                    }

                }
                );
            }
        }
        {
            // A model selection calls setModel with its position; onNothingSelected passes -1,
            // which the parent's pos != -1 check ignores.
            AdapterView<?> adapterView = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_model));
            if (adapterView!= null) {
                adapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ChooseDynamicDialogFragment_.this.setModel(true, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        ChooseDynamicDialogFragment_.this.setModel(false, -1);
                    }

                }
                );
            }
        }
        {
            AdapterView<?> adapterView = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_manufacturer));
            if (adapterView!= null) {
                adapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ChooseDynamicDialogFragment_.this.setManufacturer(true, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        ChooseDynamicDialogFragment_.this.setManufacturer(false, -1);
                    }

                }
                );
            }
        }
        {
            AdapterView<?> adapterView = ((AdapterView<?> ) hasViews.findViewById(R.id.choose_valve_size));
            if (adapterView!= null) {
                adapterView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        ChooseDynamicDialogFragment_.this.setSize(true, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        ChooseDynamicDialogFragment_.this.setSize(false, -1);
                    }

                }
                );
            }
        }
        {
            // Every change to the flow field reparses it, including the setText calls made when
            // onContinue clamps the value.
            TextView textView = ((TextView) hasViews.findViewById(R.id.requied_flow));
            if (textView!= null) {
                textView.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {
                        ChooseDynamicDialogFragment_.this.onFlowChanged();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                }
                );
            }
        }
        // Called last, so every bound field, including the three spinners, is already set.
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys match those read in restoreSavedInstanceState_, so renaming one without the other
        // would lose the value.
        bundle.putSerializable("requidFlowValue", requidFlowValue);
        bundle.putSerializable("dynamic", dynamic);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // Read back under the same keys that onSaveInstanceState wrote and cast to their field
        // types.
        requidFlowValue = ((Double) savedInstanceState.getSerializable("requidFlowValue"));
        dynamic = ((DynamicRepo.Dynamic) savedInstanceState.getSerializable("dynamic"));
    }

    /**
     * Holds an arguments bundle; nothing shown adds to it, so built fragments get an empty one.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ChooseDynamicDialogFragment build() {
            // Builds this subclass so injection and binding run, returned as the parent type.
            ChooseDynamicDialogFragment_ fragment_ = new ChooseDynamicDialogFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

    }

}
