package handler;

import callback.ProgressCallback;

import com.telrato.key.info.OTPCreateACT;

/**
 * OTPCreateACT's DeviceListener: a ready device gets the screen's codes (writeEntry).
 */
public final class PamListener extends ProgressCallback {
    public final int mode;

    public PamListener(int mode, OTPCreateACT activity) {
        super(activity::writeEntry, activity::refreshView);
        this.mode = mode;
    }
}
