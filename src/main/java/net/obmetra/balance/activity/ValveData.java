/*
 * Shows saved measurement files and their details, with a layout that depends on orientation. The
 * files fragment posts a FileChosenEvent on the Bus; onFileChosen remembers the name and shows its
 * details. The delete item removes that file through FileManager and goes back to the list. Events
 * arrive only between onResume and onPause, while the activity is registered.
 */
package net.obmetra.balance.activity;

import android.os.Bundle;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;
import net.obmetra.balance.ui.fragments.ValveDataDetailsFragment_;
import net.obmetra.balance.ui.fragments.ValveDataFilesFragment;
import net.obmetra.balance.ui.fragments.ValveDataFilesFragment_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;

/**
 * Saved measurements: the list of .xdat files and the details of the chosen one, side by side in
 * landscape and one after the other in portrait.
 */
@EActivity(R.layout.valve_data)
public class ValveData extends NavigatableFragmentActivity {
	/**
	 * Tag by which onDelete finds the files fragment to refresh it.
	 */
	static final String FILES_TAG = "files";

	@Bean Bus bus;
	@Bean FileManager fm;

	/**
	 * Kept across recreation, so a delete after a rotation still names the chosen file.
	 */
	@InstanceState String filename;

	ValveData() {
		init(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; afterwards the fragment manager restores the fragments.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.valve_data_files, ValveDataFilesFragment_.builder().build(), FILES_TAG).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		bus.register(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void onFileChosen(ValveDataFilesFragment.FileChosenEvent event) {
		filename = event.file;
		// Landscape fills the separate details pane. Portrait replaces the list in its own
		// container and adds the step to the back stack, so Back returns to the list.
		if (isLandscape()) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.valve_data_details, ValveDataDetailsFragment_.builder().filename(filename).build()).commit();
		} else {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.valve_data_files, ValveDataDetailsFragment_.builder().filename(filename).build())
					.addToBackStack(null).commit();
		}
	}

	@OptionsItem(R.id.valve_data_delete)
	void onDelete() {
		fm.remove(filename);
		if (isLandscape()) {
			getSupportFragmentManager().beginTransaction()
					.remove(getSupportFragmentManager().findFragmentById(R.id.valve_data_details)).commit();
			((ValveDataFilesFragment) getSupportFragmentManager().findFragmentByTag(FILES_TAG)).refresh();
		} else {
			getSupportFragmentManager().popBackStack();
		}
	}
}
