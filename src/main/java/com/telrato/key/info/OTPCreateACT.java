/*
 * Shows a time-based passcode for the login passed in the intent and refreshes it per cycle. When
 * automatic sync is on, it also sends codes and output commands to nearby BLE devices through the
 * shared BleGattManager. onCreate loads the settings record (country code, sync flag, signal
 * floor, phone number), may request permissions, binds views and reads the intent. onResume then
 * registers the stored devices with setupPams and calls showOtp, or finishes when the login id,
 * phone number or cycle time is empty. writeCodes and applyOutputs push strings built from each
 * registration to devices, calling refreshView, which posts to the main thread.
 */
package com.telrato.key.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import base.BaseActivity;

import app.ble.BleGattManager;

import com.telrato.R;
import com.telrato.common.setting.IdentifyACT;
import com.telrato.common.setting.SettingACT;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import handler.PamListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import otp.ExitRunnable;
import otp.OtpClickListener;
import otp.RefreshHandler;

import permission.PermissionHelper;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

import util.ScreenUtil;
import util.TimeUtil;

@TargetApi(Build.VERSION_CODES.O)
public class OTPCreateACT extends BaseActivity implements View.OnClickListener {

	public static final int defaultFlag = 0;

	public Button nextButton;

	public BootstrapProgressBar progressBar;

	public long startTime;

	public TextView loginText;
	public TextView codeText;
	public TextView statusText;

	public String regDate = "";
	public String systemName = "";
	public String loginId = "";
	public String cycleTime = "";
	/**
	 * These four are defaults until onCreate copies them from the settings record; autoSync "Y"
	 * enables scanning, and rxDbm must parse as an int in setupPams.
	 */
	public String autoSync = "N";
	public String countryCode = "kr";
	public String rxDbm = "90";
	public String phoneNumber = "";

	/**
	 * Filled by setupPams: pamCount is the number of device server names, itemCount the address
	 * count of the last name handled, outCount the sum over all names.
	 */
	public int pamCount = 0;
	public int itemCount = 0;
	public int outCount = 0;

