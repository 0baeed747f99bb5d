package permission;

import android.app.Activity;

public final class PermissionHelper {

    /**
     * Asks the platform for the permissions; the answer comes to onRequestPermissionsResult.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
