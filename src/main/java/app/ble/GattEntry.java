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
     * New entries start unregistered and enabled.
     */
    public GattEntry(String server_name, BluetoothGatt obj) {
        this.name = server_name;
        this.gatt = obj;
        this.address = obj.getDevice().getAddress();
        this.registered = false;
        this.enabled = true;
    }
}
