/*
 * Runs an unfiltered BLE scan for a fixed time through one shared instance that is created on
 * first use, and records filterName for each call. startScan checks permissions and adapter state,
 * reuses one ScanResultHandler bound to the scanResults map, and posts stopScan on the main looper
 * so each scan ends after scanTimeout milliseconds. stopScan cancels the scan, clears the map and
 * resets the scanning flag. startScan sets that flag before starting, so calls that overlap a
 * running scan are refused.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import compat.PermissionUtil;

public final class BleScanner {

    /**
     * Set by getInstance. The adapter, scanner and timeout handler are static and shared by every
     * BleScanner object.
     */
    public static volatile BleScanner instance = null;
    public final Context context;
    public static BluetoothAdapter bluetoothAdapter;
    public HashMap scanResults;
    public ScanResultHandler scanCallback;
    public static BluetoothLeScanner scanner;
    public final String tag = BleScanner.class.getSimpleName();
    public String serviceName = "";
    public static Handler timeoutHandler;
    public boolean scanning = false;
    public DeviceListener logger;
    public boolean initialized = false;
    public String filterName = "";

    /**
     * Keeps the application context so the shared instance does not hold an Activity alive.
     */
    public BleScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds and initialises only on the first call; later calls return the same object and ignore
     * their context.
     */
    public static BleScanner getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new BleScanner(context);
                instance.init();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * Runs its body once per object and caches the adapter and scanner in static fields.
     */
    public final void init() {
        try {
            if(!initialized) {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                initialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Length of each scan in milliseconds; a new value applies from the next startScan.
     */
    public int scanTimeout = 10000;

    /**
     * Reports refusals only through logger and has no return value. A call during a running scan
     * returns quietly and does not extend it.
     */
    public final synchronized void startScan(String filterName) {
        try {
            // Stored before any check, so even a refused call replaces the previous name.
            this.filterName = filterName;
            if (Build.VERSION.SDK_INT < 31){
                if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    logger.onStop();
                    logger.onLog("Scanning Failed: no fine location permission");
                    return;
                }
            } else {
                if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                        PermissionUtil.checkPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                        PermissionUtil.checkPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED ||
                        PermissionUtil.checkPermission(context, Manifest.permission.BLUETOOTH_CONNECT)  != PackageManager.PERMISSION_GRANTED ||
                        PermissionUtil.checkPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
                        PermissionUtil.checkPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED) {
                    logger.onStop();
                    logger.onLog("Scanning Failed: no fine location permission");
                    return;
                }
            }
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                logger.onStop();
                logger.onLog("Scanning Failed: ble not enabled");
                return;
            }
            if(scanning) {
                return;
            }
            // Set before the map and scanner steps, so an exception while starting sends control
            // to the catch, which clears it again.
            scanning = true;
            if (scanResults != null && scanResults.size() > 0) {
                scanResults.clear();
            }
            logger.onLog("Scanning...");
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0)
                    .build();
            if(scanResults == null) scanResults = new HashMap<>();
            if (scanCallback == null) {
                // Built once and reused, so stopScan cancels with the same callback object that
                // started the scan.
                scanCallback = new ScanResultHandler(this, scanResults, 1);
            }
            // Fetched anew, since the adapter gives no scanner while Bluetooth is off.
            scanner = bluetoothAdapter.getBluetoothLeScanner();
            // A null filter list reports every advertising device; filterName is left for the
            // callback.
            scanner.startScan(null, scanSettings, scanCallback);
            if (timeoutHandler == null) {
                // Bound to the main looper, so the timed stopScan always runs on the main thread
                // whichever thread started the scan.
                timeoutHandler = new Handler(Looper.getMainLooper());
            }

            // Each started scan posts its own stop after scanTimeout, 10 s by default, on the
            // main thread; the stop of an earlier scan is removed first.
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.postDelayed(this::stopScan, scanTimeout);
        } catch (Exception e) {
            e.printStackTrace();
            scanning = false;
        }
    }

    /**
     * Called by the posted timeout or directly. It clears the results only when a scan was running
     * and the adapter is still on, and the finally block always clears scanning.
     */
    public final void stopScan() {
        try {
            if (scanCallback != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled() && scanner != null && scanning) {
                scanner.stopScan(scanCallback);
                scanResults.clear();
            }
            logger.onLog("scanning stopped");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            scanning = false;
        }
    }
}
