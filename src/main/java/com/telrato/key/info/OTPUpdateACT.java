/*
 * Edits a stored OTP login. onCreate fills the system name, login id and cycle time from the
 * intent's extras and keeps the trimmed "reg_dt" as the row key. A valid click builds a fresh
 * record from the fields and that key, updates the row and closes the screen. Cancel closes
 * without saving.
 */
package com.telrato.key.info;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import action.ActionClickListener;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

import base.BaseActivity;

import com.telrato.R;

import util.ScreenUtil;

/**
 * Edits one OTP login, identified by the "reg_dt" extra that OTPCreateACT sends with its values.
 */
public class OTPUpdateACT extends BaseActivity implements View.OnClickListener {

	public EditText systemNameEdit, loginIdEdit, cycleTimeEdit;
	/**
	 * Stays empty when no "reg_dt" extra came in.
	 */
	public String regDate = "";

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.otp_update);
			systemNameEdit = findViewById(R.id.system_nm_et);
			loginIdEdit = findViewById(R.id.login_id_et);
			cycleTimeEdit = findViewById(R.id.cycle_time_et);
			findViewById(R.id.cancel_bt).setOnClickListener(new ActionClickListener(this));
			findViewById(R.id.btn_update_bt).setOnClickListener(this);
			Intent intent = getIntent();
			// Checked before trimming, so a missing extra leaves regDate as initialised instead of
			// throwing.
			if (intent.getStringExtra("reg_dt") != null) {
				regDate = intent.getStringExtra("reg_dt").trim();
			}
			systemNameEdit.setText(intent.getStringExtra("system_nm"));
			loginIdEdit.setText(intent.getStringExtra("login_id"));
			cycleTimeEdit.setText(intent.getStringExtra("cycle_time"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		try {
			// The rules of PAMUpdateACT: a login id, and a cycle time that is a number of at least 3.
			if (loginIdEdit.getText().toString().trim().length() < 1) {
				loginIdEdit.requestFocus();
				ScreenUtil.showToast(this, getString(R.string.message_input_server_name));
				return;
			}
			// The length test runs first, so an empty field shows the toast instead of being
			// parsed. The untrimmed text is parsed here; a non-numeric value throws, the catch
			// below logs it, and the screen stays open. "2" is refused and "3" is kept.
			if (cycleTimeEdit.getText().toString().length() < 1 || (Integer.parseInt(cycleTimeEdit.getText().toString()) < 3)) {
				cycleTimeEdit.requestFocus();
				ScreenUtil.showToast(this, getString(R.string.message_input_cycle_time));
				return;
			}
			database = new BaropamDatabaseHelper(this);
			// A new record, so every field not set below stays empty for updateLoginInfo.
			record = new BaropamRecord();
			record.regDt = regDate;
			record.systemName = systemNameEdit.getText().toString().trim();
			record.loginId = loginIdEdit.getText().toString().trim();
			record.cycleTime = cycleTimeEdit.getText().toString().trim();
			database.updateLoginInfo(record);
			finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
