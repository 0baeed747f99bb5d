/*
 * Robolectric tests for the server registration screens: the entry form, the update form with its
 * delete dialog, and the code screen with its countdown, plus the code generator itself. Helpers
 * insert rows directly, build intents from name/value pairs, and fill and submit the entry form.
 * Results are checked through toasts, row counts taken with WHERE fragments, and the main looper,
 * which is advanced by hand so timers and dialog callbacks run.
 */
package com.telrato.pam.info;

import static com.telrato.Screens.assertCode;
import static com.telrato.Screens.tap;
import static com.telrato.Screens.text;
import static com.telrato.Screens.toast;
import static com.telrato.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.telrato.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;
import util.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class PamScreensTest {

    /**
     * Thirty-two characters drawn only from A–Z and 2–7; the entry test drops the first character
     * to get a 31-character key that must be refused.
     */
    static final String KEY = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private BaropamDatabaseHelper db;

    @Before
    public void setUp() {
        db = new BaropamDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    private void store(String regDt, String name, String cycle) {
        BaropamRecord r = new BaropamRecord();
        r.regDt = regDt;
        r.serverName = name;
        r.secureKey = KEY;
        r.cycleTime = cycle;
        db.insertServerInfo(r);
    }

    /**
     * Reads pairs as name then value, e.g. ("reg_dt", "1") gives one extra; an odd count would
     * throw on pairs[i + 1].
     */
    private static Intent extras(Class<?> screen, String... pairs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < pairs.length; i += 2) {
            intent.putExtra(pairs[i], pairs[i + 1]);
        }
        return intent;
    }

    /**
     * Types all three fields before tapping register, so each call replaces every value left by
     * the previous one.
     */
    private static void fill(PAMEntryACT form, String name, String key, String cycle) {
        type(form, R.id.server_name_et, name);
        type(form, R.id.secure_key_et, key);
        type(form, R.id.cycle_time_et, cycle);
        tap(form, R.id.btn_registration_bt);
    }

    @Test
    public void entryFormRefusesEachBadFieldAndDuplicatesAndSavesAGoodOne() {
        PAMEntryACT form = Robolectric.buildActivity(PAMEntryACT.class).setup().get();
        // Each of the next three submissions breaks exactly one field, in form order, to tie each
        // toast to its own check.
        fill(form, "", KEY, "30");
        assertEquals(form.getString(R.string.message_input_server_name), toast());
        fill(form, "DOOR", KEY.substring(1), "30");
        assertEquals(form.getString(R.string.message_input_secure_key), toast());
        fill(form, "DOOR", KEY, "2");
        assertEquals(form.getString(R.string.message_input_cycle_time), toast());
        // None of the refused entries saved a row, and the form stayed open.
        assertEquals(0, db.countServerInfo(""));
        assertFalse(form.isFinishing());

        fill(form, "DOOR", KEY, "30");
        assertEquals(1, db.countServerInfo("WHERE SERVER_NAME = 'DOOR' AND CYCLE_TIME = '30'"));
        assertTrue(form.isFinishing());

        // A new form with the same name must be refused as a duplicate, leaving the count at one.
        PAMEntryACT again = Robolectric.buildActivity(PAMEntryACT.class).setup().get();
        fill(again, "DOOR", KEY, "30");
        assertEquals(again.getString(R.string.message_server_name_overlap), toast());
        assertEquals(1, db.countServerInfo(""));
        assertFalse(again.isFinishing());
    }

    @Test
    public void updateFormSavesUnderTheSameRegDt() {
        store("1", "DOOR", "30");
        PAMUpdateACT form = Robolectric.buildActivity(PAMUpdateACT.class, extras(PAMUpdateACT.class,
                "reg_dt", "1", "server_name", "DOOR", "secure_key", KEY, "cycle_time", "30")).setup().get();
        type(form, R.id.server_name_et, "GATE");
        type(form, R.id.cycle_time_et, "60");
        tap(form, R.id.btn_update_bt);

        // Saving under the same reg_dt replaces the row instead of adding one, which the count of
        // one confirms.
        BaropamRecord saved = db.getServerInfo("1");
        assertEquals("GATE", saved.serverName);
        assertEquals("60", saved.cycleTime);
        assertEquals(1, db.countServerInfo(""));
        assertTrue(form.isFinishing());
    }

    @Test
    public void deleteYesRemovesTheRegistration() {
        store("1", "DOOR", "30");
        store("2", "GATE", "30");
        // Only reg_dt is passed; deletion needs nothing more from the intent.
        PAMUpdateACT form = Robolectric.buildActivity(PAMUpdateACT.class, extras(PAMUpdateACT.class, "reg_dt", "1")).setup().get();
        tap(form, R.id.btn_delete_bt);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's click work is posted, so the looper must run before the row count can
        // change.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, db.countServerInfo("WHERE REG_DT = '1'"));
        assertEquals(1, db.countServerInfo(""));
        assertTrue(form.isFinishing());
    }

    @Test
    public void codeScreenShowsTheRegistrationsCodeAndTheNextOneAfterItsCycle() throws Exception {
        // A 3-second cycle lets the code change within a single test run.
        store("1", "DOOR", "3");
        store("2", "GATE", "30");
        PAMCreateACT screen = Robolectric.buildActivity(PAMCreateACT.class, extras(PAMCreateACT.class, "reg_dt", "1")).setup().get();
        assertEquals("[ DOOR ]", text(screen, R.id.server_name));
        assertCode(screen, R.id.code_vw, KEY, "3");
        String first = text(screen, R.id.code_vw);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // 250 ms of looper time is enough for the countdown bar to leave zero.
        assertTrue(((BootstrapProgressBar) screen.findViewById(R.id.callback)).getProgress() > 0);

        // The countdown counts whole seconds, so its cycle may end up to a second after the code's.
        Thread.sleep(4100 - System.currentTimeMillis() % 3000);
        // The sleep above ends 1.1 s past the next 3-second boundary; for example, at now % 3000 =
        // 500 it waits 3600 ms, which lands 1100 ms into the following window, late enough for the
        // countdown to have fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertCode(screen, R.id.code_vw, KEY, "3");
        // The new window must show a different code from the first one.
        assertNotEquals(first, text(screen, R.id.code_vw));
    }

    @Test
    public void codeScreenClosesWithoutAKey() {
        // Built with no extras, so there is no reg_dt to look up and the screen closes during
        // setup.
        assertTrue(Robolectric.buildActivity(PAMCreateACT.class).setup().get().isFinishing());
    }

    @Test
    public void generateCodeGivesTheRfc6238Results() throws Exception {
        // Times are in milliseconds: 59000 is 59 s, which with a 30-second cycle is step 1, and
        // 1111111109000 is step 37037036 (1111111109 / 30, rounded down).
        assertEquals("287082", TimeUtil.generateCode("12345678901234567890", "30", 59000L));
        assertEquals("081804", TimeUtil.generateCode("12345678901234567890", "30", 1111111109000L));
    }
}
