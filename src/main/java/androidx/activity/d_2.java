package androidx.activity;

import app.ble.BleGattManager;

/**
 * Restarts the owner's scan: startScan scans on while an entry is idle and ends when none is.
 */
public final class d_2 implements Runnable {
    public final int mode;
    public final BleGattManager owner;

    public d_2(int mode, BleGattManager owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stopScan();
        owner.startScan();
    }
}
