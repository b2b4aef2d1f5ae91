/*
 * Lets the user pick a stored set value from a list and confirm it for the current sensor. A
 * choice arrives as a bus event and opens a details fragment: in its own pane in landscape, or in
 * place of the list with a back-stack entry in portrait. Confirming builds a ValveData for the
 * chosen model and size, fills in whichever of position or Kv is missing through the native
 * lookups, sends the set value to the service, and returns the data as the activity result. Bus
 * events are received only between onResume and onPause.
 */
package net.obmetra.balance.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.SensorManager;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ChooseValveDialogFragment;
import net.obmetra.balance.ui.fragments.SetValueDetailsFragment;
import net.obmetra.balance.ui.fragments.SetValueDetailsFragment_;
import net.obmetra.balance.ui.fragments.SetValueListFragment;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentByTag;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;

@EActivity(resName = "set_value")
@OptionsMenu(resName = "set_value_clear")
public class SetValue extends BaseSensorFragmentActivity {
	private static final String SET_VALUE_DETAILS = "set_value_details";
	@FragmentByTag(SET_VALUE_DETAILS) SetValueDetailsFragment details;
	@Bean Bus bus;
	@Bean SensorManager sm;
	@Bean FileManager fm;
    @AfterInject
    void afterInject() {
        // Runs after injection, before the views are set up; if external storage is not readable,
        // the screen closes after a short toast.
        if(!fm.extStorageReadable())
        {
            Toast.makeText(this, R.string.external_storage_not_readable, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

	@AfterViews
	void afterViews() {
		// Очищаем BackStack; в портретной ориентации убираем оставшийся details
		for(int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
			getSupportFragmentManager().popBackStack();
		}
		// A details fragment found by tag stays in its pane in landscape and is removed in
		// portrait.
		if(details != null)
			if(!isLandscape())
				getSupportFragmentManager().beginTransaction().remove(details).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Subscriptions are active only while the screen is in the foreground; onPause unregisters
		// them.
		bus.register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void onValueChosen(SetValueListFragment.ValueChosenEvent event) {
        SetValueSensor value = event.value;
		// A new details fragment is built for each choice; the field then refers to it.
		details = SetValueDetailsFragment_.builder().value(value).build();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// In landscape only the details pane changes and nothing is added to the back stack. In
		// portrait the list is hidden and the back-stack entry lets Back bring it back.
		if(isLandscape()) {
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
			ft.replace(R.id.set_value_details_fragment, details, SET_VALUE_DETAILS);
		} else {
			ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right,
									android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			Fragment f = getSupportFragmentManager().findFragmentById(R.id.set_value_list_fragment);
			ft.hide(f);
			ft.replace(R.id.fragment_container, details, SET_VALUE_DETAILS);
			ft.addToBackStack(null);
		}

		ft.commit();
	}
	
	@Subscribe
	public void onSetValue(SetValueDetailsFragment.SetValueEvent event) {
        ValveData data = ValveData.create();
		data.setManufacturer("*");
		data.setModel(event.value.getModel());
		data.setSize(event.value.getSize());

        ChooseValveDialogFragment.selectManufacturer(data);

        // If initialize fails, a toast is shown and the screen stays open with no result set.
        if(!data.initialize()) {
            Toast toast = Toast.makeText(this, R.string.wrong_data, Toast.LENGTH_LONG); //вывести Toast с сообщением
            toast.show();
            return;
        }

        data.setPosition(event.value.getPosition());
        data.setKv(event.value.getKv());

        // Double.equals treats NaN as equal to NaN, unlike ==, so these tests detect an unset
        // value. For example, position NaN with Kv 2.5 derives the position from Kv; if both are
        // set, both are kept; if both are NaN, neither is derived.
        if (!(event.value.getPosition().equals(Double.NaN) && event.value.getKv().equals(Double.NaN))) {
            if (event.value.getPosition().equals(Double.NaN) && !event.value.getKv().equals(Double.NaN))
                data.setPosition(ValveData.findPositionNative(data, event.value.getKv()));
            if (event.value.getKv().equals(Double.NaN) && !event.value.getPosition().equals(Double.NaN))
                data.setKv(ValveData.findKvNative(data, event.value.getPosition()));
        }
        Log.e("DEBUG", "setvalue = " + event.value);

        // The service receives the chosen set value for the current sensor; the caller gets the
        // valve data under the "ValveData.EXTRA" key.
        getService().setSetValue(sensorManager.getCurrent(), event.value );

		Intent i = new Intent();
		i.putExtra("ValveData.EXTRA", data);
		setResult(RESULT_OK, i);
		finish();
	}

	@OptionsItem(resName = "menu_item_set_value_clear")
	protected void clearSetValue() {
		// Passing null for the current sensor clears its set value.
		getService().setSetValue( sm.getCurrent(), null);
	}
}
