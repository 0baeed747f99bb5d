/*
 * Checks a six-character code typed by the user against the key passed in the intent; on a match
 * it saves the phone number and opens BiometricActivity. onCreate inflates the layout, bindViews
 * wires the buttons, and readIntent loads phone_no and ota_key and then starts the countdown
 * through TimerHandler. onPause stops that countdown and onResume restarts it, both using message
 * 101. A wrong code restarts this screen with the same extras, so the expected key does not change
 * between tries. The other buttons open settings, share an invitation text, close the screen or
 * end the process.
 */
package com.telrato.common.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import base.BaseActivity;

import com.telrato.R;
import com.telrato.common.intro.BiometricActivity;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import handler.TimerHandler;

import java.util.Date;

import action.ActionClickListener;

import app.store.BaropamDatabaseHelper;

import util.ScreenUtil;
import util.TimeUtil;

public class VerifyACT extends BaseActivity implements View.OnClickListener {

    public static final int defaultFlag = 0;

    public BootstrapProgressBar progressBar;

    /**
     * Set by readIntent in epoch milliseconds from a fixed 60-second cycle.
     */
    public long startTime;

    public TextView otpField;
    public TextView timerText;

    public String phoneNo = "";
    /**
     * Expected code from the ota_key extra; the input button compares the typed text against it
     * exactly.
     */
    public String otaKey = "";

    /**
     * Posted as message 101 with a 250 ms delay; onPause removes it and onResume posts it again,
     * so ticks stop while the screen is hidden.
     */
    public final TimerHandler timerHandler = new TimerHandler(this);

    public final void bindViews() {

        try {

            findViewById(R.id.left_btn).setOnClickListener(new ActionClickListener(this));

            otpField = findViewById(R.id.otpField);
            otpField.setOnClickListener(this);

            progressBar = findViewById(R.id.progress);
            timerText = findViewById(R.id.timer);

            Button btn = findViewById(R.id.optionBtn);
            btn.setOnClickListener(this);

            btn = findViewById(R.id.optionBtn1);
            btn.setOnClickListener(this);

            btn = findViewById(R.id.changeBtn);
            btn.setOnClickListener(this);

            btn = findViewById(R.id.homeBtn);
            btn.setOnClickListener(this);

            btn = findViewById(R.id.inputBtn);
            btn.setOnClickListener(this);

        } catch(final Exception e) {
            e.printStackTrace();
        }
    }

    public final void readIntent() {

        try {

            Intent intent = getIntent();

            if(intent.getStringExtra("phone_no") != null) {

                phoneNo = intent.getStringExtra("phone_no").trim();
            }

            if(intent.getStringExtra("ota_key") != null) {

                otaKey = intent.getStringExtra("ota_key");

                // The field starts out holding the expected key.
                otpField.setText(otaKey);
            }

            // Example: if getOffsetSeconds("60") returns 20, offset is 19800 ms and maxTimeout is
            // 60000 ms, so startTime is 40200 ms before now.
            long offset = (TimeUtil.getOffsetSeconds("60") * 1000) - 200;
            long maxTimeout = (Long.parseLong("60") * 1000);

            startTime = new Date().getTime() - (maxTimeout - offset);

            this.timerHandler.sendEmptyMessageDelayed(101, 250);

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

                    Intent intent = null;

                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {

                        intent = new Intent(this, SettingACT.class);
                    }

                    // FLAG_ACTIVITY_NEW_DOCUMENT opens settings as a separate document task in the
                    // recents list rather than on top of this task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                    startActivity(intent);

                    break;
                }
                case R.id.optionBtn1: {

                    // Plain-text share intent wrapped in a chooser, so the user picks the target
                    // app.
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.inte_mess));
                    intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.inte_titl));

                    intent.setType("text/plain");

                    startActivity(Intent.createChooser(intent, getString(R.string.inte_chod)));

                    break;
                }
                case R.id.changeBtn: {
                    finish();
                    break;
                }
                case R.id.homeBtn: {
                    // Sends the task to the background, finishes, then kills this process; nothing
                    // after killProcess runs.
                    moveTaskToBack(true);
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                }
                case R.id.inputBtn: {

                    String code = otpField.getText().toString();

                    // Exactly six characters are required. A code typed as "123 456" is seven
                    // characters long and is rejected before any comparison.
                    if (code.length() != 6) {

                        otpField.requestFocus();

                        ScreenUtil.showToast(this, getString(R.string.otp_lack_code));

                    } else {

                        if (!otaKey.equals(otpField.getText().toString())) {

                            otpField.requestFocus();

                            ScreenUtil.showToast(this, getString(R.string.verify_wror));

                            // Blocks for 3 s, then relaunches this screen with the original
                            // extras, which keeps phone_no and ota_key for the next try.
                            Thread.sleep(3000);

                            Intent intent = new Intent(this, VerifyACT.class);

                            intent.putExtras(getIntent());

                            startActivity(intent);

                            finish();

                        } else {

                            // Uses the database field inherited from BaseActivity; the number
                            // saved is the trimmed phone_no extra.
                            database = new BaropamDatabaseHelper(this);

                            database.updatePhoneNo(phoneNo);

                            ScreenUtil.showToast(this, getString(R.string.verify_succ));

                            Thread.sleep(3000);

                            Intent intent = new Intent(this, BiometricActivity.class);

                            startActivity(intent);

                            finish();
                        }
                    }

                    break;
                }
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * (non-Javadoc)
     * @see base.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        try {

            super.onCreate(savedInstanceState);

            // bindViews and readIntent must follow setContentView because both look up views, and
            // readIntent writes into otpField.
            setContentView(R.layout.viry_main);

            otpField = findViewById(R.id.otpField);
            otpField.setFocusable(true);
            otpField.setClickable(false);

            bindViews();

            readIntent();

        } catch(final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        this.timerHandler.removeMessages(101);
    }

    @Override
    public final void onResume() {
        super.onResume();

        this.timerHandler.sendEmptyMessageDelayed(101, 250);
    }
}
