/*
 * Subclasses receive each intent of the one action given at construction. createFilter builds the
 * matching IntentFilter for registration, and onReceive passes the intent to onAction without the
 * Context.
 */
package net.obmetra.balance.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the service's local broadcasts of one action.
 */
public abstract class SensorReciever extends BroadcastReceiver {
	private final String action;

	public SensorReciever(String action) {
		this.action = action;
	}

	public IntentFilter createFilter() {
		return new IntentFilter(action);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		onAction(intent);
	}

	protected abstract void onAction(Intent intent);
}
