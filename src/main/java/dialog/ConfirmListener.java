package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.telrato.common.setting.SettingACT;
import com.telrato.pam.info.PAMUpdateACT;

import app.store.BaropamDatabaseHelper;

/**
 * The Yes of a confirm dialog. Mode 2 (SettingACT) puts the settings back to their first values;
 * mode 4 (PAMUpdateACT) deletes the registration being edited. Either closes its screen.
 */
public final class ConfirmListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final int mode;

    public ConfirmListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaropamDatabaseHelper database = new BaropamDatabaseHelper(activity);
        switch (mode) {
            case 2:
                database.updateSetInfo("kr", "N", "all", "N", "N", "90");
                ((SettingACT) activity).settingActivity.finish();
                break;
            case 4:
                database.deleteServerInfo(((PAMUpdateACT) activity).dialogOwner.regDate);
                activity.finish();
                break;
            default:
                break;
        }
    }
}
