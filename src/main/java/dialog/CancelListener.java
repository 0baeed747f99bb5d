package dialog;

import android.content.DialogInterface;

/**
 * The No of a confirm dialog: it only dismisses the dialog.
 */
public final class CancelListener implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
