package app.ble;

import util.GattHelper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * GATT callback for BleGattManager. It requests the MTU, discovers services, disconnects on weak
 * RSSI and drives reconnects.
 */
public final class GattEventHandler extends BluetoothGattCallback {
    public final BleGattManager owner;

    public GattEventHandler(BleGattManager gattTask) {
        this.owner = gattTask;
    }

    /**
     * The value is decoded with the platform default charset and sent to both onLog and onData. A
     * null value throws here, and the exception is only printed.
     */
    public final void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        BleGattManager local_gattTask = owner;
        DeviceListener logger;
        try {
            byte[] bytes = characteristic.getValue();
            String value = new String(bytes);
            Log.d(local_gattTask.tag, "read: " + value);
            logger = local_gattTask.logger;
            logger.onLog("read : " + value);
            logger = local_gattTask.logger;
            logger.onData("read : " + value);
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
            // 0 is BluetoothGatt.GATT_SUCCESS.
            if (status == 0) {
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
            BleGattManager bleGattTask = this.owner;
            if (status == 0) {
                Log.d(bleGattTask.tag, "Characteristic written successfully");
            } else {
                Log.e(bleGattTask.tag, "Characteristic write unsuccessful, status: " + status);
                // Any failed write drops the connection through the owner.
                bleGattTask.disconnect(gatt);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        try {
            BleGattManager localScanTask = this.owner;
            String tag = localScanTask.tag;
            Log.e(tag, "INFO : onConnectionStateChange status = " + status + ", new_state = " + newState);
            BluetoothDevice device = gatt.getDevice();
            String address = device.getAddress();
            // Name and entry are looked up before super is called. The entry may be null for a
            // gatt that is not tracked.
            String deviceName = localScanTask.findNameByGatt(gatt);
            GattEntry entry = localScanTask.findEntryByGatt(gatt);
            super.onConnectionStateChange(gatt, status, newState);
            Log.e(localScanTask.tag, "INFO : onConnectionStateChange status = " + status + ", new_state = " + newState + ", address = " + address + ", serverName = " + deviceName);
            // For status 133 the gatt is disconnected and closed before reconnecting, so this
            // object is not usable afterwards.
            if (status == 133) {
                gatt.disconnect();
                gatt.close();
                localScanTask.reconnect(deviceName, device, localScanTask.retryCount);
            } else {
                // The condition holds only for status 0. Any other status goes to reconnect, and
                // the gatt is disconnected only when reconnect returns false.
                if (status != 257 && status != 19 && status != 8 && status == 0) {
                    // 2 is BluetoothProfile.STATE_CONNECTED and 0 is STATE_DISCONNECTED.
                    if (newState == 2) {
                        // delay is passed as the requested MTU. Service discovery waits for a
                        // successful onMtuChanged.
                        gatt.requestMtu(localScanTask.delay);
                        if (deviceName.length() > 0) {
                            Log.d(localScanTask.tag, "registerd device: count = " + localScanTask.entries.size());
                        } else {
                            Log.d(localScanTask.tag, "!!!!!!!!!!!!!!!!!! Unregisterd device : [" + address + "]");
                        }
                        localScanTask.logger.onLog("Connected(STATE_CONNECTED): " + address + ":" + deviceName);

                    } else if (newState == 0) {
                        Log.e(localScanTask.tag, "INFO : Remove to the GATT server(BEFORE) : count=" + localScanTask.entries.size());
                        if (entry != null) {
                            // Cleared so the entry counts as ready again only after services are
                            // rediscovered.
                            entry.registered = false;
                        }
                        localScanTask.reconnect(deviceName, device, localScanTask.retryCount);
                        Log.e(localScanTask.tag, "INFO : Remove to the GATT server(AFTER) : count=" + localScanTask.entries.size());
                        Log.e(localScanTask.tag, "INFO : Disconnected(remove,STATE_DISCONNECTED): " + address + ":" + deviceName);
                        localScanTask.logger.onLog("Disconnected(remove,STATE_DISCONNECTED): " + address + ":" + deviceName);
                    }
                } else if (!localScanTask.reconnect(deviceName, device, localScanTask.retryCount)) {
                    localScanTask.disconnect(gatt);
                    localScanTask.logger.onLog("Disconnected(remove,GATT_FAILURE): " + address + ":" + deviceName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        BleGattManager localScanTask = owner;
        // Only a successful MTU exchange goes on to discoverServices. On failure nothing more
        // happens for this connection.
        if (status == 0) {
            Log.d(localScanTask.tag, "Connected to the GATT server, MTU=" + mtu);
            gatt.discoverServices();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int remote_rssi, int status) {
        Log.d(this.owner.tag, "onReadRemoteRssi");
        BleGattManager bleGattTask = this.owner;
        String tag = bleGattTask.tag;
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(tag, "onReadRemoteRssi received : addr - " + gatt.getDevice().getAddress() + " : " + bleGattTask.findNameByGatt(gatt) + " : " + Integer.toString(remote_rssi));
                // defaultThreshold acts as an RSSI floor. With 80, a reading below -80 dBm
                // sends the command, waits 500 ms on the callback thread, then disconnects.
                if (remote_rssi < (-BleGattManager.defaultThreshold)) {
                    bleGattTask.writeCommand(gatt);
                    Thread.sleep(500L);
                    bleGattTask.disconnect(gatt);
                }
            } else {
                Log.w(tag, "onReadRemoteRssi received: " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        try {
            BleGattManager localScanTask = this.owner;
            String deviceAddress = gatt.getDevice().getAddress();
            GattEntry entry = localScanTask.findEntryByGatt(gatt);
            // The gatt must have an entry. Without one this throws, and the exception is only
            // printed, so discovery is not handled.
            String serverName = entry.name;
            super.onServicesDiscovered(gatt, status);

            String tag = localScanTask.tag;
            if (status != 0) {
                Log.e(tag, "Device service discovery failed, status: " + status);
            } else {
                localScanTask.logger.onLog("onServicesDiscovered(): " + deviceAddress + ":" + serverName);
                Log.e(tag, "getDevice().getAddress() : " + gatt.getDevice().getAddress() + ", " + gatt.getDevice().getName());
                ArrayList characteristics = GattHelper.getCharacteristics(gatt);
                Iterator iterator = characteristics.iterator();

                while (iterator.hasNext()) {
                    Log.e(tag, "characteristic : " + ((BluetoothGattCharacteristic) iterator.next()).getUuid());
                }
                // Disconnects unless the command characteristic is present. Only then is the entry
                // marked registered and onServiceReady fired.
                if (!characteristics.isEmpty()) {
                    BluetoothGattCharacteristic NameCharacteristic = GattHelper.findCharacteristic(gatt, BleUuids.characteristicUuid);
                    if (NameCharacteristic == null) {
                        Log.e(tag, "Unable to find cmd characteristic");
                        // disconnect if it is failed to mapping the command characteristic
                        localScanTask.disconnect(gatt);
                        localScanTask.logger.onLog("Unable to find cmd characteristic(RX):" + deviceAddress + ":" + serverName);
                    } else {
                        entry.registered = true;
                        localScanTask.logger.onServiceReady(serverName);
                        Log.d(tag, "Services discovery is successful " + serverName);
                    }
                } else {
                    Log.e(tag, "Unable to find characteristics");
                    // disconnect if it is failed to discover characteristics
                    localScanTask.disconnect(gatt);
                    localScanTask.logger.onLog("Disconnected(remove,Unable to find characteristics): " + deviceAddress + ":" + serverName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
