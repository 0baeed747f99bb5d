package create;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.BleGattManager;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.telrato.pam.info.PAMCreateACT;

/**
 * PAMCreateACT's handler. Message 101 ticks the countdown of the code's cycle and shows the next
 * code when the cycle is over; message 1 refreshes the status line with the connected devices.
 */
public final class RefreshHandler extends Handler {
    public final PAMCreateACT activity;

    public RefreshHandler(PAMCreateACT activity) {
        this(activity, Looper.getMainLooper());
    }

    public RefreshHandler(PAMCreateACT activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 101:
                    if (tick(this, activity.baseTime, activity.cycleTime, activity.progressBar)) {
                        // showSecureCode posts the next 101 itself.
                        activity.showSecureCode();
                    }
                    break;
                case 1:
                    activity.statusView.setText(BleGattManager.getInstance(activity).countConnected() + " / " + activity.totalCount);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One countdown tick of a code screen whose cycle began at start: true when the cycle is over,
     * else the progress bar shows the part left and the next tick is posted, one chain at a time.
     */
    public static boolean tick(Handler handler, long start, String cycleTime, BootstrapProgressBar progressBar) {
        long cycle = Long.parseLong(cycleTime) * 1000L;
        long left = cycle - (System.currentTimeMillis() - start);
        if (left <= 0) {
            return true;
        }
        progressBar.setProgress((int) (left * 100 / cycle));
        handler.removeMessages(101);
        handler.sendEmptyMessageDelayed(101, 250);
        return false;
    }
}
