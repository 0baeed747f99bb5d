/*
 * Keeps a list of named BLE peripherals and manages GATT links to them through one shared instance
 * that is created on first use. Entries are added by name and address. reconnect attaches a
 * BluetoothGatt to an entry, and the write methods send text to one characteristic whose UUID
 * comes from BleUuids; the text is the entry name followed by a command. startScan builds address
 * filters from entries that are not enabled and posts an RssiPollTask after scanTimeout.
 * getInstance also posts an RssiPollTask one second after creation. Link state is asked from
 * BluetoothManager on each check, and most methods catch and print exceptions, so failures come
 * back as null, false or zero.
 */
package app.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import compat.PermissionUtil;
import util.GattHelper;

public final class BleGattManager {

    /**
     * Set once by getInstance. The adapter, manager, scanner and handlers below are static too, so
     * they are shared by every BleGattManager object.
     */
    public static volatile BleGattManager instance = null;
    public final Context context;
    public static BluetoothAdapter bluetoothAdapter;
    public ScanResultHandler scanCallback;
    public final String suffix = "";
    public static Handler scanHandler;
    public static ScanRestartTask timeoutCallback;
    public final String tag = BleGattManager.class.getSimpleName();
    public final ArrayList<String> serverNames = new ArrayList<>();
    public static Handler watchdogHandler;
    public String serviceName = "";
    /**
     * Starts at 1 and grows by one for each new entry that addDevice creates, so after two new
     * devices it holds 3.
     */
    public static int addCount = 1;
    public static BluetoothLeScanner scanner;
    public static BluetoothManager bluetoothManager;
    public final AtomicBoolean busy = new AtomicBoolean();
    public BluetoothGatt gatt;
    public final ArrayList<GattEntry> entries = new ArrayList<>();
    /**
     * Holds the last countByState(false) result taken by startScan: the number of entries that are
     * neither registered nor enabled.
     */
    public static int idleCount = 0;
    public static int rxDbmFloor = 90;
    public final Integer requestedMtu = 250;
    public final int retryCount = 5;
    public final int connectionLimit = 2;
    public boolean scanning = false;
    public boolean initialized = false;
    /**
     * Raw map created on the first scan and handed to ScanResultHandler; it is cleared when a scan
     * starts and when stopScan stops one.
     */
    public HashMap scanResults;
    /**
     * Must be set by the caller. connect logs before connecting, so with no listener it returns
     * null without connecting, and startScan returns false once it reaches its first log call.
     */
    public DeviceListener logger;

    /**
     * Keeps the application context rather than the one passed in, so the shared instance does not
     * hold an Activity alive.
     */
    public BleGattManager(Context context) {
        new GattEventHandler(this);
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call builds, initialises and schedules the watchdog; later calls ignore their
     * context and return the existing object. If the constructor throws, null is returned.
     */
    public static BleGattManager getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new BleGattManager(context);
                instance.init();
                instance.scheduleWatchdog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return instance;
    }

    // Does nothing while another add is in progress
    public final void addDevice(final String name, String addr) {
        if(busy.get()) return;
        busy.set(true);
        GattEntry entry = findEntry(name, addr);
        if (entry == null) {
            entry = new GattEntry();
            entry.name = name;
            entry.gatt = null;
            entry.address = addr;
            entry.registered = false;
            entry.enabled = false;
            if(entries.add(entry)) {
                if(!serverNames.contains(name)) serverNames.add(name);
                addCount = addCount + 1;
            }
        }
        busy.set(false);
    }

