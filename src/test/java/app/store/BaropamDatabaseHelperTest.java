/*
 * Exercises the storage helper one table at a time: the settings row, server rows, login rows, the
 * combined registration list, the stored PIN and saved devices. A new helper is built on the
 * Robolectric application before each test, and the tests rely on the database starting empty,
 * since they assert exact counts such as one settings row or two server rows. Writes go through
 * the helper's insert and update methods and are checked through its getters, searches and counts.
 * One check opens the database file directly to see how the PIN column is really stored.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BaropamDatabaseHelperTest {

    private Application app;
    private BaropamDatabaseHelper db;

    @Before
    public void freshInstall() {
        app = RuntimeEnvironment.getApplication();
        db = new BaropamDatabaseHelper(app);
    }

    /**
     * Builds a server-kind row from its four key fields; every other field keeps whatever a new
     * BaropamRecord holds.
     */
    static BaropamRecord server(String regDt, String name, String key, String cycle) {
        BaropamRecord r = new BaropamRecord();
        r.regDt = regDt;
        r.serverName = name;
        r.secureKey = key;
        r.cycleTime = cycle;
        return r;
    }

    /**
     * Builds a login-kind row, where the system name takes the place of the server name and the
     * login id that of the secure key.
     */
    static BaropamRecord login(String regDt, String system, String loginId, String cycle) {
        BaropamRecord r = new BaropamRecord();
        r.regDt = regDt;
        r.systemName = system;
        r.loginId = loginId;
        r.cycleTime = cycle;
        return r;
    }

    @Test
    public void settingsRowStartsWithDefaultsAndTakesUpdates() {
        // The settings row already exists before any write, holding defaults, so the count below
        // is 1 and not 0.
        BaropamRecord set = db.getSetInfo();
        assertEquals(Arrays.asList("kr", "N", "all", "N", "", "0", "N", "90"), Arrays.asList(set.appCode,
                set.loginScreenYn, set.menuChoice, set.introScreenYn, set.phoneNo, set.otaKey, set.bleYn, set.rxDbm));
        assertEquals(1, db.countSetInfo());

        // The six arguments land in order on appCode, loginScreenYn, menuChoice, introScreenYn,
        // bleYn and rxDbm, as the list below shows; the phone number and OTA key have their own
        // setters.
        db.updateSetInfo("en", "Y", "pam", "Y", "Y", "70");
        db.updatePhoneNo("01012345678");
        db.updateOtaKey("123456");
        set = db.getSetInfo();
        assertEquals(Arrays.asList("en", "Y", "pam", "Y", "01012345678", "123456", "Y", "70"), Arrays.asList(set.appCode,
                set.loginScreenYn, set.menuChoice, set.introScreenYn, set.phoneNo, set.otaKey, set.bleYn, set.rxDbm));
    }

    @Test
    public void serverRowsAreInsertedUpdatedSearchedCountedAndDeleted() {
        db.insertServerInfo(server("1", "DOOR / 7", "k1", "30"));
        db.insertServerInfo(server("2", "GATE", "k2", "60"));
        // Updates are keyed by regDt: row "2" keeps its regDt and takes the new name, key and
        // cycle.
        db.updateServerInfo(server("2", "GARAGE", "k3", "45"));

        BaropamRecord r = db.getServerInfo("2");
        assertEquals(Arrays.asList("GARAGE", "k3", "45"), Arrays.asList(r.serverName, r.secureKey, r.cycleTime));
        // An empty regDt still yields a row, here the one with regDt "2".
        assertEquals("GARAGE", db.getServerInfo("").serverName);
        // "DOO" matches "DOOR / 7" but not "GARAGE", and an empty term matches every row.
        ArrayList<BaropamRecord> found = db.searchServerInfo("DOO");
        assertEquals(1, found.size());
        assertEquals("1", found.get(0).regDt);
        assertEquals(2, db.searchServerInfo("").size());
        // The count takes a raw SQL clause, WHERE included; an empty string counts all rows.
        assertEquals(1, db.countServerInfo("WHERE CYCLE_TIME = '45'"));
        assertEquals(2, db.countServerInfo(""));

        db.insertLoginInfo(login("3", "MAIL", "kim", "30"));
        // The list mixes both kinds: the login row's system name follows the server names, and
        // "DOOR / 7" comes back as "DOOR".
        assertEquals(Arrays.asList("DOOR", "GARAGE", "MAIL"), db.getServerNames());

        db.deleteServerInfo("1");
        assertEquals(1, db.countServerInfo(""));
    }

    @Test
    public void loginRowsAreInsertedUpdatedSearchedAndCounted() {
        db.insertLoginInfo(login("1", "MAIL", "kim", "30"));
        db.insertLoginInfo(login("2", "VPN", "lee", "60"));
        db.updateLoginInfo(login("2", "VPN", "park", "90"));

        // The search matches the login id ("park") as well as the system name ("MAI").
        ArrayList<BaropamRecord> found = db.searchLoginInfo("park");
        assertEquals(1, found.size());
        assertEquals(Arrays.asList("2", "VPN", "90"), Arrays.asList(found.get(0).regDt, found.get(0).systemName, found.get(0).cycleTime));
        assertEquals(1, db.searchLoginInfo("MAI").size());
        assertEquals(1, db.countLoginInfo("WHERE LOGIN_ID = 'kim'"));
        assertEquals(2, db.countLoginInfo(""));
    }

    @Test
    public void allRegistrationsHoldBothKinds() {
        db.insertServerInfo(server("1", "DOOR", "key", "30"));
        db.insertLoginInfo(login("2", "MAIL", "kim", "60"));

        // Server rows come first here: for them loginId reads "PAM", while for login rows
        // serverName carries the system name and secureKey reads "OTP".
        ArrayList<BaropamRecord> all = db.getAllRegistrations();
        assertEquals(2, all.size());
        assertEquals(Arrays.asList("DOOR", "key", "PAM", "30"), Arrays.asList(all.get(0).serverName, all.get(0).secureKey, all.get(0).loginId, all.get(0).cycleTime));
        assertEquals(Arrays.asList("MAIL", "OTP", "kim", "60"), Arrays.asList(all.get(1).serverName, all.get(1).secureKey, all.get(1).loginId, all.get(1).cycleTime));
    }

    @Test
    public void pinIsReadBackAsStoredAndNotKeptAsPlainText() {
        db.insertPin("20260101000000000", "123456");
        assertEquals(1, db.countPin());
        assertEquals("123456", db.getPinInfo().pinNo);
        // The raw column differs from the PIN, yet getPinInfo gives the digits back.
        assertNotEquals("123456", storedPin());

        db.updatePin("654321");
        assertEquals("654321", db.getPinInfo().pinNo);
        assertNotEquals("654321", storedPin());
    }

    private String storedPin() {
        // Opens the helper's file separately and read-only to see the column as stored; the
        // finally closes it even when the read fails.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(app.getDatabasePath("baropam.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = raw.rawQuery("SELECT PIN_NO FROM BAROPAM_PININFO", null)) {
            // Reads only the first row, since insertPin and updatePin leave a single PIN row
            // (countPin is 1).
            c.moveToFirst();
            return c.getString(0);
        } finally {
            raw.close();
        }
    }

    @Test
    public void devicesAreSavedListedAndDeletedRightAfterInstall() {
        db.saveDevice("DOOR", "00:11:22:33:44:55", "Y");
        db.saveDevice("DOOR", "00:11:22:33:44:66", "Y");
        db.saveDevice("GATE", "00:11:22:33:44:77", "Y");

        // Only DOOR's two addresses come back, in the order they were saved.
        assertEquals(Arrays.asList("00:11:22:33:44:55", "00:11:22:33:44:66"), db.getDeviceAddresses("DOOR"));
        assertEquals(3, db.getDevices("").size());
        assertTrue(db.getDeviceServerNames().containsAll(Arrays.asList("DOOR", "GATE")));

        db.deleteDeviceInfo("DOOR");
        assertEquals(0, db.getDeviceAddresses("DOOR").size());
        // An empty server name lists every address: after DOOR is removed, GATE's one address is
        // left.
        assertEquals(1, db.getDeviceAddresses("").size());

        // A query that fails before its cursor is made gives an empty list.
        db.getWritableDatabase().execSQL("DROP TABLE BAROPAM_DEVICEINFO");
        assertEquals(0, db.getDeviceServerNames().size());
    }
}
