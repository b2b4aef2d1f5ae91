/*
 * Identifies a sensor by its MAC address string. Equality and hash code use only that address, so
 * two descriptors for the same address are interchangeable as map keys or list entries, and the
 * class is Serializable.
 */
package net.obmetra.balance;

import java.io.Serializable;

public class SensorDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    // == public static properties ==
    public static final String EXTRA = SensorDescriptor.class.getName() + ".EXTRA";

    // == properties ==
    String macAddress;

    // == public constructors ==
    public SensorDescriptor(String mac) {
        // Checked only when assertions are enabled; otherwise a null address gets through and
        // makes equals and hashCode throw NullPointerException.
        assert mac != null;
        macAddress = mac;
    }

    // == public methods ==
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public boolean equals(Object o) {
        return !(o instanceof SensorDescriptor) ? false : macAddress.equals(((SensorDescriptor)o).macAddress);
    }

    @Override
    public int hashCode() {
        return macAddress.hashCode();
    }

    @Override
    public String toString() {
        return "Sensor descriptor for: " + macAddress;
    }
}
