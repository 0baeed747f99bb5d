/*
 * Builds the settings screen from R.xml.settings in the language picked by the stored app code,
 * and sends preference clicks to web links, the dialer or other activities. onCreate reads the
 * settings record through BaropamDatabaseHelper, applies the locale, inflates the preferences and
 * sets this activity as click listener on each key it handles. Some keys get the listener only
 * when a condition holds, so clicks on them do nothing otherwise. When the stored phone number is
 * shorter than eight characters, it requests the whole permission set, and
 * onRequestPermissionsResult reports denials. Environment reset first asks for confirmation in a
 * dialog.
 */
package com.telrato.common.setting;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.telrato.R;
import com.telrato.common.pin.PinUpdateACT;

import dialog.CancelListener;
import dialog.ConfirmListener;

import java.util.Locale;

import permission.PermissionHelper;

import app.store.BaropamDatabaseHelper;
import app.store.BaropamRecord;

import util.ScreenUtil;

@SuppressLint("ExportedPreferenceActivity")
public class SettingACT extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public static final int defaultFlag = 0;

    /**
     * Read from the settings record in onCreate; it selects the display language.
     */
    public String appCode = "";

    /**
     * Starts as the stored number and is replaced by the line number when identify is clicked. A
     * length under eight counts as not yet known.
     */
    public String  phoneNumber = "";

    public SettingACT settingActivity;

    /**
     * Requested as one batch whenever any entry is still denied; the results return to
     * onRequestPermissionsResult under request code 0.
     */
    public final String [] permissions = {
            Manifest.permission.READ_PHONE_STATE
            , Manifest.permission.READ_PHONE_NUMBERS
            , Manifest.permission.CALL_PHONE
            , Manifest.permission.INTERNET
            , Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    @SuppressWarnings("deprecation")
    public final void onCreate(Bundle savedInstanceState) {

        // Permits every StrictMode check on this thread, so the database reads below can run on
        // the main thread without policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        try {

            super.onCreate(savedInstanceState);

            BaropamDatabaseHelper baropamDatabaseHelper = new BaropamDatabaseHelper(this);

            BaropamRecord baropamRecord = baropamDatabaseHelper.getSetInfo();

            appCode = baropamRecord.appCode;

            phoneNumber = baropamRecord.phoneNo;

            String pinSet = baropamRecord.loginScreenYn;

            // The locale must be applied before addPreferencesFromResource so that preference
            // titles and summaries resolve in that language.
            Locale locale = new Locale(ScreenUtil.languageOf(appCode));
            Configuration configuration = new Configuration();
            configuration.locale = locale;

            getResources().updateConfiguration(configuration, null);

            addPreferencesFromResource(R.xml.settings);

            // findPreference returns null for a key absent from R.xml.settings; the resulting
            // exception lands in the catch below and skips every later listener.
            Preference pn = findPreference("app_update");
            pn.setOnPreferenceClickListener(this);

            pn = findPreference("app_star");
            pn.setOnPreferenceClickListener(this);

            pn = findPreference("intro_pam");
            pn.setOnPreferenceClickListener(this);

            pn = findPreference("guide_pam");
            pn.setOnPreferenceClickListener(this);

            // The help-call preference becomes clickable only when the help number resource is
            // non-empty.
            if(getString(R.string.pref_help_call_telno).length()>0) {

                pn = findPreference("phone");
                pn.setOnPreferenceClickListener(this);
            }

            pn = findPreference("set_update");
            pn.setOnPreferenceClickListener(this);

            // Only an unknown number (fewer than eight characters) triggers the permission request
            // and activates the identify preference.
            if(phoneNumber.length()<8) {

                for(String perm : permissions) {

                    if(checkCallingOrSelfPermission(perm) == PackageManager.PERMISSION_DENIED) {

                        PermissionHelper.requestPermissions(this, permissions, 0);

                        break;
                    }
                }

                pn = findPreference("identify");
                pn.setOnPreferenceClickListener(this);
            }

            // PIN change is offered only when at least one PIN is stored and the login-screen flag
            // is "Y".
            if(baropamDatabaseHelper.countPin() > 0 && "Y".equals(pinSet)) {

                pn = findPreference("pin_update");
                pn.setOnPreferenceClickListener(this);
            }

            pn = findPreference("env_reset");
            pn.setOnPreferenceClickListener(this);

        } catch(final Exception e) {
            e.printStackTrace();
        }
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public final boolean onPreferenceClick(Preference preference) {

        try {

            // Each branch matches one key and starts its intent. Returning false at the end leaves
            // the click unconsumed, so the preference's default handling still runs.
            if("app_update".equals(preference.getKey())) {

                // The update and rating entries both open the same apps link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_apps_link))));

            } else if("app_star".equals(preference.getKey())) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_apps_link))));

            } else if("intro_pam".equals(preference.getKey())) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_prod_link))));

            } else if("guide_pam".equals(preference.getKey())) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_guid_link))));

            } else if("phone".equals(preference.getKey())) {

                if(getString(R.string.pref_help_call_telno).length() > 0) {

                    // ACTION_DIAL only fills in the dialer with the resource parsed as given; the
                    // user still places the call.
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(getString(R.string.pref_help_call_telno))));
                }

            } else if("set_update".equals(preference.getKey())) {

                startActivity(new Intent(this, SetUpdateACT.class));

            } else if("identify".equals(preference.getKey())) {

                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

                phoneNumber = telephonyManager.getLine1Number();

                // A null result or one shorter than eight characters opens IdentifyACT for manual
                // entry; otherwise the number is stored through updatePhoneNo.
                if(phoneNumber == null || phoneNumber.length()<8) {

                    startActivity(new Intent(this, IdentifyACT.class));

                } else {

                    BaropamDatabaseHelper baropamDatabaseHelper = new BaropamDatabaseHelper(this);

                    baropamDatabaseHelper.updatePhoneNo(phoneNumber);
                }

            } else if("pin_update".equals(preference.getKey())) {

                startActivity(new Intent(this, PinUpdateACT.class));

            } else if("env_reset".equals(preference.getKey())) {

                settingActivity = this;

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getString(R.string.sett_envi_init));
                builder.setMessage(getString(R.string.cmmn_conf_init));
                // Nothing is reset in this method; the Yes button hands this activity and the
                // value 2 to ConfirmListener.
                builder.setPositiveButton("Yes", new ConfirmListener(this, 2));
                builder.setNegativeButton("No", new CancelListener());

                AlertDialog dlg = builder.create();

                dlg.show();
            }

        } catch(final Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {

        switch(requestCode) {
            case 0: {
                // Walks the results in step with the permission array. Every denied permission
                // except READ_PHONE_NUMBERS gets a toast that names it.
                for(int i=0;i<grantResults.length;i++) {

                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                        if(!"android.permission.READ_PHONE_NUMBERS".equals(permission[i])) {

                            ScreenUtil.showToast(this, getString(R.string.cmmn_requ_perm) + "(" + permission[i] + ")");
                        }
                    }
                }

                break;
            }
        }
    }

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
     */
    @Override
    public final boolean onPreferenceChange(Preference preference, Object value) {

        // Returning false tells the framework not to store a new value. No preference in onCreate
        // registers this listener.
        return false;
    }
}
