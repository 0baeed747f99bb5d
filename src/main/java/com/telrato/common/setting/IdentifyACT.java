/*
 * Collects a phone number and starts verification. A click rejects input shorter than 8
 * characters, then draws a random six-digit key, stores it, opens VerifyACT with the number and
 * key as extras, and closes itself.
 */
package com.telrato.common.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.store.BaropamDatabaseHelper;

import base.BaseActivity;

import com.telrato.R;

import java.security.SecureRandom;
import java.util.Locale;

import util.ScreenUtil;

/**
 * Takes the phone number, makes a 6-digit verification key, keeps it and hands both to VerifyACT.
 * No message server is named in this app, so VerifyACT fills the key in itself.
 */
public class IdentifyACT extends BaseActivity implements View.OnClickListener {

    public EditText phoneNoEdit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.identify_main);
            phoneNoEdit = findViewById(R.id.phone_no_et);
            findViewById(R.id.btn_confirm_bt).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        String phoneNo = phoneNoEdit.getText().toString().trim();
        // Only the length is checked, so any 8 or more characters pass, whether or not they are
        // digits.
        if (phoneNo.length() < 8) {
            phoneNoEdit.requestFocus();
            ScreenUtil.showToast(this, getString(R.string.message_input_phone_no));
            return;
        }
        // nextInt(1000000) gives 0 to 999999 and %06d zero-pads it, so 4213 becomes "004213" and
        // the key always has six characters.
        String otaKey = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1000000));
        database = new BaropamDatabaseHelper(this);
        // Stored before VerifyACT opens, so the kept key matches the extra that screen receives.
        database.updateOtaKey(otaKey);
        Intent intent = new Intent(this, VerifyACT.class);
        intent.putExtra("phone_no", phoneNo);
        intent.putExtra("ota_key", otaKey);
        startActivity(intent);
        finish();
    }
}
