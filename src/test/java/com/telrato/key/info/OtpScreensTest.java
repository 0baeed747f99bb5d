/*
 * Robolectric tests for the login code screen and its edit form. Each test first sets up database
 * or telephony state and then builds the screen from an intent carrying the login's extras. It
 * then checks what the screen shows, which activity it starts next, which toast appears, the
 * stored record, or whether the screen closes itself. The helper and the application are recreated
 * in setUp before each test.
 */
package com.telrato.key.info;

import static com.telrato.Screens.assertCode;
import static com.telrato.Screens.tap;
import static com.telrato.Screens.text;
import static com.telrato.Screens.toast;
import static com.telrato.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.telrato.R;
import com.telrato.common.setting.IdentifyACT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

@RunWith(RobolectricTestRunner.class)
public class OtpScreensTest {

    /**
     * Stored with updatePhoneNo by most tests, so the code screen has a number to use, and
     * appended to the login id to form the key checked in the code test.
     */
    static final String PHONE = "01012345678";

    private Application app;
    private BaropamDatabaseHelper db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bound to the same application the screens run in, so rows written here are the rows the
        // screens read and update.
        db = new BaropamDatabaseHelper(app);
    }

    /**
     * Builds the four extras that every screen here expects, fixing reg_dt "1", system_nm "MAIL"
     * and cycle_time "30"; the modify test expects them passed on unchanged as "1 MAIL kim 30".
     */
    private Intent login(Class<?> screen, String loginId) {
        return new Intent(app, screen).putExtra("reg_dt", "1").putExtra("system_nm", "MAIL")
                .putExtra("login_id", loginId).putExtra("cycle_time", "30");
    }

    @Test
    public void codeScreenShowsTheLoginAndItsCode() throws Exception {
        db.updatePhoneNo(PHONE);
        OTPCreateACT screen = Robolectric.buildActivity(OTPCreateACT.class, login(OTPCreateACT.class, "kim")).setup().get();
        assertEquals("[ MAIL / kim ]", text(screen, R.id.otpText));
        // The key passed is login id then phone number, "kim01012345678", with the same 30-second
        // cycle as the intent.
        assertCode(screen, R.id.timerText, "kim" + PHONE, "30");
    }

    @Test
    public void codeScreenClosesWithoutALoginId() {
        db.updatePhoneNo(PHONE);
        // Overwrites the login_id extra with null; the cast selects the String overload of
        // putExtra.
        Intent intent = login(OTPCreateACT.class, "kim").putExtra("login_id", (String) null);
        assertTrue(Robolectric.buildActivity(OTPCreateACT.class, intent).setup().get().isFinishing());
    }

    @Test
    public void codeScreenAsksForVerificationWithoutAPhoneNumber() {
        // No phone number is stored, and the device line number is emptied, so the screen has no
        // number and must hand off to identity verification.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("");
        OTPCreateACT screen = Robolectric.buildActivity(OTPCreateACT.class, login(OTPCreateACT.class, "kim")).setup().get();
        assertEquals(IdentifyACT.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void modifyOpensTheEditFormWithTheFourExtras() {
        db.updatePhoneNo(PHONE);
        OTPCreateACT screen = Robolectric.buildActivity(OTPCreateACT.class, login(OTPCreateACT.class, "kim")).setup().get();
        tap(screen, R.id.modifyBtn);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OTPUpdateACT.class.getName(), next.getComponent().getClassName());
        // Joining the four extras into one string checks all of them in a single comparison.
        assertEquals("1 MAIL kim 30", next.getStringExtra("reg_dt") + " " + next.getStringExtra("system_nm") + " "
                + next.getStringExtra("login_id") + " " + next.getStringExtra("cycle_time"));
    }

    @Test
    public void editFormRefusesBadFieldsAndSavesAGoodEdit() {
        BaropamRecord stored = new BaropamRecord();
        stored.regDt = "1";
        stored.systemName = "MAIL";
        stored.loginId = "kim";
        stored.cycleTime = "30";
        // The stored row matches the intent's reg_dt and login id, so the form opens already
        // showing "kim".
        db.insertLoginInfo(stored);
        OTPUpdateACT form = Robolectric.buildActivity(OTPUpdateACT.class, login(OTPUpdateACT.class, "kim")).setup().get();
        assertEquals("kim", text(form, R.id.login_id_et));

        type(form, R.id.login_id_et, "");
        tap(form, R.id.btn_update_bt);
        // An empty login id is refused with the server-name message.
        assertEquals(form.getString(R.string.message_input_server_name), toast());
        type(form, R.id.login_id_et, "lee");
        type(form, R.id.cycle_time_et, "2");
        tap(form, R.id.btn_update_bt);
        // A cycle of "2" is refused even though the login id is valid.
        assertEquals(form.getString(R.string.message_input_cycle_time), toast());
        // The stored row still holds "kim", so a refused edit writes nothing.
        assertEquals("kim", ((BaropamRecord) db.searchLoginInfo("").get(0)).loginId);

        type(form, R.id.cycle_time_et, "60");
        tap(form, R.id.btn_update_bt);
        BaropamRecord saved = (BaropamRecord) db.searchLoginInfo("").get(0);
        // The row keeps reg_dt "1" and system "MAIL" but takes the new login id and cycle.
        assertEquals("1 MAIL lee 60", saved.regDt + " " + saved.systemName + " " + saved.loginId + " " + saved.cycleTime);
        assertTrue(form.isFinishing());
    }
}
