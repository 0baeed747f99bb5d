/*
 * Shows the secure code for one stored registration and drives Bluetooth LE scanning, code writes
 * and output commands through the BleGattManager singleton. onCreate reads the settings record
 * (sync flag, signal floor, phone number), binds the views and loads the registration named by the
 * "reg_dt" extra. Each onResume then registers the stored devices when the sync flag is "Y" and
 * shows the code, or finishes when the key or cycle time is empty. writeCodes and applyOutputs
 * send one message per registration or per connected device, calling refreshView between writes.
 * The public fields are shared with the helper objects built with this activity.
 */
package com.telrato.pam.info;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ble.BleGattManager;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

import com.telrato.R;
import com.telrato.common.setting.SettingACT;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import base.BaseActivity;

import callback.ProgressCallback;

import create.BackPressRunnable;
import create.RefreshHandler;
import create.ViewClickListener;

import util.ScreenUtil;
import util.TimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public class PAMCreateACT extends BaseActivity implements View.OnClickListener {

	public TextView serverNameView, codeView, statusView;
	public Button nextButton;
	public BootstrapProgressBar progressBar;

	/**
	 * Registration values filled by loadRegistration from the row keyed by regDate. showSecureCode
	 * needs secureKey and cycleTime to be non-empty; otherwise onResume and the connect button
	 * finish the activity.
	 */
	public String regDate, serverName, secureKey, cycleTime;
	public String syncFlag, rxDbm;
	/**
	 * loadGroups sets these. groupCount and itemCount keep the last sizes it saw, and totalCount
	 * sums the addresses over all groups. For example, groups of 3 and 2 addresses give 5.
	 */
	public int groupCount, itemCount, totalCount;
	public String phoneNumber;
	/**
	 * Start of the current code cycle in epoch milliseconds, set each time showSecureCode runs.
	 */
	public long baseTime;

	/**
	 * Created with the activity. Message 101 is queued 250 ms after each resume and after each
	 * code display, and onPause removes it while it is still pending.
	 */
	public final RefreshHandler refreshHandler = new RefreshHandler(this);
	public final ProgressCallback progressCallback = new ProgressCallback(this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			// These defaults last only until getSetInfo succeeds. If that call throws, syncFlag
			// stays "N" and rxDbm stays "90".
			regDate = "";
			serverName = "";
			secureKey = "";
			cycleTime = "";
			syncFlag = "N";
			rxDbm = "90";
			phoneNumber = "";
			groupCount = 0;
			itemCount = 0;
			totalCount = 0;
			setContentView(R.layout.baro_pam_create);
			database = new BaropamDatabaseHelper(this);
			// The settings row supplies syncFlag, which onResume later reads to decide whether to
			// register devices.
			record = database.getSetInfo();
			syncFlag = record.bleYn;
			rxDbm = record.rxDbm;
			phoneNumber = record.phoneNo;
			initViews();
			// Runs after initViews because it writes into serverNameView.
			loadRegistration();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onPause() {
		try {
			super.onPause();
			refreshHandler.removeMessages(101);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onResume() {
		try {
			super.onResume();
			refreshHandler.sendEmptyMessageDelayed(101, 250);
			// The same count, redraw and code sequence runs when the connect button is pressed.
			BleGattManager.getInstance(this).countConnected();
			refreshView();
			if ("Y".equals(syncFlag)) {
				loadGroups();
			}
			if (!"".equals(secureKey) && !"".equals(cycleTime)) {
				showSecureCode();
			} else {
				finish();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Must run after setContentView. A failed lookup throws, and the catch then leaves the
	 * remaining bindings unset. The cancel button, the code label and the code view get
	 * ViewClickListener indices 0, 1 and 2.
	 */
	public final void initViews() {
		try {
			View cancelButton = findViewById(R.id.cancel_bt);
			cancelButton.setOnClickListener(new ViewClickListener(this, 0));
			serverNameView = findViewById(R.id.server_name);
			serverNameView.setOnClickListener(this);
			TextView codeLabelView = findViewById(R.id.code_label_vw);
			codeLabelView.setFocusable(true);
			codeLabelView.setClickable(false);
			codeLabelView.setOnClickListener(new ViewClickListener(this, 1));
			codeView = findViewById(R.id.code_vw);
			codeView.setFocusable(true);
			codeView.setClickable(false);
			codeView.setOnClickListener(new ViewClickListener(this, 2));
			progressBar = findViewById(R.id.callback);
			statusView = findViewById(R.id.sync_point_vw);

			Button settingButton = findViewById(R.id.btn_setlist_bt);
			settingButton.setOnClickListener(this);
			Button shareButton = findViewById(R.id.btn_share_bt);
			shareButton.setOnClickListener(this);
			Button backButton = findViewById(R.id.btn_back_bt);
			backButton.setOnClickListener(this);
			Button exitButton = findViewById(R.id.btn_exit_bt);
			exitButton.setOnClickListener(this);
			Button updateButton = findViewById(R.id.btn_update_bt);
			updateButton.setOnClickListener(this);
			nextButton = findViewById(R.id.btn_connect_bt);
			nextButton.setOnClickListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The trimmed extra becomes the key passed to getServerInfo. Without the extra, regDate keeps
	 * its onCreate value.
	 */
	public final void loadRegistration() {
		try {
			Intent intent = getIntent();
			if (intent.getStringExtra("reg_dt") != null) {
				regDate = intent.getStringExtra("reg_dt").trim();
			}

			// The returned record replaces the settings record held in the shared field.
			database = new BaropamDatabaseHelper(this);
			record = database.getServerInfo(regDate);
			serverName = record.serverName;
			secureKey = record.secureKey;
			cycleTime = record.cycleTime;
			// For example, a server name Office is shown as "[ Office ]".
			serverNameView.setText("[ " + serverName + " ]");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void showSecureCode() {
		try {
			codeView.setText("");
			// baseTime is moved back by the cycle length minus the sync offset, which is reduced
			// by 200 ms. For example, cycleTime "30" and a getOffsetSeconds of 12 give 30000 - 11800 =
			// 18200 ms, so baseTime = now - 18200. A non-numeric cycleTime throws here.
			long generationTimeMillis = Long.parseLong(cycleTime) * 1000L;
			long syncTimeMillis = TimeUtil.getOffsetSeconds(cycleTime) * 1000L - 200L;
			baseTime = new Date().getTime() - (generationTimeMillis - syncTimeMillis);
			String code = TimeUtil.generateCode(secureKey, cycleTime);
			// Splits the first six characters into 3 and 3, so "123456" becomes "123 456". A code
			// shorter than six characters throws, which lands in the outer catch and its failure
			// toast.
			code = code.substring(0, 3) + " " + code.substring(3, 6);
			codeView.setText(code);
			refreshHandler.sendEmptyMessageDelayed(101, 250);

			// Scanning starts only when sync is enabled. The manager's monitor is held for the
			// length of startScan.
			if("Y".equals(syncFlag)) {
				try {
					BleGattManager manager = BleGattManager.getInstance(this);
					synchronized (manager) {
						manager.startScan();
					}
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			// Any other failure shows the toast, then blocks the calling thread for 3 seconds.
			ex.printStackTrace();
			ScreenUtil.showToast(this, getString(R.string.message_scan_device_failure));
			try {
				Thread.sleep(3000L);
			} catch (Exception tex) {
			}
		}
	}

	/**
	 * The 500 ms wait comes after the output writes and before closeAll closes the connections.
	 */
	public final void applyOutputsAndDisconnect() {
		try {
			applyOutputs();
			Thread.sleep(500L);
			BleGattManager.getInstance(this).closeAll();
			refreshView();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * For each device name, finds the first registration whose server name, before "/", equals it.
	 * It writes "<OUT> " plus the trimmed part after "/", or a bare "<OUT>" when the split does
	 * not give exactly two parts. For example, "door1 / 2" sends "<OUT> 2" to device door1, and
	 * "door1/2/3" sends "<OUT>".
	 */
	public final void applyOutputs() {
		try {
			ArrayList<String> devices = BleGattManager.getInstance(this).getDeviceNames();
			ArrayList<BaropamRecord> registrations = new BaropamDatabaseHelper(this).getAllRegistrations();
			for (String device : devices) {
				refreshView();
				for (int i = 0; i < registrations.size(); i++) {
					if (device.equals(registrations.get(i).serverName.split("/")[0].trim())) {
						if(registrations.get(i).serverName.split("/").length == 2) {
							BleGattManager.getInstance(this).writeToDevice(device, "<OUT> " + registrations.get(i).serverName.split("/")[1].trim());
						} else {
							BleGattManager.getInstance(this).writeToDevice(device, "<OUT>");
						}
						refreshView();
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes one message per stored registration to deviceName. Rows whose loginId is "PAM" get a
	 * generateCode code followed by the server name split at "/", so "hall/7" gives "<code> hall
	 * 7". Other rows get a generateOtp code built from the login id, phone number and cycle time,
	 * followed by the full server name and login id.
	 */
	public final void writeCodes(final String deviceName) {
		try {
			String secureCode, codeMessage;
			ArrayList<BaropamRecord> registrations = new BaropamDatabaseHelper(this).getAllRegistrations();
			refreshView();
			for (int i = 0; i < registrations.size(); i++) {
				BaropamRecord entry = registrations.get(i);
				if("PAM".equals(entry.loginId)) {
					secureCode = TimeUtil.generateCode(entry.secureKey, entry.cycleTime);
					if(entry.serverName.split("/").length == 2) {
						codeMessage = secureCode + " " + entry.serverName.split("/")[0].trim() + " " + entry.serverName.split("/")[1].trim();
					} else {
						codeMessage = secureCode + " " + entry.serverName.split("/")[0].trim();
					}
				} else {
					if ("".equals(phoneNumber)) {
						// The line number is read only while phoneNumber is empty. It is stored
						// when non-empty, so later calls reuse it. A number that can't be read
						// leaves it empty.
						try {
							phoneNumber = Objects.toString(((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getLine1Number(), "");
						} catch (SecurityException se) {
							se.printStackTrace();
						}
						// Only a non-empty number is saved through updatePhoneNo.
						if (phoneNumber.length() > 0) {
							database = new BaropamDatabaseHelper(this);
							database.updatePhoneNo(phoneNumber);
						}
					}
					secureCode = TimeUtil.generateOtp(entry.loginId, phoneNumber, entry.cycleTime);
					codeMessage = secureCode + " " + entry.serverName + " " + entry.loginId;
				}
				BleGattManager.getInstance(this).writeToDevice(deviceName, codeMessage);
				refreshView();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Registers every stored address with the manager under its server name. It also adds each
	 * server name missing from the manager's serverNames list, so repeated resumes don't add it
	 * twice. The logger is switched to progressCallback only while no scan is running.
	 */
	public final void loadGroups() {
		try {
			totalCount = 0;
			BleGattManager manager = BleGattManager.getInstance(this);
			if (!manager.scanning) {
				manager.logger = progressCallback;
			}
			ArrayList<String> groups = database.getDeviceServerNames();
			groupCount = groups.size();
			for (int i = 0; i < groupCount; i++) {
				ArrayList<String> knownGroups = BleGattManager.getInstance(this).serverNames;
				if (!knownGroups.contains(groups.get(i))) {
					knownGroups.add(groups.get(i));
				}
				ArrayList<String> addresses = database.getDeviceAddresses(groups.get(i));
				itemCount = addresses.size();
				for (int j = 0; j < itemCount; j++) {
					BleGattManager.getInstance(this).addDevice(groups.get(i), addresses.get(j));
				}
				totalCount += itemCount;
			}
			// With no groups, the manager keeps its earlier values. A non-numeric rxDbm throws
			// only after serviceName and addCount have been set.
			if (groupCount > 0) {
				BleGattManager.getInstance(this).serviceName = "BaroPAM";
				BleGattManager.addCount = totalCount;
				BleGattManager.rxDbmFloor = Integer.parseInt(rxDbm);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Each call builds a new RefreshHandler bound to the main looper and sends message 1. This
	 * lets the redraw request come from any thread.
	 */
	public final void refreshView() {
		try {
			RefreshHandler handler = new RefreshHandler(this, Looper.getMainLooper());
			handler.sendEmptyMessage(1);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public final void onBackPressed() {
		try {
			// The back press is deferred 500 ms to a BackPressRunnable; super.onBackPressed is not
			// called here.
			new Handler().postDelayed(new BackPressRunnable(this), 500);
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

				case R.id.btn_connect_bt:
					BleGattManager.getInstance(this).countConnected();
					refreshView();
					if (!"".equals(secureKey) && !"".equals(cycleTime)) {
						showSecureCode();
					} else {
						finish();
					}
					break;

				case R.id.btn_setlist_bt:
					// Below API 26, intent stays null and nothing is started.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						intent= new Intent(this, SettingACT.class);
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
					// Moves the task back and finishes, then ends the process with killProcess.
					moveTaskToBack(true);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;

				case R.id.btn_update_bt:
					// PAMUpdateACT reads these same four extra names. This screen closes after
					// starting it.
					intent = new Intent(this, PAMUpdateACT.class);
					intent.putExtra("reg_dt", regDate);
					intent.putExtra("server_name", serverName);
					intent.putExtra("secure_key", secureKey);
					intent.putExtra("cycle_time", cycleTime);
					startActivity(intent);
					finish();
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
