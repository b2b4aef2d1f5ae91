/*
 * Lists data files as two-line rows, showing each "filename" and "date" entry from
 * FileManager.getDataFileDescriptions. Tapping a row posts a FileChosenEvent with that row's
 * filename on the shared Bus. refresh rebuilds the adapter from the current file list. It runs
 * when the activity is created and can be called again from outside. In landscape the list allows
 * a single checked item.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.Map;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

@EFragment
public class ValveDataFilesFragment extends SherlockListFragment {
	@Bean
	Bus bus;
	@Bean
	FileManager fileManager;	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the activity exists, because the adapter needs it as a context.
		refresh();
        if (getMain().isLandscape()) {
        	getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
	}	
	
	public void refresh() {
	    SimpleAdapter adapter = new SimpleAdapter(
	    		getActivity(), 
	    		fileManager.getDataFileDescriptions(),
	            R.layout.simple_list_item_activated_2,
	            new String[] { "filename", "date" },
	            new int[] { android.R.id.text1, android.R.id.text2 });
	    setListAdapter(adapter);
	}

	private NavigatableFragmentActivity getMain() {
		// Requires the host activity to be a NavigatableFragmentActivity, otherwise the cast
		// throws.
		return (NavigatableFragmentActivity) super.getActivity();
	}
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	@SuppressWarnings("unchecked")
    	String filename = (String) ((Map<String, Object>)l.getAdapter().getItem(position)).get("filename");
    	bus.post(new FileChosenEvent(filename));
    }
    
    public static class FileChosenEvent {
    	public final String file;
    	public FileChosenEvent(String file) {
    		this.file = file;
    	}
    }
}
