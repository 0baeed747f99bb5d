/*
 * Scan callback shared by two owners, chosen by mode. Mode 0 casts owner to BleGattManager and
 * connects to matching devices; any other mode casts it to BleScanner and only reports them. Both
 * paths filter on the device name and the manufacturer data, derive a host name by dropping
 * serviceName.length() characters from the payload, and store accepted devices in the devices map
 * keyed by address. Single results and batches both go through handleScanResult. In mode 0, single
 * results also count idleCount down and post timeoutCallback once it reaches zero.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class ScanResultHandler extends ScanCallback {
    /**
     * The owner's class must match mode, because each path casts owner to its own type.
     */
    public final Object owner;
    /**
     * Maps a device address to the BluetoothDevice from the accepted scan result; a later result
     * for the same address replaces the earlier one.
     */
    public final Map devices;
    public final int mode;

    public ScanResultHandler(Object owner, Map devices, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.devices = devices;
    }

    /**
     * Returns true only when connect gave a non-null connection (mode 0) or the device was
     * reported (other modes). A filtered-out result, or any exception, returns false.
     */
    public final Boolean handleScanResult(ScanResult scanResult) {

        boolean status = false;

        switch (mode) {
            case 0: {
                try {
                    BleGattManager manager = (BleGattManager) owner;
                    BluetoothDevice device = scanResult.getDevice();
                    String address = device.getAddress();
                    String name = device.getName();

                    ScanRecord scanRecord = scanResult.getScanRecord();
                    // Null when the record carries no manufacturer data for that id. A result
                    // without a scan record throws here and returns false.
                    byte[] data = scanRecord.getManufacturerSpecificData(12336);

                    Log.e(manager.tag, "************* : device_name = [" + name + "][" + manager.serverNames + "]");
                    // && binds tighter than ||. A device is accepted when its name starts with
                    // "BleuIO" and it carries that data, or when its name itself is in
                    // serverNames. A null name is always rejected.
                    if (name != null && (name.startsWith("BleuIO") && data != null || manager.serverNames.contains(name))) {
                        String result;
                        if (data != null) {
                            // Manufacturer data takes priority as the payload. Without it, a fixed
                            // prefix is put before the device name, so a name-only match also goes
                            // through the same host-name strip below.
                            result = new String(data, StandardCharsets.UTF_8);
                        } else {
                            result = "BaroPAM" + name;
                        }
                        Log.e(manager.tag, "scan results parseAdvertisementPacket result(recv) : " + result + "," + address);
                        Log.e(manager.tag, "serviceName = [" + manager.serviceName + "]");

                        // The payload must be longer than serviceName. Its first serviceName.length()
                        // characters are dropped without checking what they are. For example,
                        // serviceName "AB" (length 2) and payload "ABhost1" give hostName "host1".
                        if (result.length() > manager.serviceName.length()) {
                            String hostName = result.substring(manager.serviceName.length());
                            Log.e(manager.tag, "scan results parseAdvertisementPacket result : Host Name : " + hostName + "," + address);


                            // Only host names listed in serverNames are stored in devices and
                            // connected.
                            if (manager.serverNames.contains(hostName)) {

                                // The device is stored before the connection check, so it stays in
                                // devices even when connect returns null or is skipped.
                                devices.put(address, scanResult.getDevice());

                                String deviceName = hostName;
                                // When the owner's findDeviceName already returns this host name
                                // for the device, connect is not called again. Only the "Already
                                // connecting" log is written.
                                String connectedName = manager.findDeviceName(device);
                                if (!deviceName.equals(connectedName)) {

                                    // The connection state is read only so that it can be included
                                    // in the log line below.
                                    int connectionState = BleGattManager.bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                                    BluetoothGatt gatt = manager.connect(device);
                                    if (gatt != null) {
                                        // An existing entry for this name and address is updated
                                        // in place with the new connection and its address.
                                        // Otherwise a new entry is appended, starting unregistered
                                        // and enabled.
                                        GattEntry e = manager.findEntry(deviceName, address);
                                        if (e != null) {
                                            e.gatt = gatt;
                                            e.address = gatt.getDevice().getAddress();
                                        } else {
                                            manager.entries.add(new GattEntry(deviceName, gatt));
                                        }
                                        // Set only for a non-null connection; this return value is
                                        // what lets onScanResult decrement idleCount.
                                        status = true;
                                        Log.e(manager.tag, "INFO : GATT IS NOT NULL !!!!!!!!");
                                    }
                                    manager.logger.onLog("scan results device: " + address + ", " + deviceName + "ret=" + status + "connectionState=" + connectionState);
                                } else {
                                    Log.d(manager.tag, "INFO : Already connecting : " + address + ", " + deviceName);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return status;
            }

            default: {
                try {
                    BleScanner scanner = (BleScanner) owner;
                    BluetoothDevice device = scanResult.getDevice();
                    String address = device.getAddress();
                    String name = device.getName();

                    ScanRecord scanRecord = scanResult.getScanRecord();
                    byte[] data = scanRecord.getManufacturerSpecificData(12336);
                    // The advertised name from the scan record is only logged; matching uses the
                    // device's own name.
                    String dName = scanRecord.getDeviceName();
                    // The signal strength is taken only to pass to onDeviceFound.
                    int rssi = scanResult.getRssi();

                    Log.e(scanner.tag, "************* : device_name = [" + name + "][" + scanner.filterName + "]");
                    if (dName != null && dName.length() > 0) {
                        Log.e(scanner.tag, "************* : device_name = [" + name + "][" + dName + "]");
                    }
                    // Same acceptance rule as mode 0, but the name is compared with the single
                    // filterName string.
                    if (name != null && (name.startsWith("BleuIO") && data != null || scanner.filterName.equals(name))) {
                        String result;
                        if (data != null) {
                            result = new String(data, StandardCharsets.UTF_8);
                        } else {
                            result = "BaroPAM" + name;
                        }
                        Log.e(scanner.tag, "scan results parseAdvertisementPacket result(recv) : " + result + "," + address);
                        Log.e(scanner.tag, "serviceName = [" + scanner.serviceName + "]");


                        // Same prefix strip as mode 0, using the scanner's serviceName length.
                        if (result.length() > scanner.serviceName.length()) {
                            String hostName = result.substring(scanner.serviceName.length());
                            Log.e(scanner.tag, "scan results parseAdvertisementPacket result : Host Name : " + hostName + "," + address);


                            // The host name must equal the filter string.
                            if (scanner.filterName.equals(hostName)) {
                                // In this mode an accepted device is stored and reported, and no
                                // connection is opened.
                                devices.put(address, scanResult.getDevice());
                                status = true;
                                scanner.logger.onDeviceFound(address, rssi);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return status;
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        Iterator<ScanResult> iterator;
        ScanResult scanResult;
        // Both modes pass every result through handleScanResult and ignore the returned flag, so
        // batch results never change idleCount or post timeoutCallback.
        switch (this.mode) {
            case 0:
                try {
                    iterator = results.iterator();

                    while (iterator.hasNext()) {
                        scanResult = iterator.next();
                        this.handleScanResult(scanResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    iterator = results.iterator();

                    while (iterator.hasNext()) {
                        scanResult = iterator.next();
                        this.handleScanResult(scanResult);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        // A failed scan is only logged under the owner's tag; no retry is started from here.
        switch (this.mode) {
            case 0:
                Log.e(((BleGattManager) this.owner).tag, "BLE scan failed with code " + errorCode);
                break;
            default:
                Log.e(((BleScanner) this.owner).tag, "BLE scan failed with code " + errorCode);
                break;
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult scanResult) {
        switch (this.mode) {
            case 0:
                try {
                    Log.d(((BleGattManager) this.owner).tag, "onScanResult");

                    // idleCount counts down once per successful connection. For example, 2 becomes
                    // 0 after two connects, and then timeoutCallback is posted. While idleCount is 0,
                    // results are not handled, and every result posts timeoutCallback again.
                    if (BleGattManager.idleCount > 0 && this.handleScanResult(scanResult)) {
                        BleGattManager.idleCount--;
                    }
                    // The post happens on the same result that brings idleCount to 0, and the
                    // scanHandler null check skips the post while no handler is set.
                    if (BleGattManager.scanHandler != null && BleGattManager.idleCount == 0) {
                        Log.d(((BleGattManager) this.owner).tag, "onScanResult - scanHandler.post(scanRunnable)");
                        BleGattManager.scanHandler.post(BleGattManager.timeoutCallback);
                        BleGattManager.idleCount = 0;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                try {
                    Log.d(((BleScanner) this.owner).tag, "onScanResult");
                    // Other modes handle every single result without any counter, and nothing here
                    // stops or restarts the scan.
                    this.handleScanResult(scanResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
