/*
 * Lets the user replace the stored PIN. A click reads the field and rejects anything but exactly
 * six digits with a toast and focus on the field. Otherwise it writes the PIN through a new
 * database helper and closes the screen.
 */
package com.telrato.common.pin;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.store.BaropamDatabaseHelper;

import base.BaseActivity;

import com.telrato.R;

import util.ScreenUtil;

/**
 * Changes the stored PIN to a new one of 6 digits.
 */
public class PinUpdateACT extends BaseActivity implements View.OnClickListener {

    public EditText pinEdit;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.pin_update);
            pinEdit = findViewById(R.id.pin_no_et);
            findViewById(R.id.btn_update_bt).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Trimmed first, so leading or trailing spaces don't fail the six-digit check; "12 34 56"
        // still fails it.
        String pin = pinEdit.getText().toString().trim();
        if (!pin.matches("\\d{6}")) {
            pinEdit.requestFocus();
            ScreenUtil.showToast(this, getString(R.string.message_input_pin));
            return;
        }
        database = new BaropamDatabaseHelper(this);
        database.updatePin(pin);
        finish();
    }
}
