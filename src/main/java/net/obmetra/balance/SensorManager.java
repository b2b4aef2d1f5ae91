/*
 * Single shared record of known sensors and the current one; it starts with an "OFFLINE"
 * descriptor as current.
 */
package net.obmetra.balance;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class SensorManager {
    // == properties ==
    SensorDescriptor current;
    List<SensorDescriptor> sensors;

    // == public constructors ==
    public SensorManager() {
        sensors = new ArrayList<SensorDescriptor>();
        setCurrent(new SensorDescriptor("OFFLINE"));
    }

    // == public methods ==
    public SensorDescriptor getCurrent() {
        return current;
    }

    public List<SensorDescriptor> getAll() {
        return sensors;
    }

    /**
     * Appends on every call with no duplicate check, so getAll can list one descriptor several
     * times; getAll hands out the live list.
     */
    public void setCurrent(SensorDescriptor desc) {
        sensors.add(desc);
        current = desc;
    }
}
