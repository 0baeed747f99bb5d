package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;
import android.util.SparseArray;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Scan callback shared by two owners. Mode 0 casts owner to BleGattManager and connects to
 * matching devices. Any other mode casts it to BleScanner and only reports them.
 */
public final class ScanResultHandler extends ScanCallback {
    public final Object owner;
    public final Map devices;
    public final int mode;

    public ScanResultHandler(Object scannerTask, Map devices, int idx) {
        this.mode = idx;
        this.owner = scannerTask;
        this.devices = devices;
    }

    /**
     * Returns true when a matching device was connected (mode 0) or reported (other modes). Any
     * exception is printed, and whatever status holds at that point is returned.
     */
    public final Boolean handleScanResult(ScanResult scanResult) {

        AtomicBoolean status = new AtomicBoolean(false);
        String device_name = "";
        Map map = this.devices;
        int idx = mode;
        Object obj = owner;
        int connectionState;

        switch (idx) {
            case 0: {
                try {
                    BluetoothDevice device = scanResult.getDevice();
                    BluetoothDevice finalDevice = device;
                    String address = finalDevice.getAddress();
                    device_name = device.getName();
                    String name = device_name;

                    ScanRecord scanRecord = scanResult.getScanRecord();
                    int aFlag = scanRecord.getAdvertiseFlags();
                    SparseArray manufacturer = scanRecord.getManufacturerSpecificData();
                    // Manufacturer data under id 12336 is read as the payload carrying the host
                    // name. It is null when the advertisement lacks it.
                    byte[] data = scanRecord.getManufacturerSpecificData(12336);
                    Map servisData = scanRecord.getServiceData();
                    int power = scanRecord.getTxPowerLevel();
                    String dName = scanRecord.getDeviceName();
                    byte[] packetData = scanRecord.getBytes();
                    String packet = scanRecord.toString();
                    int rssi = scanResult.getRssi();

                    Log.e(((BleGattManager) obj).tag, "************* : device_name = [" + name + "][" + ((BleGattManager) obj).addedAddresses + "]");
                    // && binds tighter than ||. A device is accepted when its name starts with
                    // "BleuIO" and it carries that data, or when its name itself is in
                    // addedAddresses. A null name is always rejected.
                    if (name != null && (name.startsWith("BleuIO") && data != null || ((BleGattManager) obj).addedAddresses.contains(name))) {
                        String result;
                        // Without manufacturer data, the payload is a fixed prefix plus the name,
                        // so the prefix strip below still applies.
                        if (data != null) {
                            result = new String((byte[]) data, StandardCharsets.UTF_8);
                        } else {
                            result = "BaroPAM" + name;
                        }
                        Log.e(((BleGattManager) obj).tag, "scan results parseAdvertisementPacket result(recv) : " + result + "," + address);
                        Log.e(((BleGattManager) obj).tag, "serviceName = [" + ((BleGattManager) obj).lastValue + "]");

                        // The payload must be longer than lastValue. Its first lastValue.length()
                        // characters are dropped without checking what they are. For example,
                        // lastValue "AB" (length 2) and payload "ABhost1" give hostName "host1".
                        if (result.length() > ((BleGattManager) obj).lastValue.length()) {
                            String hostName = result.substring(((BleGattManager) obj).lastValue.length());
                            Log.e(((BleGattManager) obj).tag, "scan results parseAdvertisementPacket result : Host Name : " + hostName + "," + address);


                            // Only host names listed in addedAddresses are stored in devices and
                            // connected.
                            if (((BleGattManager) obj).addedAddresses.contains(hostName)) {

                                map.put(address, scanResult.getDevice());

                                String deviceName = hostName;
                                String deviceAddress = ((BleGattManager) obj).findDeviceName(device);
                                // When findDeviceName returns the same name, the device is treated
                                // as already connecting and skipped.
                                if (!deviceName.equals(deviceAddress)) {

                                    // connectionState is read only for the log line below.
                                    connectionState = ((BleGattManager) obj).bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                                    BluetoothGatt gatt = ((BleGattManager) obj).connect(device);
                                    if (gatt != null) {
                                        // An existing entry for this name and address gets the new
                                        // gatt and address. Otherwise a new entry is appended.
                                        GattEntry e = ((BleGattManager) obj).findEntry(deviceName, address);
                                        if (e != null) {
                                            e.gatt = gatt;
                                            e.address = gatt.getDevice().getAddress();
                                        } else {
                                            ((BleGattManager) obj).entries.add(new GattEntry(deviceName, gatt));
                                        }
                                        // status becomes true only when connect returned a
                                        // non-null gatt.
                                        status.set(true);
                                        Log.e(((BleGattManager) obj).tag, "INFO : GATT IS NOT NULL !!!!!!!!");
                                    }
                                    ((BleGattManager) obj).logger.onLog("scan results device: " + address + ", " + deviceName + "ret=" + status.get() + "connectionState=" + connectionState);
                                } else {
                                    Log.d(((BleGattManager) obj).tag, "INFO : Already connecting : " + address + ", " + deviceName);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return status.get();
            }

            default: {
                try {
                    BluetoothDevice device = scanResult.getDevice();
                    BluetoothDevice finalDevice = device;
                    String address = finalDevice.getAddress();
                    device_name = device.getName();
                    String name = device_name;

                    ScanRecord scanRecord = scanResult.getScanRecord();
                    int aFlag = scanRecord.getAdvertiseFlags();
                    byte[] data = scanRecord.getManufacturerSpecificData(12336);
                    Map servisData = scanRecord.getServiceData();
                    int power = scanRecord.getTxPowerLevel();
                    String dName = scanRecord.getDeviceName();
                    byte[] packetData = scanRecord.getBytes();
                    String packet = scanRecord.toString();
                    int rssi = scanResult.getRssi();

                    Log.e(((BleScanner) obj).tag, "************* : device_name = [" + name + "][" + ((BleScanner) obj).filterAddress + "]");
                    if (dName != null && dName.length() > 0) {
                        Log.e(((BleScanner) obj).tag, "************* : device_name = [" + name + "][" + dName + "]");
                    }
                    // Same acceptance rule as mode 0, but the name is compared with the single
                    // filterAddress string.
                    if (name != null && (name.startsWith("BleuIO") && data != null || ((BleScanner) obj).filterAddress.equals(name))) {
                        String result;
                        if (data != null) {
                            result = new String((byte[]) data, StandardCharsets.UTF_8);
                        } else {
                            result = "BaroPAM" + name;
                        }
                        Log.e(((BleScanner) obj).tag, "scan results parseAdvertisementPacket result(recv) : " + result + "," + address);
                        Log.e(((BleScanner) obj).tag, "serviceName = [" + ((BleScanner) obj).name + "]");


                        // Same prefix strip as mode 0, using the scanner's name length.
                        if (result.length() > ((BleScanner) obj).name.length()) {
                            String hostName = result.substring(((BleScanner) obj).name.length());
                            Log.e(((BleScanner) obj).tag, "scan results parseAdvertisementPacket result : Host Name : " + hostName + "," + address);


                            // The host name must equal the filter string.
                            if (((BleScanner) obj).filterAddress.equals(hostName)) {
                                map.put(address, scanResult.getDevice());
                                status.set(true);
                                ((BleScanner) obj).logger.onDeviceFound(address, rssi);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return status.get();
            }
        }
    }

    @Override
    public void onBatchScanResults(List results) {
        Iterator iterator;
        ScanResult scanResult;
        // Both modes handle each batch entry the same way. Return values are ignored, so batch
        // results never change idleCount.
        switch (this.mode) {
            case 0:
                try {
                    iterator = results.iterator();

                    while (iterator.hasNext()) {
                        scanResult = (ScanResult) iterator.next();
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
                        scanResult = (ScanResult) iterator.next();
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
                    this.handleScanResult(scanResult);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
