package otp;

import android.view.View;

import com.telrato.key.info.OTPCreateACT;

/**
 * OTPCreateACT's back button (0) goes back as the back key does; its label (1) and code (2) show
 * the code again, as the next button does.
 */
public final class OtpClickListener implements View.OnClickListener {
    public final OTPCreateACT activity;
    public final int mode;

    public OtpClickListener(OTPCreateACT activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        if (mode == 0) {
            activity.onBackPressed();
        } else {
            activity.onClick(activity.nextButton);
        }
    }
}
