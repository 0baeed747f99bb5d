package action;

import android.app.Activity;
import android.view.View;

/**
 * The cancel button of a screen: it closes that screen. mode tells the screens apart.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final Activity activity;

    public ActionClickListener(int mode, Activity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
