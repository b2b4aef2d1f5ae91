/*
 * Lets the user pick a valve through three chained spinners (manufacturer, then model, then size),
 * type a required flow, and publishes the chosen Dynamic with that flow on the bus as a
 * DynamicChosenEvent. Manufacturers are loaded from DataSerializer once views exist, and each
 * selection refills and enables the next spinner's Holder list. Typed text is parsed into
 * requidFlowValue on every edit, and Continue clamps it to the selected size's flow range before
 * posting. The fragment is registered on the bus from onCreate to onDestroy and runs either as a
 * dialog or embedded, dismissing itself only as a dialog.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.google.common.primitives.Doubles;

import java.util.HashMap;

import net.obmetra.balance.Bus;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.ui.view.Holder;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "choose_dynamic")
public class ChooseDynamicDialogFragment extends SherlockDialogFragment{
	@Bean
	DataSerializer ds;
	@Bean
	Bus bus;
	/**
	 * Both values survive recreation through instance state; dynamic stays null until a size is
	 * selected, and then Continue posts nothing.
	 */
	@InstanceState
	DynamicRepo.Dynamic dynamic;
	@InstanceState
	Double requidFlowValue;
	
	/**
	 * Keyed by Holder.Type; each Holder ties a spinner to the list its adapter shows, and the
	 * selection callbacks index these lists by position.
	 */
	HashMap<Integer, Holder> holders=new HashMap<Integer, Holder>();
	
	@ViewById(resName="requied_flow_unit")
	UnitTextView requied_flow_unit;
	@ViewById
	LinearLayout choose_valve_layout;
	
	@ViewById(resName="choose_valve_manufacturer")
	Spinner man;
	@ViewById(resName="choose_valve_model")
	Spinner model;
	@ViewById
	EditText requied_flow;
	@ViewById(resName="choose_valve_size")
	Spinner size;
	@SystemService
	InputMethodManager imm;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE ,R.style.Theme_Balance_Dialog);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
	 	bus.register(this);
	 }
	@Override
	public void onDestroy() {
		super.onDestroy();
		bus.unregister(this);
	}
	@Override
	public void onResume() {
		super.onResume();
	 // The unit label is reread from UnitManager on every resume, so it follows the current flow
	 // unit.
	 displayUnits();
	}
	public void displayUnits(){
		UnitManager m = UnitManager.inst();
		requied_flow_unit.setUnitText(m.flow().getName());
	}
	@AfterViews
	void afterViews() {
		// getDialog() is null when the fragment is embedded, so sizing applies only in dialog
		// mode: a 720 px visible frame gives a minimum width of 648 px.
		if (getDialog() != null) { 
			Rect displayRectangle = new Rect();
			Window window = getDialog().getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
			choose_valve_layout.setMinimumWidth((int)(displayRectangle.width() * 0.9));
		}
		holders.put(Holder.Type.MANUFACTURER, new Holder<DynamicRepo.Manufacture>(this.man));
		holders.put(Holder.Type.MODEL, new Holder<DynamicRepo.Model>(this.model));
		holders.put(Holder.Type.SIZE, new Holder<DynamicRepo.Dynamic>(this.size));

		// Only the manufacturer spinner is filled here; model and size are filled later by the
		// selection callbacks.
		Holder<DynamicRepo.Manufacture> man = holders.get(Holder.Type.MANUFACTURER);
		man.list.clear();
		man.list.addAll(ds.loadDynamicData().getManufactures());
		man.view.setAdapter(man.adapter);
		man.adapter.notifyDataSetChanged();
		if (!getShowsDialog()) {
			getView().setBackgroundResource(R.drawable.background_logo);
		}
	}
	/**
	 * Runs after every edit: "12.5" gives 12.5, while "" or "." throws and leaves null.
	 */
	@AfterTextChange(resName = "requied_flow")
	void onFlowChanged(){
		try {
			// Unparsable text clears requidFlowValue, so Continue asks for a flow.
			requidFlowValue = Double.valueOf(requied_flow.getText().toString());
		} catch (Exception e) {
			requidFlowValue = null;
		}
	}
	@ItemSelect(resName = "choose_valve_manufacturer")
	void setManufacturer(boolean selected, int pos) {
		// -1 arrives from onNothingSelected; any other position indexes the manufacturer list,
		// whose models replace the model spinner's contents.
		if (pos != -1) {
			Holder<DynamicRepo.Model> model = holders.get(Holder.Type.MODEL);
			DynamicRepo.Manufacture key = (DynamicRepo.Manufacture) holders.get(Holder.Type.MANUFACTURER).list
					.get(pos);
			model.list.clear();		
			model.list.addAll(key.getModels());
			model.adapter.notifyDataSetChanged();
			model.view.setAdapter(model.adapter);
			model.view.setEnabled(true);
		}
	}
	@ItemSelect(resName = "choose_valve_model")
	void setModel(boolean selected, int pos) {
		if (pos != -1) {
			Holder<DynamicRepo.Dynamic> size = holders.get(Holder.Type.SIZE);
			DynamicRepo.Model model = (DynamicRepo.Model) holders.get(Holder.Type.MODEL).list
					.get(pos);
			size.list.clear();		
			size.list.addAll(model.getDynamic());
			size.adapter.notifyDataSetChanged();
			size.view.setAdapter(size.adapter);
			size.view.setEnabled(true);
		}
	}
	@ItemSelect(resName = "choose_valve_size")
	void setSize(boolean selected, int pos) {
		if (pos != -1) {
			// The selected entry becomes the result, and init() is called on it at selection time,
			// before Continue reads its flow array.
			dynamic = (DynamicRepo.Dynamic) holders.get(Holder.Type.SIZE).list.get(pos);
			dynamic.init();
		}
	}
	@Click(resName = "choose_valve_btn_continue")
	void onContinue() {
		// Stays 0 unless clamping rewrote the field.
		long delay = 0;
		if (dynamic != null) {
			// Rejects both empty text and text that did not parse.
			if(!requied_flow.getText().toString().isEmpty() && requidFlowValue != null){
				// Clamp the flow to the valve's range; when corrected, give the field time to show it
				double bound = Doubles.max(dynamic.flow);
				// The upper bound is checked first, then the lower: with flows spanning 0.5 to
				// 4.0, an input of 6 becomes 4.0, the field shows "4.0", and the post waits 200
				// ms.
				if (Double.compare(requidFlowValue, bound) > 0) {
					requidFlowValue = bound;
					requied_flow.setText("" + bound);
					delay = 200;
				}
				bound = Doubles.min(dynamic.flow);
				if (Double.compare(requidFlowValue, bound) < 0) {
					requidFlowValue = bound;
					requied_flow.setText("" + bound);
					delay = 200;
				}
				
				// Even with delay 0 the post runs later on the current thread's looper, so the
				// event carries the clamped value once onContinue has returned.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						bus.post(new DynamicChosenEvent(dynamic, requidFlowValue));
					}
				}, delay);
			} else{
				// The early return keeps the dialog open so the user can enter a flow.
				Toast.makeText(getActivity(), "Insert flow value", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Reached after posting or when no size was chosen, so Continue with nothing selected just
		// closes the dialog.
		if (getShowsDialog()) {
			dismiss();
		}
	}
	/**
	 * The flow it carries is the value after clamping to the valve's range.
	 */
	public static class DynamicChosenEvent{
		public final DynamicRepo.Dynamic data;
		public final Double requiedFlow;
		public DynamicChosenEvent(DynamicRepo.Dynamic data, Double requiedFlow) {
			this.data = data;
			this.requiedFlow = requiedFlow;
			}
		}
	}