	public final String [] permissions = {
			Manifest.permission.READ_PHONE_STATE
			, Manifest.permission.READ_PHONE_NUMBERS
			, Manifest.permission.CALL_PHONE
			, Manifest.permission.INTERNET
			, Manifest.permission.READ_EXTERNAL_STORAGE
			, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Handles message 101; onPause removes it, and onResume and showOtp post it with a 250 ms
	 * delay.
	 */
	public final RefreshHandler timerHandler = new RefreshHandler(this);

	/**
	 * Installed as the manager's logger by setupPams while no scan is running.
	 */
	public final PamListener pamListener = new PamListener(this);

	public final void applyOutputsAndDisconnect() {

		try {

			applyOutputs();

			// Pauses 500 ms between the output writes and closeAll, then refreshes the view.
			Thread.sleep(500);

			BleGattManager.getInstance(this).closeAll();

			refreshView();

		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	public final void bindViews() {

		try  {

			findViewById(R.id.left_btn).setOnClickListener(new OtpClickListener(this, 0));

			loginText = findViewById(R.id.otpText);
			loginText.setOnClickListener(this);

			final TextView codeLabelText = findViewById(R.id.scanCurs);
			codeLabelText.setFocusable(true);
			codeLabelText.setClickable(false);
			codeLabelText.setOnClickListener(new OtpClickListener(this, 1));

			codeText = findViewById(R.id.timerText);
			codeText.setFocusable(true);
			codeText.setClickable(false);
			codeText.setOnClickListener(new OtpClickListener(this, 2));

			progressBar = findViewById(R.id.progress);
			statusText = findViewById(R.id.timer);

			Button btn = findViewById(R.id.optionBtn);
			btn.setOnClickListener(this);

			btn = findViewById(R.id.optionBtn1);
			btn.setOnClickListener(this);

			btn = findViewById(R.id.changeBtn);
			btn.setOnClickListener(this);

			btn = findViewById(R.id.homeBtn);
			btn.setOnClickListener(this);

			btn = findViewById(R.id.modifyBtn);
			btn.setOnClickListener(this);

			nextButton = findViewById(R.id.nextBtn);
			nextButton.setOnClickListener(this);

			// With a stored number under eight characters, the line number is read. If it is still
			// short, the user goes to IdentifyACT and this screen closes; otherwise it is saved.
			if (phoneNumber.length() < 8) {

				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				phoneNumber = telephonyManager.getLine1Number();

				if (phoneNumber.length() < 8) {

					Intent intent = new Intent(this, IdentifyACT.class);

					startActivity(intent);

					finish();
				} else {

					database = new BaropamDatabaseHelper(this);

					database.updatePhoneNo(phoneNumber);
				}
			}

		} catch(SecurityException se) {
			// Without phone permission the screen stays open: a toast is shown and the thread
			// pauses 3 s.
			se.printStackTrace();

			ScreenUtil.showToast(this, getString(R.string.phone_number_denied));

			try {

				Thread.sleep(3000);

			} catch(Exception e) {

			}
		} catch(final Exception e) {
			// Any other failure, including a null line number failing on length(), sends the user
			// to IdentifyACT.
			e.printStackTrace();

			Intent intent = new Intent(this, IdentifyACT.class);

			startActivity(intent);

			finish();
		}
	}

	public final void readIntent() {

		try {

			Intent intent = getIntent();

			if(intent.getStringExtra("reg_dt") != null) {

				regDate = intent.getStringExtra("reg_dt").trim();
			}

			if (intent.getStringExtra("system_nm") != null) {

				systemName = intent.getStringExtra("system_nm");
			}

			if (intent.getStringExtra("login_id") != null) {

				// countryCode comes from the settings record in onCreate, which runs before this;
				// for "mo" and "mf" the login id is lowercased.
				if ("mo".equals(countryCode) || "mf".equals(countryCode)) {

					loginId = intent.getStringExtra("login_id").toLowerCase().trim();
				} else {

					loginId = intent.getStringExtra("login_id").trim();
				}
			}

			if(intent.getStringExtra("cycle_time") != null) {

				cycleTime = intent.getStringExtra("cycle_time").trim();
			}

			// A blank system name shows "[ user1 ]"; with both present it shows "[ sys / user1 ]";
			// a system name with an empty login id leaves the label unchanged.
			if("".equals(systemName.trim())) {

				loginText.setText("[ " + loginId + " ]");
			} else if(!"".equals(systemName) && !"".equals(loginId)) {

				loginText.setText("[ " + systemName + " / " + loginId + " ]");
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public final void showOtp() {

		try {

			String passcode = "";

			codeText.setText("");

			// Example with cycleTime "30": maxTimeout is 30000 ms; if getOffsetSeconds returns 10,
			// offset is 9800 ms and startTime is 20200 ms before now. A non-numeric cycleTime
			// throws and leaves the code field blank.
			long offset = (TimeUtil.getOffsetSeconds(cycleTime) * 1000) - 200;
			long maxTimeout = (Long.parseLong(cycleTime) * 1000);

			startTime = new Date().getTime() - (maxTimeout - offset);

			passcode = TimeUtil.generateOtp(loginId, phoneNumber, cycleTime);

			// Turns "123456" into "123 456"; a code shorter than six characters throws, the outer
			// catch takes over, and the field stays empty.
			passcode = passcode.substring(0, 3) + " " + passcode.substring(3, 6);

			codeText.setText(passcode);

			this.timerHandler.sendEmptyMessageDelayed(101, 250);

			if("Y".equals(autoSync)) {

				// The scan has its own try, so a scan failure does not undo the code already
				// shown; it is synchronized on the shared manager instance.
				try {

					BleGattManager bleGattManager = BleGattManager.getInstance(this);

					synchronized (bleGattManager) {

						bleGattManager.startScan();
					}

				} catch(Exception e) {
					e.printStackTrace();
				}
			}

		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	public final void applyOutputs() {

		try  {

			ArrayList<String> userAddressList = BleGattManager.getInstance(this).getDeviceNames();

			BaropamDatabaseHelper baropamDatabaseHelper = new BaropamDatabaseHelper(this);

			ArrayList<BaropamRecord> arrayList = baropamDatabaseHelper.getAllRegistrations();

			// For each device name, only the first registration whose serverName part before "/"
			// matches is used. Example: serverName "dev1/p" writes "<OUT> p" to dev1, and "dev1"
			// alone writes "<OUT>".
			for(String address : userAddressList) {

				refreshView();

				for(int i=0;i < arrayList.size();i++) {

					String loginInfo = arrayList.get(i).serverName;

					String [] param = loginInfo.split("/");

					if(address.equals(param[0].trim())) {

						if(param.length == 2) {

							BleGattManager.getInstance(this).writeToDevice(address, "<OUT> " + param[1].trim());

						} else {

							BleGattManager.getInstance(this).writeToDevice(address, "<OUT>");
						}

						refreshView();

						break;
					}
				}
			}

		} catch(final Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Writes one line per stored registration to the single device named server, refreshing the
	 * view before the loop and after each write.
	 */
	public final void writeCodes(String server) {

		try {

			BaropamDatabaseHelper baropamDatabaseHelper = new BaropamDatabaseHelper(this);

			ArrayList<BaropamRecord> arrayList = baropamDatabaseHelper.getAllRegistrations();

			refreshView();

			for(int i=0;i < arrayList.size();i++) {

				String otpKey = "";

				BaropamRecord record = arrayList.get(i);

				// For PAM records with code C, serverName "a/b" gives "C a b". Other records use
				// the login id and phone number, then append serverName and loginId.
				if("PAM".equals(record.loginId)) {

					otpKey = TimeUtil.generateCode(record.secureKey, record.cycleTime);

					String[] param = record.serverName.split("/");

					if(param.length == 2) {

						otpKey += " " + param[0].trim() + " " + param[1].trim();

					} else {

						otpKey += " " + param[0].trim();
					}
				} else {

					// Fetched only while phoneNumber is empty, and saved to the database only when
					// the read produced a non-empty value.
					if("".equals(phoneNumber)) {

						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

						// A number that can't be read leaves phoneNumber empty.
						try {
							phoneNumber = Objects.toString(telephonyManager.getLine1Number(), "");
						} catch (SecurityException se) {
							se.printStackTrace();
						}

						if (phoneNumber.length() > 0) {

							database = new BaropamDatabaseHelper(this);

							database.updatePhoneNo(phoneNumber);
						}
					}

					otpKey = TimeUtil.generateOtp(record.loginId, phoneNumber, record.cycleTime);
					otpKey = otpKey + " " + record.serverName + " " + record.loginId;
				}

				BleGattManager.getInstance(this).writeToDevice(server, otpKey);

				refreshView();
			}

		} catch(final Exception e) {

			e.printStackTrace();
		}
	}

	public final void setupPams() {

		// Reset on every call, so the total covers only this pass.
		this.outCount = 0;

		try {

			BleGattManager bleGattManager = BleGattManager.getInstance(this);

			if (!bleGattManager.scanning) {

				bleGattManager.logger = pamListener;
			}

			ArrayList<String> pamDeviceNames = database.getDeviceServerNames();

			pamCount = pamDeviceNames.size();

			for(int i=0;i < pamCount;i++) {

				ArrayList<String> serverNames = BleGattManager.getInstance(this).serverNames;

				// Names go into the manager's shared serverNames list without duplicates, so
				// repeated onResume calls do not grow it.
				if (!serverNames.contains(pamDeviceNames.get(i))) {

					serverNames.add(pamDeviceNames.get(i));
				}

				ArrayList<String> pamDeviceAddresses = database.getDeviceAddresses(pamDeviceNames.get(i));

				itemCount = pamDeviceAddresses.size();

				for(int j=0;j < itemCount;j++) {

					BleGattManager.getInstance(this).addDevice(pamDeviceNames.get(i), pamDeviceAddresses.get(j));
				}

				// Example: two names with 3 and 1 addresses give pamCount 2, outCount 4 and
				// itemCount 1.
				this.outCount += itemCount;
			}

			// With no stored devices, the manager's service name, addCount and rxDbmFloor keep
			// their earlier values.
			if(pamCount > 0) {

				BleGattManager.getInstance(this).serviceName = "BaroPAM";

				BleGattManager.addCount = this.outCount;

				BleGattManager.rxDbmFloor = Integer.parseInt(this.rxDbm);
			}

		} catch(final Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * enable refresh view
	 */
	public final void refreshView() {

		try {

			// A new RefreshHandler bound to the main looper lets this be called from any thread;
			// message 1 is handled on the main thread.
			new RefreshHandler(this, Looper.getMainLooper()).sendEmptyMessage(1);

		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	@SuppressLint("NonConstantResourceId")
	public void onClick(View v) {

		try {

			switch (v.getId()) {
				case R.id.optionBtn: {

					final Intent intent = new Intent(this, SettingACT.class);

					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

					startActivity(intent);

					break;
				}
				case R.id.optionBtn1: {

					Intent intent = new Intent(Intent.ACTION_SEND);

					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.inte_mess));
					intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.inte_titl));

					intent.setType("text/plain");

					startActivity(Intent.createChooser(intent, getString(R.string.inte_chod)));

					break;
				}
				case R.id.changeBtn:
					finish();
					break;
				case R.id.nextBtn: {

					// Counts connections, then regenerates the code under the same conditions
					// onResume uses.
					BleGattManager.getInstance(this).countConnected();

					refreshView();

					if(!"".equals(loginId) && !"".equals(phoneNumber) && !"".equals(this.cycleTime)) {

						showOtp();
					} else {
						finish();
					}

					break;
				}
				case R.id.homeBtn: {
					moveTaskToBack(true);
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());
					break;
				}
				case R.id.modifyBtn: {

					// Passes the four intent values on to OTPUpdateACT and closes this screen.
					Intent intent = new Intent(this, OTPUpdateACT.class);

					intent.putExtra("reg_dt", regDate);
					intent.putExtra("system_nm", systemName);
					intent.putExtra("login_id", loginId);
					intent.putExtra("cycle_time", cycleTime);

					startActivity(intent);

					finish();

					break;
				}
			}

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see base.BaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		try {

			super.onCreate(savedInstanceState);

			setContentView(R.layout.pam_main);

			// database is an inherited field; setupPams reads it later, so it must be assigned
			// here first.
			database = new BaropamDatabaseHelper(this);

			record = database.getSetInfo();

			countryCode = record.appCode;

			autoSync = record.bleYn;

			rxDbm = record.rxDbm;

			phoneNumber = record.phoneNo;

			// Permissions are requested only when no phone number is stored; one denied entry
			// triggers a request for the whole array.
			if("".equals(phoneNumber)) {

				for (String perm : permissions) {

					if (checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {

						PermissionHelper.requestPermissions(this, permissions, 0);

						break;
					}
				}
			}

			// bindViews must run before readIntent, which writes to loginText.
			bindViews();

			readIntent();

		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

		switch(requestCode) {
			case 0: {
				for(int i=0;i < grantResults.length;i++) {

					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {

						// A denied READ_PHONE_NUMBERS gets no toast; every other denial gets one
						// naming the permission.
						if(!"android.permission.READ_PHONE_NUMBERS".equals(permission[i])) {

							ScreenUtil.showToast(this, getString(R.string.cmmn_requ_perm) + "(" + permission[i] + ")");
						}
					}
				}

				break;
			}
		}
	}

	@Override
	public final void onPause() {

		try {

			super.onPause();

			// Removes the pending timer message so it does not fire while paused.
			this.timerHandler.removeMessages(101);
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onResume() {

		try {

			super.onResume();

			// Runs on every return to the screen; setupPams comes before showOtp so devices are
			// registered before a scan starts.
			this.timerHandler.sendEmptyMessageDelayed(101, 250);

			BleGattManager.getInstance(this).countConnected();

			refreshView();

			if("Y".equals(autoSync)) {

				setupPams();
			}

			// An empty login id, phone number or cycle time closes the screen instead of showing a
			// code.
			if(!"".equals(loginId) && !"".equals(phoneNumber) && !"".equals(this.cycleTime)) {

				showOtp();

			} else {

				finish();
			}
		} catch(final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void onBackPressed() {

		try {

			// The superclass is not called; ExitRunnable runs after 500 ms on a Handler for the
			// current thread's looper.
			new Handler().postDelayed(new ExitRunnable(this), 500);

		} catch(final Exception e) {
			e.printStackTrace();
		}
	}
}
