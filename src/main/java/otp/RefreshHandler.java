package otp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.BleGattManager;

import com.telrato.key.info.OTPCreateACT;

/**
 * OTPCreateACT's handler. Message 101 ticks the countdown of the code's cycle and shows the next
 * code when the cycle is over; message 1 refreshes the status line with the connected devices.
 */
public final class RefreshHandler extends Handler {
    public final OTPCreateACT activity;

    public RefreshHandler(OTPCreateACT activity) {
        this(activity, Looper.getMainLooper());
    }

    public RefreshHandler(OTPCreateACT activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 101:
                    if (create.RefreshHandler.tick(this, activity.startTime, activity.cycleTime, activity.progressBar)) {
                        // showOtp posts the next 101 itself.
                        activity.showOtp();
                    }
                    break;
                case 1:
                    activity.statusText.setText(BleGattManager.getInstance(activity).countConnected() + " / " + activity.outCount);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
