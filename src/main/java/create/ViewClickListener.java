package create;

import android.view.View;

import com.telrato.pam.info.PAMCreateACT;

/**
 * PAMCreateACT's cancel (0) goes back as the back key does; its code label (1) and code (2) show
 * the code again, as the connect button does.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final PAMCreateACT activity;
    public final int mode;

    public ViewClickListener(PAMCreateACT activity, int mode) {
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
