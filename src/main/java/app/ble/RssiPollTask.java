package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

// Mode 0 polls the RSSI of connected devices once a second; any other mode restarts the scan.
public final class RssiPollTask implements Runnable {
    public final BleGattManager owner;
    public final int mode;

    public RssiPollTask(BleGattManager scanTask, int idx) {
        this.mode = idx;
        this.owner = scanTask;
    }

    @Override
    public final void run() {
        BleGattManager local_scanTask = owner;
        switch (mode) {
            case 0:
                // Skips this pass while a scan runs or while busy is set; busy is cleared again
                // after the loop.
                if (local_scanTask.scanning == false && local_scanTask.busy.get() == false) {
                    local_scanTask.busy.set(true);
                    Log.d(local_scanTask.tag, "timer RSSI - lock in");
                    for (GattEntry e : local_scanTask.entries) {
                        // Each entry's gatt is stored on the owner while iterating, so after the
                        // loop owner.gatt holds the last entry's gatt.
                        local_scanTask.gatt = e.gatt;
                        if (local_scanTask.gatt != null) {
                            BluetoothDevice device = local_scanTask.gatt.getDevice();
                            if (device == null) {
                                continue;
                            }
                            // Only connected devices get readRemoteRssi; the reading comes back
                            // asynchronously through the GATT callback.
                            int connectionState = BleGattManager.bluetoothManager.getConnectionState(device,
                                    BluetoothProfile.GATT);
                            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                local_scanTask.gatt.readRemoteRssi();
                            }
                        }
                    }
                    local_scanTask.busy.set(false);
                }
                // Reposts itself every 1000 ms whether or not the pass ran, so polling continues
                // until removed from watchdogHandler.
                BleGattManager.watchdogHandler.postDelayed(this, 1000);
                break;
            default:
                if (BleGattManager.scanHandler != null) {
                    Log.d(local_scanTask.tag, "in " + "startScan" + " - scanHandler.post(scanRunnable)");
                    BleGattManager.scanHandler.post(BleGattManager.timeoutCallback);
                    // Posting the scan restart also resets idleCount to 0.
                    BleGattManager.idleCount = 0;
                }
                break;
        }
    }
}
