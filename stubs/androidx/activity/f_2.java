/*
 * Stand-in for the AndroidX toast helper, which no reachable registry serves; the platform's
 * Toast does the work.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

public final class f_2 {

    private f_2() {
    }

    /** Shows the activity's string resId as a toast in context for duration. */
    public static void l(final Activity activity, final int resId, final Context context, final int duration) {
        Toast.makeText(context, activity.getResources().getString(resId), duration).show();
    }
}
