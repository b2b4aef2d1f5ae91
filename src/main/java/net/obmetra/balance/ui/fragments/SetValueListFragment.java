/*
 * Builds a two-level expandable list from ".xpr" files. Each file that parses into a
 * SetValueObject becomes a group labelled with the object's name, and that object's sensors become
 * its children, labelled with their ids. Files that fail to parse are left out. Tapping a child
 * posts a ValueChosenEvent with that sensor on the shared Bus. The fragment is registered on the
 * Bus only between onResume and onPause. In landscape the list allows a single checked item.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SimpleExpandableListAdapter;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obmetra.balance.Bus;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;
import net.obmetra.balance.xml.SetValueObject;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;

@EFragment(resName="set_value_list")
public class SetValueListFragment extends SherlockFragment implements ExpandableListView.OnChildClickListener {
	@Bean
	Bus bus;
	@Bean
	FileManager fm;
	@ViewById ExpandableListView expandableListView;
	/**
	 * Keys into the row maps. NAME holds the text the adapter shows, while OBJECT and VALUE keep
	 * the model objects so a click can recover them.
	 */
	private static final String NAME = "name";
	private static final String OBJECT = "object";
	private static final String VALUE = "value";
	private ExpandableListAdapter adapter;
	
	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		List<Map<String, Object>> groupData = new ArrayList<Map<String, Object>>();
		List<List<Map<String, Object>>> childData = new ArrayList<List<Map<String, Object>>>();
		for (File file : fm.getFiles(".xpr", true)) {
			Map<String, Object> curGroupMap = new HashMap<String, Object>();
			
			SetValueObject object = readSensorObject(file);
			// Skipping before anything is added keeps groupData and childData the same length, so
			// group index i in the adapter matches children list i.
			if (object == null) continue;
			
			curGroupMap.put(NAME, object.getName());
			curGroupMap.put(OBJECT, object);
			groupData.add(curGroupMap);
			
			List<Map<String, Object>> children = new ArrayList<Map<String, Object>>();
			for (SetValueSensor sensor : object.getSensors()) {
				// Gives each sensor a reference back to the object it came from, so a chosen
				// sensor still carries its parent.
				sensor.setObject(object);
				Map<String, Object> curChildMap = new HashMap<String, Object>();
				children.add(curChildMap);
				curChildMap.put(NAME, sensor.getId());
				curChildMap.put(VALUE, sensor);
			}
			childData.add(children);
		}
		
		// Group rows and child rows use the same built-in one-line layout, and each copies its
		// map's NAME entry into text1.
		adapter = new SimpleExpandableListAdapter(
                getActivity(), 
                groupData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] {NAME},
                new int[] { android.R.id.text1, },
                childData,
                android.R.layout.simple_expandable_list_item_1,
                new String[] {NAME},
                new int[] { android.R.id.text1, }
                );
		
		expandableListView.setAdapter(adapter);
		// getMain casts the activity, so this fragment must be hosted by a
		// NavigatableFragmentActivity.
		if (getMain().isLandscape())
			expandableListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		expandableListView.setOnChildClickListener(this);
	}
	
    private SetValueObject readSensorObject(File f) {
    	Serializer serializer = new Persister(new AnnotationStrategy());
    	SetValueObject object;
    	String xml = fm.getFileContent(f);
		try {
			// Parses the file's text through Simple XML, with AnnotationStrategy honouring any
			// converter annotations on the model classes.
			object = serializer.read(SetValueObject.class, xml);
		} catch (Exception e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
    
    NavigatableFragmentActivity getMain() {
		return (NavigatableFragmentActivity) super.getActivity();
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		 @SuppressWarnings("unchecked")
		SetValueSensor value = (SetValueSensor) ((Map<String, Object>)adapter.getChild(groupPosition, childPosition)).get(VALUE);
		 bus.post(new ValueChosenEvent(value));
		// Returning true tells the list view the click has been handled.
		return true;
	}
	
	public static class ValueChosenEvent {
		public final SetValueSensor value;
		public ValueChosenEvent(SetValueSensor value) {
			this.value = value;
		}
	}
}
