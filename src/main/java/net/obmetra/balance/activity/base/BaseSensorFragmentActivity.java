/*
 * Base for screens that talk to the sensor. It binds SensorService in onCreate and unbinds in
 * onDestroy, keeps the service that the local binder returns, and calls the onServiceConnected
 * hook once that field is set. Binding completes later than onCreate, so code that needs the
 * service belongs in that hook.
 */
package net.obmetra.balance.activity.base;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import net.obmetra.balance.SensorManager;
import net.obmetra.balance.SensorManager_;
import net.obmetra.balance.service.SensorService;
import net.obmetra.balance.service.SensorService_;

/**
 * Binds SensorService for the activity's life. getService() is null until the service is bound;
 * subclasses hear of the binding through onServiceConnected().
 */
public abstract class BaseSensorFragmentActivity extends NavigatableFragmentActivity {
    // == properties ==
    protected SensorManager sensorManager;
    /**
     * Set by the connection callback and cleared to null when the service disconnects.
     */
    private SensorService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((SensorService.LocalBinder) binder).getService();
            BaseSensorFragmentActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set for anything that runs inside the
        // superclass's onCreate.
        sensorManager = SensorManager_.getInstance_(this);
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, SensorService_.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    // == public methods ==
    public SensorService getService() {
        return service;
    }

    protected void onServiceConnected() {
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(this);
    }

    /**
     * Connects the current sensor; the service retries until the link is established.
     */
    protected void connect() {
        // Requires a bound service: before onServiceConnected the field is null.
        service.connect(sensorManager.getCurrent());
    }
}
