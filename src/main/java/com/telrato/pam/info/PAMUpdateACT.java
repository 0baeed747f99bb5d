/*
 * Form for editing or deleting one registration. The row is identified by the "reg_dt" extra and
 * the fields are prefilled from the "server_name", "secure_key" and "cycle_time" extras sent by
 * PAMCreateACT. Saving applies the entry form's field rules and rejects the edit when a row with a
 * different REG_DT already holds the same three values. It then writes the record under the
 * original regDate through updateServerInfo. Delete opens a confirmation AlertDialog first.
 */
package com.telrato.pam.info;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import dialog.CancelListener;
import dialog.ConfirmListener;

import util.ScreenUtil;

public class PAMUpdateACT extends BaseActivity implements View.OnClickListener {

	public EditText serverNameEdit, secureKeyEdit, cycleTimeEdit;	
	/**
	 * Set to this activity just before the delete dialog opens.
	 */
	public PAMUpdateACT dialogOwner;
	/**
	 * REG_DT of the row being edited, taken from the extra. It is used both to exclude that row
	 * from the duplicate check and as the key for the update.
	 */
	public String regDate;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			regDate = "";
			setContentView(R.layout.baro_pam_update);
			// The fields are made focusable but not clickable here. initViews then sets click
			// listeners on them, and Android's setOnClickListener makes a view clickable again.
			serverNameEdit = findViewById(R.id.server_name_et);
			serverNameEdit.setFocusable(true);
			serverNameEdit.setClickable(false);
			secureKeyEdit = findViewById(R.id.secure_key_et);
			secureKeyEdit.setFocusable(true);
			secureKeyEdit.setClickable(false);
			cycleTimeEdit = findViewById(R.id.cycle_time_et);
			cycleTimeEdit.setFocusable(true);
			cycleTimeEdit.setClickable(false);
			initViews();
			// Runs after the fields are bound because it writes into them.
			loadIntentExtras();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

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
			Button deleteButton = findViewById(R.id.btn_delete_bt);
			deleteButton.setOnClickListener(this);
			Button updateButton = findViewById(R.id.btn_update_bt);
			updateButton.setOnClickListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each extra is trimmed and applied only when present. A missing one leaves that field as the
	 * layout set it.
	 */
	public final void loadIntentExtras() {
		try {
			Intent intent = getIntent();
			if(intent.getStringExtra("reg_dt") != null) {
				regDate = intent.getStringExtra("reg_dt").trim();
			}
			if(intent.getStringExtra("server_name") != null) {
				serverNameEdit.setText(intent.getStringExtra("server_name").trim());
			}
			if(intent.getStringExtra("secure_key") != null) {
				secureKeyEdit.setText(intent.getStringExtra("secure_key").trim());
			}
			if(intent.getStringExtra("cycle_time") != null) {
				cycleTimeEdit.setText(intent.getStringExtra("cycle_time").trim());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@SuppressLint("NonConstantResourceId")
	@Override
	public void onClick(View view) {
		try {
			Intent intent = null;
			AlertDialog.Builder builder = null;
			switch (view.getId()) {

				case R.id.btn_update_bt:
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
			           
			           // The same rules as on the entry form apply.
			           if(!cycleTimeEdit.getText().toString().trim().matches("\\d+") || (Integer.parseInt(cycleTimeEdit.getText().toString().trim()) < 3)) {
			        	   cycleTimeEdit.requestFocus();
			    		   ScreenUtil.showToast(this, getString(R.string.message_input_cycle_time));
					       return;
			           }
			           
					   database = new BaropamDatabaseHelper(this);
			           record = new BaropamRecord();
			           // The REG_DT condition excludes the row being edited, so saving it
			           // unchanged is not a duplicate. Changing its values to match another row's
			           // three values is rejected.
			           final String where = "WHERE REG_DT != '" + regDate.replace("'", "''") + "' AND SERVER_NAME = '" + serverNameEdit.getText().toString().trim().replace("'", "''") + "'" 
			        		                   + " AND SECURE_KEY = '" + secureKeyEdit.getText().toString().trim().replace("'", "''") + "' AND CYCLE_TIME = '" + cycleTimeEdit.getText().toString().trim().replace("'", "''") + "'"; 
			           if (database.countServerInfo(where) == 0) {
				           // regDate is written back unchanged, so the row keeps its key.
				           record.regDt = regDate;
				           record.serverName = serverNameEdit.getText().toString().trim();
				           record.secureKey = secureKeyEdit.getText().toString().trim();
				           record.cycleTime = cycleTimeEdit.getText().toString().trim();
				           database.updateServerInfo(record);
				           finish();
			           } else {
			        	   serverNameEdit.requestFocus();
			               ScreenUtil.showToast(this, getString(R.string.message_server_name_overlap));
			           }
					break;

				case R.id.btn_delete_bt:
					// Yes is handled by a ConfirmListener built with this activity and index 4,
					// and No by a CancelListener. Nothing is deleted in this method itself.
					dialogOwner = this;
		            builder = new AlertDialog.Builder(this);
		            builder.setTitle(getString(R.string.info));
		            builder.setMessage(getString(R.string.registration_add_delete));
		            builder.setPositiveButton("Yes", new ConfirmListener(this, 4));
		            builder.setNegativeButton("No", new CancelListener());
		            builder.create().show();
					break;

				case R.id.btn_setlist_bt:
					// Below API 26, intent stays null and the settings screen is not opened.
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
					// Finishes the screen and then ends the process with killProcess, so nothing
					// after this case runs.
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
