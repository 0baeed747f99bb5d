package app.ble;

/**
 * Restarts the owner's scan: startScan scans on while an entry is idle and ends when none is.
 */
public final class ScanRestartTask implements Runnable {
    public final BleGattManager owner;

    public ScanRestartTask(BleGattManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.stopScan();
        owner.startScan();
    }
}
