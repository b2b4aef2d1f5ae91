/*
 * Lets subclasses queue SensorReciever instances and ties their local-broadcast registration to
 * the fragment's visible lifetime. Each queued receiver is registered with its own filter on
 * resume and unregistered on pause. The broadcast manager and the shared SensorManager are fetched
 * once the activity exists, so neither is set before onActivityCreated.
 */
package net.obmetra.balance.ui.fragments;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.SensorManager;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.service.SensorReciever;

public abstract class BaseSensorFragment extends SherlockFragment {
	private LocalBroadcastManager localBroadcastManager;
	SensorManager sensorManager;
	private List<SensorReciever> recievers = new ArrayList<SensorReciever>();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		sensorManager = SensorManager_.getInstance_(getActivity());
		
	}
	/**
	 * The list is read only in onResume, so a receiver added while resumed starts getting
	 * broadcasts at the next resume.
	 */
	protected void registerReciever(SensorReciever receiver) {
		recievers.add(receiver);
	}
	@Override
	public void onResume() {
		super.onResume();
		for(SensorReciever r: recievers){
			localBroadcastManager.registerReceiver(r, r.createFilter());
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		for(SensorReciever r: recievers){
			localBroadcastManager.unregisterReceiver(r);
		}
	}
}
