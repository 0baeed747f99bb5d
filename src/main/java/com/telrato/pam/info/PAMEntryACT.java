/*
 * Form for adding a registration: a server name, a secure key of exactly 32 characters, and a
 * numeric cycle time of at least 3. onCreate loads the layout and wires the buttons. The
 * registration button checks the trimmed fields in order, looks for an identical row, then inserts
 * a record stamped by ScreenUtil.timestamp and closes. The settings, share, back and exit buttons
 * behave the same as on the create and update screens.
 */
package com.telrato.pam.info;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

import com.telrato.R;
import com.telrato.common.setting.SettingACT;

import base.BaseActivity;

import action.ActionClickListener;

import util.ScreenUtil;

public class PAMEntryACT extends BaseActivity implements View.OnClickListener {

	/**
	 * Bound in initViews; the registration handler reads them trimmed.
	 */
	public EditText serverNameEdit, secureKeyEdit, cycleTimeEdit;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.baro_pam_entry);
			database = new BaropamDatabaseHelper(this);
			// Count with an empty condition; the result is not used.
			database.countServerInfo("");
			initViews();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The cancel button goes to an ActionClickListener. Every other button and the three fields
	 * route to onClick, where clicks on the fields fall to the default case.
	 */
	public final void initViews() {
		try {
			View cancelButton = findViewById(R.id.cancel_bt);
			cancelButton.setOnClickListener(new ActionClickListener(this));
			serverNameEdit = findViewById(R.id.server_name_et);
			serverNameEdit.setOnClickListener(this);
			secureKeyEdit = findViewById(R.id.secure_key_et);
			secureKeyEdit.setOnClickListener(this);
			cycleTimeEdit = findViewById(R.id.cycle_time_et);
			cycleTimeEdit.setOnClickListener(this);
			Button settingButton = findViewById(R.id.btn_setlist_bt);
			settingButton.setOnClickListener(this);
			Button shareButton = findViewById(R.id.btn_share_bt);
			shareButton.setOnClickListener(this);
			Button backButton = findViewById(R.id.btn_back_bt);
			backButton.setOnClickListener(this);
			Button exitButton = findViewById(R.id.btn_exit_bt);
			exitButton.setOnClickListener(this);
			Button registerButton = findViewById(R.id.btn_registration_bt);
			registerButton.setOnClickListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		try {
			Intent intent = null;
			switch (view.getId()) {

				case R.id.btn_registration_bt:
			           // Field rules, on the trimmed text that is saved: the name must be non-empty
			           // and the secure key exactly 32 characters long. Each failure focuses its
			           // field and stops without saving.
			           if(serverNameEdit.getText().toString().trim().length() < 1) {
			        	   serverNameEdit.requestFocus();
			        	   ScreenUtil.showToast(this, getString(R.string.message_input_server_name));
					       return;
			           }

			           if(secureKeyEdit.getText().toString().trim().length() != 32) {
			   		       secureKeyEdit.requestFocus();
			   		       ScreenUtil.showToast(this, getString(R.string.message_input_secure_key));
						   return;
			           }
			           
			           // The cycle time must be a number of at least 3.
			           if(!cycleTimeEdit.getText().toString().trim().matches("\\d+") || (Integer.parseInt(cycleTimeEdit.getText().toString().trim()) < 3)) {
			        	   cycleTimeEdit.requestFocus();
			    		   ScreenUtil.showToast(this, getString(R.string.message_input_cycle_time));
					       return;
			           }
			           
					   database = new BaropamDatabaseHelper(this);
			           record = new BaropamRecord();
			           // The duplicate check compares all three trimmed values exactly, with
			           // single quotes doubled inside the literals, so it's becomes it''s. A row
			           // that differs in any one value is accepted.
			           final String where = "WHERE SERVER_NAME = '" + serverNameEdit.getText().toString().trim().replace("'", "''") + "' AND SECURE_KEY = '" 
			                                   + secureKeyEdit.getText().toString().trim().replace("'", "''") + "' AND CYCLE_TIME = '" + cycleTimeEdit.getText().toString().trim().replace("'", "''") + "'";
			           if (database.countServerInfo(where) == 0) {
				           // This timestamp becomes the row's REG_DT, which the create and update
				           // screens later receive as the "reg_dt" extra.
				           final String registrationDate = ScreenUtil.timestamp(); 
				           record.regDt = registrationDate;
				           record.serverName = serverNameEdit.getText().toString().trim();
				           record.secureKey = secureKeyEdit.getText().toString().trim();
				           record.cycleTime = cycleTimeEdit.getText().toString().trim();
				           database.insertServerInfo(record);
				           // The screen closes only after a successful insert; a duplicate keeps
				           // the form open with the name field focused.
				           finish();
			           } else {
			        	   serverNameEdit.requestFocus();
			               ScreenUtil.showToast(this, getString(R.string.message_server_name_overlap));
			           }
					break;

				case R.id.btn_setlist_bt:
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intent = new Intent(this, SettingACT.class);
					}
					if(intent != null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						startActivity(intent);
					}
					break;

				case R.id.btn_share_bt:
					intent = new Intent(Intent.ACTION_SEND);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
					intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_title));
					intent.setType("text/plain");
					startActivity(Intent.createChooser(intent, getString(R.string.share_chooser)));
					break;

				case R.id.btn_back_bt:
					finish();
					break;

				case R.id.btn_exit_bt:
					moveTaskToBack(true);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