    /**
     * Returns null when BluetoothManager already reports the device as connected, or on any
     * exception. Otherwise it returns a new LE-transport link with autoConnect false and its own
     * GattEventHandler.
     */
    public final synchronized BluetoothGatt connect(BluetoothDevice device) {
        BluetoothGatt gatt = null;
        try {
            logger.onLog("Connecting to " + device.getAddress());
            if(bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) != BluetoothProfile.STATE_CONNECTED) {
                gatt = device.connectGatt(context, false, new GattEventHandler(this), BluetoothDevice.TRANSPORT_LE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gatt;
    }

    /**
     * The entry is looked up before the link is closed. A connected link is disconnected and then
     * closed; any other link is only closed. entry.gatt is left in place, so callers that reuse
     * the entry clear it themselves, as closeAll does.
     */
    public final synchronized void disconnect(BluetoothGatt gatt) {
        try {
            GattEntry entry = findEntryByGatt(gatt);
            int connectionState = bluetoothManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
            if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                logger.onLog("Disconnected(ALL remove,GATT_FAILURE): " + gatt.getDevice().getAddress());
                logger.onWarning(gatt.getDevice().getAddress());
                gatt.disconnect();
                gatt.close();
            } else {
                gatt.close();
            }
            if(entry != null) {
                entry.registered = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only entries whose link is currently connected are disconnected and have gatt nulled;
     * entries in any other state keep their gatt reference. The nested call to disconnect
     * re-enters the same monitor.
     */
    public final synchronized void closeAll() {
        try {
            Log.d(tag, "Closing all Gatt connection");
            for (GattEntry entry : entries) {
                if(entry.gatt != null) {
                    BluetoothDevice device = entry.gatt.getDevice();
                    int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                    if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                        disconnect(entry.gatt);
                        entry.gatt = null;
                        entry.registered = false;
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches by device address among entries that have a gatt, skipping links reported as
     * disconnected. Connecting or disconnecting links still match. Returns the first matching
     * name, or null.
     */
    public final String findDeviceName(BluetoothDevice device) {
        String ret = null;
        try {
            for (GattEntry entry : entries) {
                if(entry.gatt != null) {
                    BluetoothDevice btd = entry.gatt.getDevice();
                    if(btd != null) {
                        int connectionState = bluetoothManager.getConnectionState(btd, BluetoothProfile.GATT);
                        if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                            Log.d(tag,"String findDevice(BluetoothDevice device) : STATE_CONNECTED");
                        }
                        else {
                            Log.d(tag,"String findDevice(BluetoothDevice device) : XXXXXXX "+connectionState);
                        }
                        if(connectionState == BluetoothProfile.STATE_DISCONNECTED) continue;
                        if (btd.getAddress().equals(device.getAddress())) {
                            ret = entry.name;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Unlike findDeviceName, this matches on address whatever the connection state is. The first
     * entry in list order wins.
     */
    public final String findNameByGatt(BluetoothGatt gatt) {
        String ret = null;
        try {
            for (GattEntry entry : entries) {
                if(entry.gatt != null && entry.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                    ret = entry.name;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * An entry matches when both name and address are equal, or when it is enabled and only the
     * name is equal. For example, an enabled entry ("A", "11:...") is returned for ("A",
     * "22:..."). The first match in list order wins.
     */
    public final GattEntry findEntry(String name, String addr) {
        GattEntry ret = null;
        try {
            for (GattEntry entry : entries) {
                if( (entry.address.equals(addr)  && entry.name.equals(name)) ||
                    (entry.enabled == true && entry.name.equals(name))) {
                    ret = entry;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same address match as findNameByGatt, but it returns the entry itself, so callers can change
     * its flags.
     */
    public final GattEntry findEntryByGatt(BluetoothGatt gatt) {
        GattEntry ret = null;
        try {
            for (GattEntry entry : entries) {
                if(entry.gatt != null && entry.gatt.getDevice().getAddress().equals(gatt.getDevice().getAddress())) {
                    ret = entry;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Counts only links that BluetoothManager reports as connected, not entries marked registered.
     */
    public final int countConnected() {
        int count = 0;
        try {
            for (GattEntry entry : entries) {
                if (entry.gatt != null) {
                    BluetoothDevice device = entry.gatt.getDevice();
                    if (device != null) {
                        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            count++;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts unregistered entries whose enabled flag equals state. For example, with one
     * registered entry and two unregistered, not-enabled entries, countByState(false) returns 2.
     */
    public final int countByState(Boolean state) {
        int count = 0;
        try {
            for (GattEntry entry : entries) {
                if(!entry.registered && entry.enabled == state) {
                    count++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * One name per entry in list order, with duplicates kept, unlike serverNames.
     */
    public final ArrayList getDeviceNames() {
        ArrayList names = new ArrayList<>();
        try {
            for (GattEntry entry : entries) {
                names.add(entry.name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Runs its body once per object. It empties entries and stores the manager, adapter and
     * scanner in the static fields. The ScanRestartTask is only built here, not posted.
     */
    public final void init() {
        try {
            if(!initialized) {
                entries.clear();
                bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                timeoutCallback = new ScanRestartTask(this);
                initialized = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Stops retrying at the first exception
    public final synchronized boolean reconnect(String name, BluetoothDevice device, int retryCount) {
        boolean ret = false;
        for (int i = 0; i < retryCount; i++) {
            try {
                GattEntry entry = findEntry(name, device.getAddress());
                if (entry != null) {
                    if(entry.registered) {
                        BluetoothGatt gatt = connect(device);
                        if (gatt != null) {
                            entry.gatt = gatt;
                            entry.address = gatt.getDevice().getAddress();
                            entry.registered = true;
                            ret = true;
                            break;
                        }
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {

                }
                Log.e(tag,"reconnectGattFromDevice - done");
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }
        return ret;
    }

    /**
     * Stops any scan first. It then writes the entry name plus "<OUT>" without response and marks
     * the entry unregistered once the write is accepted. If the gatt matches no entry, string
     * concatenation sends "null<OUT>". A link whose characteristic is missing is disconnected.
     */
    public final synchronized void writeCommand(BluetoothGatt gatt) {
        try {
            if(gatt != null) {
                stopScan();
                String name = findNameByGatt(gatt);
                BluetoothDevice device = gatt.getDevice();
                int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                if(connectionState == BluetoothProfile.STATE_CONNECTED) {
                    String addr = gatt.getDevice().getAddress();
                    BluetoothGattCharacteristic characteristic = GattHelper.findCharacteristic(gatt, BleUuids.characteristicUuid);
                    if (characteristic != null) {
                        String value = name + "<OUT>";
                        // getBytes() with no argument encodes with the platform's default charset.
                        characteristic.setValue(value.getBytes());
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        if (gatt.writeCharacteristic(characteristic)) {
                            logger.onLog("write : " + value + ":" + addr + ":" + suffix);
                            if(value.endsWith("<OUT>")) {
                                GattEntry entry = findEntryByGatt(gatt);
                                if(entry != null) {
                                    entry.registered = false;
                                }
                            }
                        } else {
                            logger.onLog("Failed to write command:" + addr + ":" + suffix);
                        }
                    } else {
                        Log.e(tag, "Unable to find cmd characteristic:" + addr + ":" + suffix);
                        disconnect(gatt);
                        logger.onLog("Unable to find cmd characteristic:" + addr + ":" + suffix);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop settles on the first registered entry named vendor. The break below ends the search
     * whether or not that entry was connected or the write succeeded. Only a missing
     * characteristic moves on to the next entry: with two registered "V" entries where the first
     * lacks it, the first is disconnected and the second is written.
     */
    public final synchronized void writeToDevice(String vendor, String command) {
        try {
            if(command.equals("<OUT>")) {
                stopScan();
            }
            for(GattEntry entry : entries) {
                if(entry.registered && entry.name.equals(vendor)) {
                    if(entry.gatt != null) {
                        BluetoothDevice device = entry.gatt.getDevice();
                        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                            String addr = entry.gatt.getDevice().getAddress();
                            BluetoothGattCharacteristic characteristic = GattHelper.findCharacteristic(entry.gatt, BleUuids.characteristicUuid);
                            if (characteristic == null) {
                                Log.e(tag, "Unable to find cmd characteristic:" + addr + ":" + vendor);
                                disconnect(entry.gatt);
                                logger.onLog("Unable to find cmd characteristic:" + addr + ":" + vendor);
                                continue;
                            } else {
                                String value = vendor + command;
                                characteristic.setValue(value.getBytes());
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                                if (entry.gatt.writeCharacteristic(characteristic)) {
                                    logger.onLog("write : " + value + ":" + addr + ":" + vendor);
                                    if(command.equals("<OUT>")) {
                                        entry.registered = false;
                                    }
                                    break;
                                } else {
                                    logger.onLog("Failed to write command:" + addr + ":" + vendor);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delay in milliseconds before the RssiPollTask posted by startScan runs.
     */
    public int scanTimeout = 10000;

    /**
     * Returns true when a scan was started, or when no idle entries remain so nothing needs
     * scanning. It returns false on missing permissions, an adapter that is off, a scan already
     * running, an empty filter list, or an exception.
     */
    public final synchronized boolean startScan() {
        try {
            // Android 12 (API 31) brought the BLUETOOTH_SCAN, BLUETOOTH_CONNECT and
            // BLUETOOTH_ADVERTISE runtime permissions, so the longer check applies only from that
            // level.
            if (Build.VERSION.SDK_INT < 31){
                if (PermissionUtil.checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    logger.onStop();
                    logger.onLog("Scanning Failed: no fine location permission");
                    return false;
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
                    return false;
                }
            }
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                logger.onStop();
                logger.onLog("Scanning Failed: ble not enabled");
                return false;
            }
            // A second call during a scan returns false, not true, so false does not always mean
            // failure.
            if(scanning) {
                return false;
            }
            if (scanResults != null && scanResults.size() > 0) {
                scanResults.clear();
            }
            logger.onLog("Scanning...");
            ArrayList<ScanFilter> filters = new ArrayList<>();
            // Enabled entries are never scanned for. A not-enabled entry with a connected link is
            // reported through onServiceReady instead of being filtered. An address that is not a
            // valid Bluetooth address makes setDeviceAddress throw, which sends the whole call to
            // the catch and returns false.
            if(entries.size() > 0) {
                for(GattEntry entry : entries) {
                    if(entry.gatt != null) {
                        BluetoothDevice device = entry.gatt.getDevice();
                        int connectionState = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
                        if(entry.enabled == false && connectionState == BluetoothProfile.STATE_CONNECTED) {
                            logger.onServiceReady(entry.name);
                            continue;
                        }
                    }
                    if(entry.enabled == false) {
                        filters.add(new ScanFilter.Builder().setDeviceAddress(entry.address).build());
                    }
                }
            }
            ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0)
                    .build();
            // Taken after the onServiceReady calls, so those are sent even when no scan follows.
            // With three entries of which one is registered and none enabled, idleCount is 2; when
            // every entry is registered it is 0 and the method returns true at once.
            idleCount = countByState(false);
            if(idleCount == 0) {
                return true;
            }
            if(scanResults == null) scanResults = new HashMap<>();
            // Built once and reused, because stopScan must pass the same callback object that
            // started the scan.
            if (scanCallback == null) {
                scanCallback = new ScanResultHandler(this, scanResults, 0);
            }
            if(filters.size() > 0) {
                // Fetched anew, since the adapter gives no scanner while Bluetooth is off.
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                scanner.startScan(filters, scanSettings, scanCallback);
                // new Handler() binds to the Looper of the calling thread. Since the handler is
                // static and built once, later tasks run on the thread of the first caller.
                if (scanHandler == null) {
                    scanHandler = new Handler();
                }
                // scanning becomes true only here, after a scan was actually started with at least
                // one filter.
                RssiPollTask task = new RssiPollTask(this, 1);
                scanHandler.postDelayed(task, scanTimeout);
                scanning = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            scanning = false;
        }
        return scanning;
    }

    /**
     * Not synchronized. The finally block clears scanning even when stopScan throws, so the next
     * startScan is not refused.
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

    /**
     * Posts one RssiPollTask in mode 0 after 1000 ms on a static handler bound to the Looper of
     * the first caller's thread.
     */
    public final void scheduleWatchdog() {
        try{
            RssiPollTask task = new RssiPollTask(this, 0);
            if(watchdogHandler == null) {
                watchdogHandler = new Handler();
            }
            watchdogHandler.postDelayed(task, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
