package create;

import com.telrato.pam.info.PAMCreateACT;

/**
 * PAMCreateACT's back: sends the output commands, closes the connections and ends the screen.
 */
public final class BackPressRunnable implements Runnable {
    public final PAMCreateACT activity;

    public BackPressRunnable(PAMCreateACT activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.applyOutputsAndDisconnect();
        activity.finish();
    }
}
