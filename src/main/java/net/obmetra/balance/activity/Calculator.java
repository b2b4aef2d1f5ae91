/*
 * Valve calculator screen that shows the valve choice fragment embedded rather than as a dialog,
 * and charts the chosen valve at a typed differential pressure. after() makes sure a valve exists,
 * adds the choice fragment unless the fragment manager restored it by tag, and in landscape places
 * a chart in its own container. A ValveChosenEvent from the bus stores the valve and shows its
 * chart; in portrait the chart takes the choice fragment's container on the back stack. Pressure
 * text is converted from the display unit and posted as DiffPressureChanged.
 */
package net.obmetra.balance.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.base.MenuProcessingActivity;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment_;
import net.obmetra.balance.ui.fragments.chart.ChartFragment;
import net.obmetra.balance.ui.fragments.chart.ChartFragment_;
import net.obmetra.balance.ui.view.UnitTextView;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.NonConfigurationInstance;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.calculator)
@OptionsMenu(R.menu.menu)
public class Calculator extends MenuProcessingActivity {
	/**
	 * Kept across configuration changes; after() rebuilds from it.
	 */
	@NonConfigurationInstance
	net.obmetra.balance.natives.ValveData data;
	
	@Bean Bus bus;
	
	@ViewById(R.id.choose_valve_btn_continue)
	Button btnContinue;
	
	@ViewById EditText diffPressure;
	@ViewById UnitTextView diffPressureUnit;
	@NonConfigurationInstance
	Double diffPressureValue = 0.1;

	private ChartFragment chart;

	private static final String CHOOSE_VALVE = "ChooseValve";
	
	@FragmentByTag(CHOOSE_VALVE)
	ChooseValveDialogFragment chooseValveFragment;

	@AfterViews
	void after() {
		// A retained valve is passed on through ValveData.copy; otherwise the default is used.
		if (data == null)
			data = net.obmetra.balance.natives.ValveData.createDefaultByFirstPositionInXml();
		else
			data = net.obmetra.balance.natives.ValveData.copy(data);
		
		// Drops the portrait chart entry pushed by showChartEmbedded, so the container shows the
		// choice fragment again.
		getSupportFragmentManager().popBackStack();
		// Non-null when the fragment manager restored it by tag, which keeps it from being added
		// twice.
		if (chooseValveFragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			chooseValveFragment = ChooseValveDialogFragment_.builder().data(data).noManualInput(true).build();
			chooseValveFragment.setShowsDialog(false);
			ft.replace(R.id.fragment_container, chooseValveFragment, CHOOSE_VALVE);
			ft.commit();
		}

		if (isLandscape()) {
			createChart(data);
			getSupportFragmentManager().beginTransaction().replace(R.id.chart_fragment, chart).commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		diffPressureUnit.setUnitText(UnitManager.inst().diff_pressure().getName());
		bus.register(this);
		
		redrawFragments(chart);
		redrawFragments(chooseValveFragment);
	}

	
	/**
	 * Runs on every resume, after the unit label has been refreshed.
	 */
	public void redrawFragments(Fragment fragment) {
		// detach and re-attach to force the fragment to rebuild its views
		if(fragment != null && fragment.isAdded()){
			getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}
	
	/**
	 * Builds a new chart on each call. In portrait the chart replaces the hidden choice fragment
	 * in the same container and is pushed on the back stack, so Back returns to the choice.
	 */
	void showChartEmbedded(net.obmetra.balance.natives.ValveData data) {
		createChart(data);
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		if (isLandscape()) {
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
					android.R.anim.fade_in, android.R.anim.fade_out);
			ft.replace(R.id.chart_fragment, chart);
		} else {
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
					android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			ft.hide(chooseValveFragment);
			ft.replace(R.id.fragment_container, chart);
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	
	@AfterTextChange
	void diffPressure(Editable text) {
		// Unparsable text such as "" or "." is only logged; diffPressureValue keeps its last valid
		// value. The event carries the converted value in mbar, as the charts read it.
		try {
			Double diffPressureValueDisplay = Double.valueOf(text.toString());
			diffPressureValue = UnitManager.inst().diff_pressure().reverseCalculate(diffPressureValueDisplay);
			bus.post(new DiffPressureChanged(diffPressureValue));
		} catch (NumberFormatException e) {
			Log.w(Calculator.class.getSimpleName(), "Error parsing <" + text + ">");
		}
	}
	
	private void createChart(net.obmetra.balance.natives.ValveData data) {
		// The pressure at build time is fixed into the builder, with no design flow.
		chart = ChartFragment_.builder().valve(data).diffPressureMbar(diffPressureValue).designFlow(null).build();
	}
	

	
	@Subscribe
	public void onValveChosen(ChooseValveDialogFragment.ValveChosenEvent event) {
		// Stored so after() rebuilds with this valve after a rotation.
		data = event.data;
		showChartEmbedded(event.data);
	}
	
	public static class DiffPressureChanged {
		public final Double value;

		public DiffPressureChanged(Double value) {
			this.value = value;
		}
	}
}
