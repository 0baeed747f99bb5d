/*
 * Mutable record tying a name to one GATT connection, with flags for whether its services are
 * registered and whether it is enabled.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

/**
 * One tracked GATT connection. address holds the device's address.
 */
public final class GattEntry {
    public String name;
    public String address;
    public Boolean registered;
    public BluetoothGatt gatt;
    public Boolean enabled;

    public GattEntry() {
    }

    /**
     * The address is taken from the connection's device; a new entry starts unregistered and
     * enabled.
     */
    public GattEntry(String name, BluetoothGatt gatt) {
        this.name = name;
        this.gatt = gatt;
        this.address = gatt.getDevice().getAddress();
        this.registered = false;
        this.enabled = true;
    }
}
