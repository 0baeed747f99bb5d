package com.telrato.common.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

import base.BaseActivity;

import com.telrato.R;
import com.telrato.common.setting.IdentifyACT;
import com.telrato.key.info.OTPCreateACT;
import com.telrato.pam.info.PAMCreateACT;
import com.telrato.pam.info.PAMEntryACT;

import util.ScreenUtil;

/**
 * The app's start. Without a verified phone number it opens IdentifyACT. With the login screen on
 * it asks for the PIN (the first one typed is stored); then it opens the code screen of the
 * newest registration of either kind (the greatest REG_DT): OTPCreateACT for an OTP login,
 * PAMCreateACT for a PAM one, or the PAM entry form while there is none.
 */
public class BiometricActivity extends BaseActivity implements View.OnClickListener {

    public EditText pinEdit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.intro_main);
            pinEdit = findViewById(R.id.pin_no_et);
            findViewById(R.id.btn_confirm_bt).setOnClickListener(this);

            database = new BaropamDatabaseHelper(this);
            record = database.getSetInfo();
            if (record.phoneNo.length() < 8) {
                startActivity(new Intent(this, IdentifyACT.class));
                finish();
            } else if (!"Y".equals(record.loginScreenYn)) {
                openCodes();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        String pin = pinEdit.getText().toString().trim();
        if (database.countPin() == 0) {
            if (!pin.matches("\\d{6}")) {
                pinEdit.requestFocus();
                ScreenUtil.showToast(this, getString(R.string.message_input_pin));
                return;
            }
            database.insertPin(ScreenUtil.timestamp(), pin);
        } else if (!pin.equals(database.getPinInfo().pinNo)) {
            pinEdit.requestFocus();
            ScreenUtil.showToast(this, getString(R.string.message_wrong_pin));
            return;
        }
        openCodes();
    }

    public final void openCodes() {
        BaropamRecord newest = null;
        ArrayList<BaropamRecord> registrations = database.getAllRegistrations();
        for (BaropamRecord row : registrations) {
            if (newest == null || row.regDt.compareTo(newest.regDt) > 0) {
                newest = row;
            }
        }
        Intent intent = new Intent(this, PAMEntryACT.class);
        if (newest != null && "OTP".equals(newest.secureKey)) {
            intent = new Intent(this, OTPCreateACT.class).putExtra("reg_dt", newest.regDt)
                    .putExtra("system_nm", newest.serverName).putExtra("login_id", newest.loginId)
                    .putExtra("cycle_time", newest.cycleTime);
        } else if (newest != null) {
            intent = new Intent(this, PAMCreateACT.class).putExtra("reg_dt", newest.regDt);
        }
        startActivity(intent);
        finish();
    }
}
