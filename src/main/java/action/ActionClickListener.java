package action;

import android.app.Activity;
import android.view.View;

/**
 * The cancel button of a screen: it closes that screen.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final Activity activity;

    public ActionClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
