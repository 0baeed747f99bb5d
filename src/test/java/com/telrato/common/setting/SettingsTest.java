/*
 * Drives the settings, identify, verify, intro and PIN-change screens under Robolectric and checks
 * what they leave behind, both in the database helper and in the next activity each one starts.
 * Taps and typing go through the shared Screens helpers. Settings entries are clicked by calling
 * onPreferenceClick directly. The helper seeds state before a screen is built and reads results
 * afterwards. Since activities read the stored settings when created, a new one is built after
 * each change to the data.
 */
package com.telrato.common.setting;

import static com.telrato.Screens.tap;
import static com.telrato.Screens.text;
import static com.telrato.Screens.toast;
import static com.telrato.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.telrato.R;
import com.telrato.common.intro.BiometricActivity;
import com.telrato.common.pin.PinUpdateACT;
import com.telrato.key.info.OTPCreateACT;
import com.telrato.pam.info.PAMCreateACT;
import com.telrato.pam.info.PAMEntryACT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Eleven digits, enough for the identify screen to accept, as one test below shows.
     */
    static final String PHONE = "01012345678";
    /**
     * Preference keys that must all exist on the settings screen, whether or not they are offered.
     */
    static final String[] KEYS = {"app_update", "app_star", "intro_pam", "guide_pam", "phone", "set_update", "identify", "pin_update", "env_reset"};

    private Application app;
    private BaropamDatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = new BaropamDatabaseHelper(app);
        // The tests start with an empty SIM number; one test switches it to null.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
    }

    /**
     * Pops the next queued started activity, so a second call sees the one after it, or null when
     * nothing was started.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * An entry counts as offered only if it has a click listener; the entry itself is there either
     * way.
     */
    private static boolean offered(SettingACT settings, String key) {
        return settings.findPreference(key).getOnPreferenceClickListener() != null;
    }

    /**
     * Builds a new screen on each call, so it picks up whatever the database holds at that moment.
     */
    private static SettingACT settings() {
        return Robolectric.buildActivity(SettingACT.class).setup().get();
    }

    @Test
    public void settingsOpenWithTheirEntriesAndOfferThePinChangeOnlyWithAPinAndTheLoginScreen() {
        SettingACT settings = settings();
        for (String key : KEYS) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertTrue(offered(settings, "set_update"));
        assertTrue(offered(settings, "identify"));
        assertFalse(offered(settings, "pin_update"));

        // A PIN alone is not enough: the entry is offered only once loginScreenYn, the second
        // argument, is also "Y".
        db.insertPin("1", "123456");
        assertFalse(offered(settings(), "pin_update"));
        db.updateSetInfo("kr", "Y", "all", "N", "N", "90");
        assertTrue(offered(settings(), "pin_update"));
    }

    @Test
    public void setUpdateAndIdentifyOpenTheirScreens() {
        SettingACT settings = settings();
        settings.onPreferenceClick(settings.findPreference("set_update"));
        assertEquals(SetUpdateACT.class.getName(), next(settings));
        settings.onPreferenceClick(settings.findPreference("identify"));
        assertEquals(IdentifyACT.class.getName(), next(settings));

        // A SIM that doesn't tell its number
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(null);
        settings.onPreferenceClick(settings.findPreference("identify"));
        assertEquals(IdentifyACT.class.getName(), next(settings));
    }

    @Test
    public void resetYesRestoresTheDefaults() {
        db.updateSetInfo("en", "Y", "pam", "Y", "Y", "70");
        SettingACT settings = settings();
        Preference reset = settings.findPreference("env_reset");
        // Reset asks first; the positive button confirms, and idling the main looper runs the work
        // it posts before the database is read.
        settings.onPreferenceClick(reset);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        BaropamRecord set = db.getSetInfo();
        // Values come back as the defaults: "en", "Y", "pam", "Y", "Y", "70" become "kr", "N",
        // "all", "N", "N", "90", and the screen closes.
        assertEquals(Arrays.asList("kr", "N", "all", "N", "N", "90"),
                Arrays.asList(set.appCode, set.loginScreenYn, set.menuChoice, set.introScreenYn, set.bleYn, set.rxDbm));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void setUpdateRefusesANonNumericRxDbmAndSaves() {
        SetUpdateACT form = Robolectric.buildActivity(SetUpdateACT.class).setup().get();
        // The form opens filled from the stored settings, so fields left alone are saved as they
        // were.
        assertEquals("kr", text(form, R.id.app_code_et));
        assertEquals("90", text(form, R.id.rx_dbm_et));
        // "-7O" ends in the letter O, not zero, so it is refused with a message and rxDbm stays
        // "90".
        type(form, R.id.rx_dbm_et, "-7O");
        tap(form, R.id.btn_update_bt);
        assertEquals(form.getString(R.string.message_input_rx_dbm), toast());
        assertEquals("90", db.getSetInfo().rxDbm);

        type(form, R.id.app_code_et, "en");
        ((CheckBox) form.findViewById(R.id.ble_cb)).setChecked(true);
        type(form, R.id.rx_dbm_et, "70");
        tap(form, R.id.btn_update_bt);
        BaropamRecord set = db.getSetInfo();
        // Only app code, BLE and rxDbm change; loginScreenYn, menuChoice and introScreenYn keep
        // the values the form was filled with.
        assertEquals(Arrays.asList("en", "N", "all", "N", "Y", "70"),
                Arrays.asList(set.appCode, set.loginScreenYn, set.menuChoice, set.introScreenYn, set.bleYn, set.rxDbm));
        assertTrue(form.isFinishing());
    }

    @Test
    public void identifyRefusesAShortNumberAndHandsPhoneAndKeyToVerify() {
        IdentifyACT form = Robolectric.buildActivity(IdentifyACT.class).setup().get();
        // Seven digits are refused, and nothing is started.
        type(form, R.id.phone_no_et, "1234567");
        tap(form, R.id.btn_confirm_bt);
        assertEquals(form.getString(R.string.message_input_phone_no), toast());
        assertNull(next(form));

        type(form, R.id.phone_no_et, PHONE);
        tap(form, R.id.btn_confirm_bt);
        Intent verify = shadowOf(form).getNextStartedActivity();
        assertEquals(VerifyACT.class.getName(), verify.getComponent().getClassName());
        assertEquals(PHONE, verify.getStringExtra("phone_no"));
        // The key is six digits, and the same value is stored as otaKey, so verify can check
        // against what it was sent.
        assertTrue(verify.getStringExtra("ota_key").matches("\\d{6}"));
        assertEquals(db.getSetInfo().otaKey, verify.getStringExtra("ota_key"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void verifyRefusesShortAndWrongKeysThenTakesTheRightOne() {
        Intent intent = new Intent(app, VerifyACT.class).putExtra("phone_no", PHONE).putExtra("ota_key", "123456");
        VerifyACT verify = Robolectric.buildActivity(VerifyACT.class, intent).setup().get();
        // After a quarter second of main-looper time the countdown shows a whole second between 1
        // and 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        int left = Integer.parseInt(text(verify, R.id.timer));
        assertTrue(left > 0 && left <= 60);

        // Five digits get the too-short message, and a wrong six-digit key gets the wrong-key
        // message; neither saves the phone number.
        type(verify, R.id.otpField, "12345");
        tap(verify, R.id.inputBtn);
        assertEquals(verify.getString(R.string.otp_lack_code), toast());
        type(verify, R.id.otpField, "654321");
        tap(verify, R.id.inputBtn);
        assertEquals(verify.getString(R.string.verify_wror), toast());
        assertEquals("", db.getSetInfo().phoneNo);

        // The failed attempt restarted verify, and that intent carries the phone and key, so the
        // retry accepts "123456", saves the number and moves on to the intro.
        Intent again = shadowOf(verify).getNextStartedActivity();
        VerifyACT retry = Robolectric.buildActivity(VerifyACT.class, again).setup().get();
        type(retry, R.id.otpField, "123456");
        tap(retry, R.id.inputBtn);
        assertEquals(PHONE, db.getSetInfo().phoneNo);
        assertEquals(BiometricActivity.class.getName(), next(retry));
    }

    @Test
    public void introOpensIdentifyWithoutAPhoneNumber() {
        // With no phone number stored, the intro sends the user to identify and finishes.
        BiometricActivity intro = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        assertEquals(IdentifyACT.class.getName(), next(intro));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void introStoresAFirstPinThenGoesOnOnlyWithTheRightOne() {
        db.updatePhoneNo(PHONE);
        // With a phone and the login screen on, the intro waits for a PIN instead of moving on.
        db.updateSetInfo("kr", "Y", "all", "N", "N", "90");
        BiometricActivity intro = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        assertNull(next(intro));
        type(intro, R.id.pin_no_et, "12345");
        tap(intro, R.id.btn_confirm_bt);
        assertEquals(intro.getString(R.string.message_input_pin), toast());
        // No PIN is stored yet, so the first valid one is saved, and with no registrations the
        // user goes to the entry screen.
        type(intro, R.id.pin_no_et, "123456");
        tap(intro, R.id.btn_confirm_bt);
        assertEquals("123456", db.getPinInfo().pinNo);
        assertEquals(PAMEntryACT.class.getName(), next(intro));

        // Once a server row exists, a correct PIN leads to its screen; a wrong one is refused and
        // the intro stays.
        BaropamRecord door = new BaropamRecord();
        door.regDt = "1";
        door.serverName = "DOOR";
        db.insertServerInfo(door);
        intro = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        type(intro, R.id.pin_no_et, "654321");
        tap(intro, R.id.btn_confirm_bt);
        assertEquals(intro.getString(R.string.message_wrong_pin), toast());
        assertNull(next(intro));
        type(intro, R.id.pin_no_et, "123456");
        tap(intro, R.id.btn_confirm_bt);
        assertEquals(PAMCreateACT.class.getName(), next(intro));
    }

    @Test
    public void introWithTheLoginScreenOffGoesOnAtOnceToTheNewestRegistrationOfEitherKind() {
        // The login screen is off by default, so the intro moves on at once without a PIN and
        // finishes.
        db.updatePhoneNo(PHONE);
        BiometricActivity intro = Robolectric.buildActivity(BiometricActivity.class).setup().get();
        assertEquals(PAMEntryACT.class.getName(), next(intro));
        assertTrue(intro.isFinishing());

        // One record is reused for every insert; only the fields each insert needs are changed
        // between calls.
        BaropamRecord row = new BaropamRecord();
        row.regDt = "20261217090000000";
        row.serverName = "FRONT";
        db.insertServerInfo(row);
        row.regDt = "20261217100000000";
        row.systemName = "MAIL";
        row.loginId = "kim";
        row.cycleTime = "30";
        // The login row's regDt is later than the server row's, so the intro opens the OTP screen
        // with that row's fields as extras.
        db.insertLoginInfo(row);
        Intent intent = shadowOf(Robolectric.buildActivity(BiometricActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(OTPCreateACT.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(row.regDt, "MAIL", "kim", "30"), Arrays.asList(intent.getStringExtra("reg_dt"),
                intent.getStringExtra("system_nm"), intent.getStringExtra("login_id"), intent.getStringExtra("cycle_time")));

        row.regDt = "20261217110000000";
        row.serverName = "BACK";
        // A server row with a still later regDt takes over, and the PAM screen gets its regDt.
        db.insertServerInfo(row);
        intent = shadowOf(Robolectric.buildActivity(BiometricActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(PAMCreateACT.class.getName(), intent.getComponent().getClassName());
        assertEquals(row.regDt, intent.getStringExtra("reg_dt"));
    }

    @Test
    public void pinUpdateChangesThePin() {
        db.insertPin("1", "123456");
        PinUpdateACT form = Robolectric.buildActivity(PinUpdateACT.class).setup().get();
        // "12ab56" has letters, so it is refused and the stored PIN stays "123456"; the six digits
        // that follow replace it, and the form closes.
        type(form, R.id.pin_no_et, "12ab56");
        tap(form, R.id.btn_update_bt);
        assertEquals(form.getString(R.string.message_input_pin), toast());
        assertEquals("123456", db.getPinInfo().pinNo);
        type(form, R.id.pin_no_et, "654321");
        tap(form, R.id.btn_update_bt);
        assertEquals("654321", db.getPinInfo().pinNo);
        assertTrue(form.isFinishing());
    }
}
