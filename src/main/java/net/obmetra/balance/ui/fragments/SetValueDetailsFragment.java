/*
 * Shows the details of one SetValueSensor, passed in as a fragment argument. A menu item posts a
 * SetValueEvent carrying that sensor on the shared Bus. A subclass acts on the annotations: it
 * fills value from the arguments, injects the Bus and binds the views, then calls afterViews.
 * afterViews shows the sensor only when value is non-null.
 */
package net.obmetra.balance.ui.fragments;

import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import net.obmetra.balance.Bus;
import net.obmetra.balance.ui.view.UnitTextView;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EFragment(resName="set_value_details")
@OptionsMenu(resName="set_value")
public class SetValueDetailsFragment extends SherlockFragment {
	/**
	 * Stays null when the fragment was built without a "value" argument. afterViews and onSetValue
	 * both check for that case.
	 */
	@FragmentArg
	SetValueSensor value;
	@Bean
	Bus bus;
	@ViewById TextView object, name, model, size, pos;
	@ViewById TextView diff_pressure;
	@ViewById UnitTextView diff_pressure_unit;
	@ViewById TextView flow;
	@ViewById UnitTextView flow_unit;
	@ViewById TextView kv;
	@ViewById TextView project;
	
	@AfterViews
	void afterViews() {
		if (value != null) {
			displayValue();
		}
	}
	
	/**
	 * Expects value to be non-null and the views already bound, because it reads through value and
	 * its nested objects without checks.
	 */
	public void displayValue() {
		project.setText(value.getId());
		object.setText(value.getSystem());
		name.setText(value.getName());
		model.setText(value.getModel());
		size.setText(value.getSize());
		// Position and kv are objects rather than strings, so they are shown through toString.
		pos.setText(value.getPosition().toString());
		kv.setText(value.getKv().toString());
		
		// Diff pressure and flow are each split into two views: a number shown as text, and a unit
		// passed to the paired UnitTextView.
		diff_pressure.setText(value.getDiffpressure().getValue().toString());
		diff_pressure_unit.setUnitText(value.getDiffpressure().getUnit());
		flow.setText(value.getFlow().getValue().toString());
		flow_unit.setUnitText(value.getFlow().getUnit());
	}
	
	@OptionsItem(resName = "menu_set_value")
	void onSetValue() {
		if (value != null) {
			bus.post(new SetValueEvent(value));
		}
	}
	
	/**
	 * An immutable carrier for the chosen sensor, posted on the Bus for whichever listener handles
	 * the set-value action.
	 */
	public static class SetValueEvent {
		public final SetValueSensor value;
		public SetValueEvent(SetValueSensor value) {
			this.value = value;
		}
	}
}
