package compat;

import android.content.Context;

public final class PermissionUtil {

    /**
     * PERMISSION_GRANTED or PERMISSION_DENIED, as the platform answers.
     */
    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
