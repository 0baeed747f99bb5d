package otp;

import com.telrato.key.info.OTPCreateACT;

/**
 * OTPCreateACT's back: sends the output commands, closes the connections and ends the screen.
 */
public final class ExitRunnable implements Runnable {
    public final OTPCreateACT activity;

    public ExitRunnable(OTPCreateACT activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.applyOutputsAndDisconnect();
        activity.finish();
    }
}
