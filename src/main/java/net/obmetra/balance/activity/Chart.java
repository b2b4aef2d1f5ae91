/*
 * Hosts one chart fragment for the valve passed in the intent: a dynamic chart when a Dynamic
 * extra is present, otherwise the standard chart for the method. While resumed, sensor broadcasts
 * are re-posted as bus events. A chosen position is written into the valve and returned as the
 * activity result, which is also set on Back and set again after recreation once a position has
 * been chosen.
 */
package net.obmetra.balance.activity;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.PositionChangedEvent;
import net.obmetra.balance.SensorDataChangedEvent;
import net.obmetra.balance.SensorManager;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.chart.ChartFragmentBase;
import net.obmetra.balance.ui.fragments.chart.ChartFragment_;
import net.obmetra.balance.ui.fragments.chart.DynamicChartFragment_;
import net.obmetra.balance.xml.DynamicRepo;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.NonConfigurationInstance;

@EActivity
public class Chart extends BaseSensorFragmentActivity implements SaveAsDialogFragment.ISaveListenerProvider {

	static final String CHART_TAG = "chart_tag";

	@Extra("ValveData.EXTRA")
	@NonConfigurationInstance
	ValveData valve;
	
	/**
	 * METHOD1 applies when the intent carries no method.
	 */
	@Extra @NonConfigurationInstance
	Method method = Method.METHOD1;

	@Extra @NonConfigurationInstance
	Double designFlow;

	@Extra@NonConfigurationInstance
	DynamicRepo.Dynamic dyn;

	@Bean Bus bus;
	@Bean SensorManager sensorManager;

	/**
	 * Retained so a recreated activity, which starts with no result, can set the position result
	 * again in onCreate.
	 */
	@NonConfigurationInstance
	Boolean wasSet = false;

	// forwards sensor broadcasts to the bus
	SensorDataReciever dataReceiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			// Only the sensor reference is forwarded, not the measurement values.
			bus.post(new SensorDataChangedEvent(data.sensor));
		};
	};

	ChartFragmentBase chartFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (wasSet) {
			setPositionResult();
		}

		// Dyn takes precedence, so method is not used for dynamic charts; designFlow becomes the
		// required flow.
		if (dyn != null)
			chartFragment = DynamicChartFragment_.builder().valve(valve).dyn(dyn).requiedFlow(designFlow).build();
		else
			chartFragment = ChartFragment_.builder().valve(valve).method(method).designFlow(designFlow).build();
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, chartFragment, CHART_TAG).commit();
		
		if (isLandscape()) {
			getSupportActionBar().hide();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		bus.register(this);
		// Receiver and bus are active only between onResume and onPause.
		getLocalBroadcastManager().registerReceiver(dataReceiver, dataReceiver.createFilter());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
		getLocalBroadcastManager().unregisterReceiver(dataReceiver);
	}
	
	@Subscribe
	public void onPositionChosen(PositionChangedEvent event) {
		wasSet = true;
		// Updates the valve in place, so later results and Back report the chosen position and kv.
		valve.setPosition(event.pos);
		valve.setKv(event.kv);
		setPositionResult();
	}
	
	@Override
	public void onBackPressed() {
		// Back returns the valve's current position and kv as RESULT_OK even when none was chosen
		// on this screen.
		if (valve != null) {
			Intent intent = new Intent();
			intent.putExtra("PositionChangedEvent.EXTRA", new PositionChangedEvent(valve.getPosition(), valve.getKv()));
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}
	
	void setPositionResult() {
		Intent intent = new Intent();
		intent.putExtra("PositionChangedEvent.EXTRA", new PositionChangedEvent(valve.getPosition(), valve.getKv()));
		setResult(RESULT_OK, intent);
	}

	@Override
	public SaveAsDialogFragment.ISaveDialogListener getSaveListener() {
		// Both chart fragment types must implement ISaveDialogListener, or this cast throws
		// ClassCastException.
		return (SaveAsDialogFragment.ISaveDialogListener) chartFragment;
	}

}
