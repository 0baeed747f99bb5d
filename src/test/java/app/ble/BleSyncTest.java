/*
 * Drives the two code screens against a simulated door device through Robolectric's Bluetooth,
 * permission and log shadows. setUp clears both singletons, grants the Bluetooth and location
 * permissions and turns the adapter on. It then seeds the database with settings (BLE on, RX dBm
 * 80), a phone number, one door registration, one OTP login, and the saved device DOOR at ADDR.
 * Tests open a screen, take the manager it built, feed scan results and GATT callbacks by hand,
 * and check the writes. They read the shadow's last write and the "write : " lines the screen's
 * listener logged.
 */
package app.ble;

import static com.telrato.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.telrato.R;
import com.telrato.key.info.OTPCreateACT;
import com.telrato.pam.info.PAMCreateACT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;
import util.TimeUtil;

/**
 * The door device is played by Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSyncTest {

    static final String ADDR = "00:11:22:33:44:55";
    /**
     * The door registration's secure key; the tests check codes by recomputing them with TimeUtil
     * from this key.
     */
    static final String KEY = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    static final String PHONE = "01012345678";
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE};

    private Application app;
    private BleGattManager manager;

    @Before
    public void setUp() {
        // Both managers are singletons. Clearing them makes each test get fresh ones instead of a
        // previous test's entries and scan state.
        BleGattManager.instance = null;
        BleScanner.instance = null;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        BaropamDatabaseHelper db = new BaropamDatabaseHelper(app);
        // BLE sync on and RX dBm 80, which the RSSI test treats as the floor: a reading of -79
        // keeps the connection and -81 signs out.
        db.updateSetInfo("kr", "N", "all", "N", "Y", "80");
        db.updatePhoneNo(PHONE);
        BaropamRecord door = new BaropamRecord();
        door.regDt = "1";
        // The tests expect this name to appear as " DOOR 7" after the code in the written PAM
        // line.
        door.serverName = "DOOR / 7";
        door.secureKey = KEY;
        door.cycleTime = "30";
        db.insertServerInfo(door);
        BaropamRecord login = new BaropamRecord();
        login.regDt = "2";
        login.systemName = "MAIL";
        login.loginId = "kim";
        login.cycleTime = "30";
        db.insertLoginInfo(login);
        // The saved name and address that the scan filter and name match rely on; "DOOR" also
        // starts every written code line.
        db.saveDevice("DOOR", ADDR, "Y");
    }

    static ScanResult result(BluetoothDevice device, String name, byte[] advertised) {
        shadowOf(device).setName(name);
        // RSSI -50 and timestamp 0; the name set on the shadow is the name the scan callbacks see
        // for the device.
        return new ScanResult(device, ScanRecord.parseFromBytes(advertised), -50, 0L);
    }

    /** Manufacturer data under id 12336 carrying the payload. */
    static byte[] manufacturerData(String payload) {
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[data.length + 4];
        // The length counts the type byte, the two id bytes and the payload, so a 4-byte payload
        // gives 7. 0xFF marks manufacturer-specific data, and the id bytes 0x30 0x30 read
        // little-endian as 0x3030, which is 12336.
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = 0x30;
        record[3] = 0x30;
        System.arraycopy(data, 0, record, 4, data.length);
        return record;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** A listener that records "found <address>", "start" and "stop". */
    static DeviceListener recorder(List<String> events) {
        return new DeviceListener() {
            public void onDeviceFound(String deviceAddr, int rssi) { events.add("found " + deviceAddr); }
            public void onServiceReady(String deviceAddr) { }
            public void onData(String msg) { }
            public void onLog(String msg) { }
            public void onWarning(String msg) { }
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
        };
    }

    private BluetoothDevice device(String addr) {
        // Reads the manager's static adapter; every caller here runs it only after open or
        // getInstance.
        return BleGattManager.bluetoothAdapter.getRemoteDevice(addr);
    }

    private Activity open(Class<? extends Activity> screen) {
        // One intent serves both screens: it carries the reg_dt that BiometricActivity sends to
        // PAMCreateACT and the login extras it sends to OTPCreateACT.
        Intent intent = new Intent(app, screen).putExtra("reg_dt", "1").putExtra("system_nm", "MAIL")
                .putExtra("login_id", "kim").putExtra("cycle_time", "30");
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Taken after setup, once creating the screen has filled the singleton that setUp cleared.
        manager = BleGattManager.instance;
        return activity;
    }

    /** The door is found by name, connects, and its services are discovered; its gatt is returned. */
    private BluetoothGatt connectDoor() {
        BluetoothDevice door = device(ADDR);
        // A result whose name matches the saved device makes the manager open a GATT on the first
        // entry.
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(door, "DOOR", new byte[0]));
        BluetoothGatt gatt = manager.entries.get(0).gatt;
        assertNotNull(gatt);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The write characteristic sits under a random service UUID, so only the characteristic's
        // UUID matters to the lookup.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUuids.characteristicUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The device is marked connected before the connection callback fires; after that callback
        // the entry is registered, as asserted below.
        shadowOf(BleGattManager.bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, door);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertTrue(manager.entries.get(0).registered);
        return gatt;
    }

    private static List<String> written(String tag) {
        List<String> writes = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith("write : ")) {
                // "write : " is 8 characters long, so this keeps the text from there up to the
                // next colon. For example, "write : DOOR123456 DOOR 7:x" yields "DOOR123456 DOOR
                // 7". A matching line with no later colon would throw.
                writes.add(item.msg.substring(8, item.msg.indexOf(':', 8)));
            }
        }
        return writes;
    }

    private static String latest(BluetoothGatt gatt) {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void pamScreenScansForTheStoredDeviceAndWritesEachCodeOnceConnected() throws Exception {
        open(PAMCreateACT.class);
        assertTrue(manager.scanning);
        // The active scan is filtered to the stored device's address.
        assertEquals(ADDR, shadowOf(BleGattManager.scanner).getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());

        BluetoothGatt gatt = connectDoor();
        String pam = "DOOR" + TimeUtil.generateCode(KEY, "30") + " DOOR 7";
        String otp = "DOOR" + TimeUtil.generateOtp("kim", PHONE, "30") + " MAIL kim";
        // One PAM line for the door registration, then one OTP line for the login, each written
        // once and in that order, so the shadow's last write is the OTP line.
        assertEquals(List.of(pam, otp), written("ProgressCallback"));
        assertEquals(otp, latest(gatt));

        // The restart posted once no entry is idle ends the scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.scanning);
        assertTrue(shadowOf(BleGattManager.scanner).getActiveScans().isEmpty());
    }

    @Test
    public void otpScreenWritesEachCodeOnceConnected() throws Exception {
        open(OTPCreateACT.class);
        BluetoothGatt gatt = connectDoor();
        String pam = "DOOR" + TimeUtil.generateCode(KEY, "30") + " DOOR 7";
        String otp = "DOOR" + TimeUtil.generateOtp("kim", PHONE, "30") + " MAIL kim";
        // The same lines as on the PAM screen, logged under the subclass's simple name.
        assertEquals(List.of(pam, otp), written("PamListener"));
        assertEquals(otp, latest(gatt));
    }

    @Test
    public void aDeviceAdvertisingThePrefixAndGroupConnectsAndAnotherDoesNot() {
        open(PAMCreateACT.class);
        // Neither the plain OTHER name nor a payload naming another group leads to a connection.
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(device("00:11:22:33:44:66"), "OTHER", new byte[0]));
        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                result(device("00:11:22:33:44:77"), "BleuIO-1", manufacturerData("BaroPAMGATE")));
        assertNull(manager.entries.get(0).gatt);

        manager.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                result(device(ADDR), "BleuIO-1", manufacturerData("BaroPAMDOOR")));
        assertEquals(ADDR, manager.entries.get(0).gatt.getDevice().getAddress());
    }

    @Test
    public void rssiUnderTheFloorSendsTheOutputCommandAndCloses() {
        open(PAMCreateACT.class);
        BluetoothGatt gatt = connectDoor();
        GattEventHandler events = (GattEventHandler) shadowOf(gatt).getGattCallback();

        // -79 is above the floor of -80 set in setUp, so nothing is sent; -81 is below it, so
        // DOOR<OUT> is sent and the GATT is closed.
        events.onReadRemoteRssi(gatt, -79, BluetoothGatt.GATT_SUCCESS);
        assertFalse(latest(gatt).endsWith("<OUT>"));
        events.onReadRemoteRssi(gatt, -81, BluetoothGatt.GATT_SUCCESS);
        assertEquals("DOOR<OUT>", latest(gatt));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void backKeySendsTheOutputCommandToEachDeviceAndClosesAllAndTheNextVisitScansAgain() {
        Activity screen = open(PAMCreateACT.class);
        BluetoothGatt gatt = connectDoor();
        screen.onBackPressed();
        // Half a second of looper time lets the posted back handling run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The back path appends the door's group to the output command, unlike the plain DOOR<OUT>
        // of the RSSI path.
        assertEquals("DOOR<OUT> 7", latest(gatt));
        assertTrue(shadowOf(gatt).isClosed());
        // The entry keeps its place with no GATT, which is why the next visit reuses it.
        assertNull(manager.entries.get(0).gatt);
        assertTrue(screen.isFinishing());

        // The next visit scans for the closed door again, by its real address, in the same entry.
        open(PAMCreateACT.class);
        assertTrue(manager.scanning);
        assertEquals(1, manager.entries.size());
        assertEquals(ADDR, shadowOf(BleGattManager.scanner).getActiveScans().get(0).scanFilters().get(0).getDeviceAddress());
    }

    @Test
    public void findDeviceNameLooksPastADisconnectedEntry() {
        open(PAMCreateACT.class);
        BluetoothDevice gone = device("00:11:22:33:44:66");
        BluetoothDevice door = device(ADDR);
        // An entry whose device is not in the connected list is put first, so the lookup must skip
        // it and match the door in the second entry.
        manager.entries.add(0, new GattEntry("GONE", gone.connectGatt(app, false, null)));
        manager.entries.get(1).gatt = door.connectGatt(app, false, null);
        shadowOf(BleGattManager.bluetoothManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, door);
        assertEquals("DOOR", manager.findDeviceName(door));
    }

    @Test
    public void noScanWithoutPermissionsOrWithTheAdapterOffAndTheListenerIsTold() {
        open(PAMCreateACT.class);
        // Stopping first and clearing the log isolates what the failed startScan reports.
        manager.stopScan();
        ShadowLog.clear();
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Without the scan permission, startScan returns false and the listener still gets onStop.
        assertFalse(manager.startScan());
        assertTrue(ShadowLog.getLogsForTag("ProgressCallback").stream().anyMatch(i -> i.msg.equals("stop")));

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BleGattManager.bluetoothAdapter).setEnabled(false);
        ShadowLog.clear();
        assertFalse(manager.startScan());
        assertTrue(ShadowLog.getLogsForTag("ProgressCallback").stream().anyMatch(i -> i.msg.contains("ble not enabled")));
        assertTrue(ShadowLog.getLogsForTag("ProgressCallback").stream().anyMatch(i -> i.msg.equals("stop")));
        // With the adapter off, the listener hears a warning and stop but never start, and no scan
        // is registered.
        assertFalse(ShadowLog.getLogsForTag("ProgressCallback").stream().anyMatch(i -> i.msg.equals("start")));
        assertTrue(shadowOf(BleGattManager.scanner).getActiveScans().isEmpty());
    }

    @Test
    public void scansBuiltWhileBluetoothIsOffStartOnceItIsOn() {
        // Scanning that is not always available, with the adapter off, leaves the screen unable to
        // scan when it is created.
        shadowOf(adapter()).setBleScanAlwaysAvailable(false);
        shadowOf(adapter()).setEnabled(false);
        Activity screen = open(PAMCreateACT.class);
        assertFalse(manager.scanning);
        shadowOf(adapter()).setEnabled(true);
        // Once Bluetooth is on, the connect button starts exactly one scan.
        tap(screen, R.id.btn_connect_bt);
        assertTrue(manager.scanning);
        assertEquals(1, shadowOf(BleGattManager.scanner).getActiveScans().size());

        List<String> events = new ArrayList<>();
        shadowOf(adapter()).setEnabled(false);
        BleScanner scanner = BleScanner.getInstance(app);
        scanner.logger = recorder(events);
        scanner.startScan("DOOR");
        // The standalone scanner with the adapter off reports only stop.
        assertEquals(List.of("stop"), events);
        shadowOf(adapter()).setEnabled(true);
        scanner.startScan("DOOR");
        assertTrue(scanner.scanning);
    }

    @Test
    public void aBleScanStartedAfterOneStoppedByHandRunsItsOwnTimeout() {
        BleScanner scanner = BleScanner.getInstance(app);
        scanner.logger = recorder(new ArrayList<>());
        scanner.startScan("DOOR");
        // Five seconds into the first scan it is stopped by hand and started again. Six seconds
        // into the second scan it still runs, and by ten it has ended. So the second scan's own
        // timeout applies, somewhere after 6 and by 10 seconds, rather than the first one's.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        scanner.stopScan();
        scanner.startScan("DOOR");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(scanner.scanning);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(scanner.scanning);
    }

    @Test
    public void theOutputCommandSignsTheEntryOut() {
        open(PAMCreateACT.class);
        BluetoothGatt gatt = connectDoor();
        // Writing the output command clears registered. A later service discovery sets it again,
        // and writeCommand then leaves DOOR<OUT> as the last write and clears registered once
        // more.
        manager.writeToDevice("DOOR", "<OUT>");
        assertEquals("DOOR<OUT>", latest(gatt));
        assertFalse(manager.entries.get(0).registered);

        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        assertTrue(manager.entries.get(0).registered);
        manager.writeCommand(gatt);
        assertEquals("DOOR<OUT>", latest(gatt));
        assertFalse(manager.entries.get(0).registered);
    }

    @Test
    public void withoutAPhoneNumberEachLoginIsStillWritten() throws Exception {
        BaropamDatabaseHelper db = new BaropamDatabaseHelper(app);
        // An empty phone number: each OTP line is then keyed by its login id alone and follows the
        // door's PAM line.
        db.updatePhoneNo("");
        BaropamRecord vpn = new BaropamRecord();
        vpn.regDt = "3";
        vpn.systemName = "VPN";
        vpn.loginId = "lee";
        vpn.cycleTime = "30";
        // A second login, so the test sees that every login gets its own line, not only the first.
        db.insertLoginInfo(vpn);

        // The SIM doesn't tell its number.
        open(PAMCreateACT.class);
        connectDoor();
        assertEquals(codesWithoutAPhone(), written("ProgressCallback"));

        // The app may not read it.
        shadowOf(Looper.getMainLooper()).idle();
        // This time the phone number can't be read from the platform either, and the OTP screen
        // must still write all three lines.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        open(OTPCreateACT.class);
        // The ready event is fired straight at the new manager's listener instead of reconnecting.
        manager.logger.onServiceReady("DOOR");
        assertEquals(codesWithoutAPhone(), written("PamListener"));
    }

    private static List<String> codesWithoutAPhone() throws Exception {
        // generateOtp concatenates the id and the phone number, so with an empty number the key is
        // the login id alone.
        return List.of("DOOR" + TimeUtil.generateCode(KEY, "30") + " DOOR 7",
                "DOOR" + TimeUtil.generateOtp("kim", "", "30") + " MAIL kim", "DOOR" + TimeUtil.generateOtp("lee", "", "30") + " VPN lee");
    }

    @Test
    public void bleScannerReportsTheDeviceAdvertisingItsNameOnly() {
        List<String> found = new ArrayList<>();
        BleScanner scanner = BleScanner.getInstance(app);
        // Only the device advertising the scanned name is reported, even though it advertises no
        // data.
        scanner.serviceName = "BaroPAM";
        scanner.logger = recorder(found);
        scanner.startScan("DOOR");
        assertTrue(scanner.scanning);
        BluetoothDevice other = BleScanner.bluetoothAdapter.getRemoteDevice("00:11:22:33:44:66");
        BluetoothDevice door = BleScanner.bluetoothAdapter.getRemoteDevice(ADDR);
        scanner.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(other, "OTHER", new byte[0]));
        scanner.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result(door, "DOOR", new byte[0]));
        assertEquals(List.of("found " + ADDR), found);
    }
}
