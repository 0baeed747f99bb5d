/*
 * Shows and saves the settings row. onCreate loads it through a new database helper and fills
 * three text fields and three check boxes; a box is checked only for a stored "Y". A click
 * validates RX dBm, writes all six values back with the boxes as "Y" or "N", and closes the
 * screen. onClick uses the helper that onCreate created, so it depends on onCreate having reached
 * that line.
 */
package com.telrato.common.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import app.store.BaropamDatabaseHelper;

import base.BaseActivity;

import com.telrato.R;

import util.ScreenUtil;

/**
 * Edits the settings row: app code, login screen, menu choice, intro screen, BLE sync and RX dBm.
 */
public class SetUpdateACT extends BaseActivity implements View.OnClickListener {

    public EditText appCodeEdit, menuChoiceEdit, rxDbmEdit;
    public CheckBox loginScreenCheck, introScreenCheck, bleCheck;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.set_update);
            appCodeEdit = findViewById(R.id.app_code_et);
            loginScreenCheck = findViewById(R.id.login_scr_cb);
            menuChoiceEdit = findViewById(R.id.menu_choice_et);
            introScreenCheck = findViewById(R.id.intro_scr_cb);
            bleCheck = findViewById(R.id.ble_cb);
            rxDbmEdit = findViewById(R.id.rx_dbm_et);
            findViewById(R.id.btn_update_bt).setOnClickListener(this);

            database = new BaropamDatabaseHelper(this);
            // A value never stored reads as an empty string, so its box starts unchecked and its
            // text field empty.
            record = database.getSetInfo();
            appCodeEdit.setText(record.appCode);
            loginScreenCheck.setChecked("Y".equals(record.loginScreenYn));
            menuChoiceEdit.setText(record.menuChoice);
            introScreenCheck.setChecked("Y".equals(record.introScreenYn));
            bleCheck.setChecked("Y".equals(record.bleYn));
            rxDbmEdit.setText(record.rxDbm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        String rxDbm = rxDbmEdit.getText().toString().trim();
        // The code screens parse RX dBm as a number.
        if (!rxDbm.matches("\\d+")) {
            rxDbmEdit.requestFocus();
            ScreenUtil.showToast(this, getString(R.string.message_input_rx_dbm));
            return;
        }
        // Only RX dBm is validated; app code and menu choice are saved trimmed, even when empty.
        database.updateSetInfo(appCodeEdit.getText().toString().trim(), yn(loginScreenCheck),
                menuChoiceEdit.getText().toString().trim(), yn(introScreenCheck), yn(bleCheck), rxDbm);
        finish();
    }

    /**
     * An unchecked box maps to "N", matching how onCreate reads anything but "Y" as off.
     */
    public static String yn(CheckBox check) {
        return check.isChecked() ? "Y" : "N";
    }
}
