package handler;

import callback.ProgressCallback;

import com.telrato.key.info.OTPCreateACT;

/**
 * OTPCreateACT's DeviceListener: a ready device gets the screen's codes (writeCodes).
 */
public final class PamListener extends ProgressCallback {

    public PamListener(OTPCreateACT activity) {
        super(activity::writeCodes, activity::refreshView);
    }
}
