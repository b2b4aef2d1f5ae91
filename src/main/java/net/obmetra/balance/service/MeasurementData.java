package net.obmetra.balance.service;

import java.io.Serializable;
import java.util.Date;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;

/**
 * One reading as the service broadcasts and stores it; date is the time since the sensor's first
 * data.
 */
public class MeasurementData implements Serializable {
	private static final long serialVersionUID = 1L;

	public ValveData valve;
	public SensorData sensor;
	public Date date;

	public MeasurementData(ValveData valve, SensorData sensor, Date date) {
		this.valve = valve;
		this.sensor = sensor;
		this.date = date;
	}
}
