/*
 * Hosts a zeroing fragment in portrait only, passing it the valve data and method from the
 * starting intent. Once the service is bound, it tells the fragment whether the current sensor is
 * connected. Through the bus it forwards the fragment's request for an average open value to the
 * service, and on the finished event it returns the event's result code and the method, then
 * finishes.
 */
package net.obmetra.balance.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.squareup.otto.Subscribe;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.ui.fragments.ZeroingFragment;
import net.obmetra.balance.ui.fragments.ZeroingFragment_;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.NonConfigurationInstance;

@EActivity
public class Zeroing extends BaseSensorFragmentActivity {
	
	/**
	 * The same key reads the incoming method extra and writes the method back into the result
	 * intent.
	 */
	public final static String METHOD = "method";
	static final String ZEROING_TAG = "zeroing_tag";
	@NonConfigurationInstance Boolean wasSet = false;
	@Extra("ValveData.EXTRA") @NonConfigurationInstance ValveData data;
    /**
     * METHOD1 is used when the intent carries no method extra.
     */
    @Extra(Zeroing.METHOD) Method method = Method.METHOD1;

	@Bean Bus bus;

    ZeroingFragment zeroing;

	Zeroing() {
		super.init(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The bus handlers below receive events only between onResume and onPause.
		bus.register(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // onServiceConnected calls into this fragment, so the field must be set here.
        zeroing = ZeroingFragment_.builder().data(data).method(method).build();

		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, zeroing, ZEROING_TAG).commit();
	}

	@Override
	protected void onServiceConnected() {
		zeroing.setConnected(getService().isConnected(sensorManager.getCurrent()));
	}

	@Subscribe
	public void onRequestOpenValue(ZeroingFragment.RequestAverageOpenValueEvent event) {
		getService().requestAverageOpenValue(sensorManager.getCurrent());
	}
	
	@Subscribe
	public void onZeroingFinished(ZeroingFragment.ZeroingFinishedEvent event) {
		Intent i = new Intent();
		i.putExtra(METHOD, method);
		// The fragment's event decides the result code; the method goes back to the caller with
		// it.
		setResult(event.result, i);
		finish();
	}
}
