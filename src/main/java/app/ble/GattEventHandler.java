/*
 * Receives GATT callbacks for connections owned by a BleGattManager and moves each connection from
 * connect to service readiness. A successful connect requests the owner's MTU, a successful MTU
 * change starts service discovery, and discovery marks the matching GattEntry registered and calls
 * onServiceReady once the command characteristic is found. Characteristic reads and notifications
 * are decoded to text and passed to the owner's logger. Failed statuses, disconnects and weak RSSI
 * readings lead back into the owner's reconnect or disconnect methods. All callbacks except
 * onMtuChanged catch and print their own exceptions instead of throwing.
 */
package app.ble;

import util.GattHelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The owner supplies the log tag, logger, entry list, retry count, requested MTU and the connect,
 * disconnect and reconnect actions that these callbacks use.
 */
public final class GattEventHandler extends BluetoothGattCallback {
    public final BleGattManager owner;

    public GattEventHandler(BleGattManager owner) {
        this.owner = owner;
    }

    /**
     * Shared by the read and notification paths: the characteristic's current bytes are decoded
     * with the platform default charset, and the same text goes to both onLog and onData. A null
     * value throws inside the try and only prints a stack trace.
     */
    public final void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        try {
            byte[] bytes = characteristic.getValue();
            String value = new String(bytes);
            Log.d(owner.tag, "read: " + value);
            owner.logger.onLog("read : " + value);
            owner.logger.onData("read : " + value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Characteristic notification
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        try {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(this.owner.tag, "characteristic changed: " + characteristic.getUuid().toString());
            this.handleCharacteristic(characteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        try {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only a successful read is forwarded to handleCharacteristic; any other status is
            // logged and the value is dropped.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(this.owner.tag, "Characteristic read successfully");
                this.handleCharacteristic(characteristic);
            } else {
                Log.e(this.owner.tag, "Characteristic read unsuccessful, status: " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        try {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A failed write is not retried; the connection is dropped through the owner's
            // disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(owner.tag, "Characteristic written successfully");
            } else {
                Log.e(owner.tag, "Characteristic write unsuccessful, status: " + status);
                owner.disconnect(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        try {
            Log.e(owner.tag, "INFO : onConnectionStateChange status = " + status + ", new_state = " + newState);
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            // Name and entry are looked up before branching because the branches below use them.
            // entry may be null for a connection that is not in entries. deviceName is
            // dereferenced on connect, so a null name there would end in the catch.
            String deviceName = owner.findNameByGatt(gatt);
            GattEntry entry = owner.findEntryByGatt(gatt);
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(owner.tag, "INFO : onConnectionStateChange status = " + status + ", new_state = " + newState + ", address = " + address + ", serverName = " + deviceName);
            // Status 133 is handled before anything else: this connection is disconnected and
            // closed here, then the owner's reconnect is asked for a new attempt with retryCount.
            if (status == 133) {
                gatt.disconnect();
                gatt.close();
                owner.reconnect(deviceName, device, owner.retryCount);
            } else {
                // Only GATT_SUCCESS reaches the state handling. Every other status, including
                // GATT_FAILURE, 19 and 8, falls through to the reconnect branch at the end.
                if (status != BluetoothGatt.GATT_FAILURE && status != 19 && status != 8 && status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Service discovery waits for a successful onMtuChanged.
                        gatt.requestMtu(owner.requestedMtu);
                        // Whether a name was found only changes the log text; the MTU request is
                        // already issued in both cases.
                        if (deviceName.length() > 0) {
                            Log.d(owner.tag, "registerd device: count = " + owner.entries.size());
                        } else {
                            Log.d(owner.tag, "!!!!!!!!!!!!!!!!!! Unregisterd device : [" + address + "]");
                        }
                        owner.logger.onLog("Connected(STATE_CONNECTED): " + address + ":" + deviceName);

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.e(owner.tag, "INFO : Remove to the GATT server(BEFORE) : count=" + owner.entries.size());
                        // On disconnect the entry is kept in entries and only loses its registered
                        // flag, so findEntry can still find it by name and address when the device
                        // is matched again. The null check covers connections that have no entry.
                        if (entry != null) {
                            entry.registered = false;
                        }
                        owner.reconnect(deviceName, device, owner.retryCount);
                        Log.e(owner.tag, "INFO : Remove to the GATT server(AFTER) : count=" + owner.entries.size());
                        Log.e(owner.tag, "INFO : Disconnected(remove,STATE_DISCONNECTED): " + address + ":" + deviceName);
                        owner.logger.onLog("Disconnected(remove,STATE_DISCONNECTED): " + address + ":" + deviceName);
                    }
                } else if (!owner.reconnect(deviceName, device, owner.retryCount)) {
                    owner.disconnect(gatt);
                    owner.logger.onLog("Disconnected(remove,GATT_FAILURE): " + address + ":" + deviceName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Service discovery starts only after a successful MTU exchange. On any other status
        // nothing further is done, so the connection stays open with no services discovered and
        // never becomes registered.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(owner.tag, "Connected to the GATT server, MTU=" + mtu);
            gatt.discoverServices();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        Log.d(this.owner.tag, "onReadRemoteRssi");
        String tag = owner.tag;
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The RSSI reading comes from the readRemoteRssi calls that RssiPollTask makes for
                // each connected entry.
                Log.d(tag, "onReadRemoteRssi received : addr - " + gatt.getDevice().getAddress() + " : " + owner.findNameByGatt(gatt) + " : " + rssi);
                // rxDbmFloor is the RSSI floor. With 80, a reading below -80 dBm
                // sends the command, waits 500 ms on the callback thread, then disconnects.
                if (rssi < -BleGattManager.rxDbmFloor) {
                    owner.writeCommand(gatt);
                    Thread.sleep(500L);
                    owner.disconnect(gatt);
                }
            } else {
                // A failed RSSI read is only logged and does not affect the connection.
                Log.w(tag, "onReadRemoteRssi received: " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            String deviceAddress = gatt.getDevice().getAddress();
            // entry is dereferenced without a null check, so a connection missing from entries
            // ends in the catch before anything is reported.
            GattEntry entry = owner.findEntryByGatt(gatt);
            String serverName = entry.name;
            super.onServicesDiscovered(gatt, status);

            String tag = owner.tag;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(tag, "Device service discovery failed, status: " + status);
            } else {
                owner.logger.onLog("onServicesDiscovered(): " + deviceAddress + ":" + serverName);
                Log.e(tag, "getDevice().getAddress() : " + gatt.getDevice().getAddress() + ", " + gatt.getDevice().getName());
                // The characteristic list only decides the outcome: when it is empty the device is
                // disconnected; otherwise the presence of the characteristic with
                // BleUuids.characteristicUuid decides.
                ArrayList<BluetoothGattCharacteristic> characteristics = GattHelper.getCharacteristics(gatt);
                Iterator<BluetoothGattCharacteristic> iterator = characteristics.iterator();

                // Each discovered characteristic UUID is logged before the checks below.
                while (iterator.hasNext()) {
                    Log.e(tag, "characteristic : " + iterator.next().getUuid());
                }
                if (!characteristics.isEmpty()) {
                    BluetoothGattCharacteristic commandCharacteristic = GattHelper.findCharacteristic(gatt, BleUuids.characteristicUuid);
                    if (commandCharacteristic == null) {
                        Log.e(tag, "Unable to find cmd characteristic");
                        // disconnect if it is failed to mapping the command characteristic
                        owner.disconnect(gatt);
                        owner.logger.onLog("Unable to find cmd characteristic(RX):" + deviceAddress + ":" + serverName);
                    } else {
                        // registered becomes true only here, and onServiceReady receives the
                        // entry's name, not the device address.
                        entry.registered = true;
                        owner.logger.onServiceReady(serverName);
                        Log.d(tag, "Services discovery is successful " + serverName);
                    }
                } else {
                    Log.e(tag, "Unable to find characteristics");
                    // disconnect if it is failed to discover characteristics
                    owner.disconnect(gatt);
                    owner.logger.onLog("Disconnected(remove,Unable to find characteristics): " + deviceAddress + ":" + serverName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
