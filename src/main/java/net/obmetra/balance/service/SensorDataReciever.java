/*
 * Abstract receiver that reads a MeasurementData from the "MeasurementData.EXTRA" extra of each
 * received intent and passes it to onSensorData. By default it listens for
 * SensorService.ACTION_GETDATA.
 */
package net.obmetra.balance.service;

import android.content.Intent;

public abstract class SensorDataReciever extends SensorReciever {
    public SensorDataReciever() {
        super(SensorService.ACTION_GETDATA);
    }

    public SensorDataReciever(String action) {
        super(action);
    }

    @Override
    protected void onAction(Intent intent) {
        // A missing extra passes null on to onSensorData.
        MeasurementData measurement = (MeasurementData)intent.getSerializableExtra("MeasurementData.EXTRA");
        onSensorData(measurement);
    }
    protected abstract void onSensorData(MeasurementData measurement);

}
