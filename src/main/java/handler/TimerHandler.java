package handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telrato.common.setting.VerifyACT;

/**
 * VerifyACT's countdown: message 101 shows the seconds left of the 60-second cycle and the part
 * left in the progress bar, then posts itself again. At a cycle's end the next one begins.
 */
public final class TimerHandler extends Handler {
    public static final long CYCLE_MILLIS = 60000L;
    public final VerifyACT activity;

    public TimerHandler(VerifyACT activity) {
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 101) {
            return;
        }
        try {
            long now = System.currentTimeMillis();
            activity.startTime += (now - activity.startTime) / CYCLE_MILLIS * CYCLE_MILLIS;
            long left = CYCLE_MILLIS - (now - activity.startTime);
            activity.timerText.setText(String.valueOf((left + 999) / 1000));
            activity.progressBar.setProgress((int) (left * 100 / CYCLE_MILLIS));
        } catch (Exception e) {
            e.printStackTrace();
        }
        removeMessages(101);
        sendEmptyMessageDelayed(101, 250);
    }
}
