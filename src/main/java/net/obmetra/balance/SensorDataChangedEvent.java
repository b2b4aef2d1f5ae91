/*
 * Bus event carrying one SensorData snapshot, which Sensor.getData builds anew per call.
 */
package net.obmetra.balance;

import net.obmetra.balance.natives.SensorData;

public class SensorDataChangedEvent {
	public final SensorData data;

	public SensorDataChangedEvent(SensorData data) {
		this.data = data;
	}
}
