/*
 * Runs as a periodic work item whose mode chooses between RSSI polling and a scan restart. In mode
 * 0 it reposts itself on watchdogHandler every 1000 ms, so once started it keeps running until it
 * is removed from that handler. Each RSSI value arrives later in
 * GattEventHandler.onReadRemoteRssi. Any other mode posts timeoutCallback to scanHandler once and
 * resets idleCount.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

// Mode 0 polls the RSSI of connected devices once a second; any other mode restarts the scan.
public final class RssiPollTask implements Runnable {
    public final BleGattManager owner;
    public final int mode;

    public RssiPollTask(BleGattManager owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The pass is skipped while a scan is running or busy is already set, but the
                // timer is still rescheduled below.
                if (!owner.scanning && !owner.busy.get()) {
                    owner.busy.set(true);
                    Log.d(owner.tag, "timer RSSI - lock in");
                    for (GattEntry e : owner.entries) {
                        // Each entry's connection is written in turn into the shared owner.gatt
                        // field, which holds the last entry's connection after the loop.
                        owner.gatt = e.gatt;
                        if (owner.gatt != null) {
                            BluetoothDevice device = owner.gatt.getDevice();
                            if (device == null) {
                                continue;
                            }
                            int connectionState = BleGattManager.bluetoothManager.getConnectionState(device,
                                    BluetoothProfile.GATT);
                            // Only connections that the system reports as connected are asked for
                            // RSSI.
                            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                                owner.gatt.readRemoteRssi();
                            }
                        }
                    }
                    owner.busy.set(false);
                }
                BleGattManager.watchdogHandler.postDelayed(this, 1000);
                break;
            default:
                if (BleGattManager.scanHandler != null) {
                    Log.d(owner.tag, "in startScan - scanHandler.post(scanRunnable)");
                    BleGattManager.scanHandler.post(BleGattManager.timeoutCallback);
                    // With idleCount at 0, ScanResultHandler in mode 0 stops handling single scan
                    // results until the count is raised again.
                    BleGattManager.idleCount = 0;
                }
                break;
        }
    }
}
