/*
 * Stand-in for androidx.core's ActivityCompat: the permission calls the SDK makes, passed straight
 * to the platform Context/Activity methods (present on every API level this build targets).
 */
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Permissions are not checked for null or empty names, which the androidx method rejects
        // with IllegalArgumentException.
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
