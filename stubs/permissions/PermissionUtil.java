/*
 * Stand-in for AndroidX's runtime permission helpers (ContextCompat, ActivityCompat), which no
 * reachable registry serves; the platform's Context and Activity do the work.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    public static int checkPermission(final Context context, final String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /**
     * Asks for the permissions; the answer reaches the activity's onRequestPermissionsResult.
     * Before Android M permissions are granted at install, so the answer is given at once.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        final int[] grantResults = new int[permissions.length];
        final PackageManager packageManager = activity.getPackageManager();
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = packageManager.checkPermission(permissions[i], activity.getPackageName());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }
}
