/*
 * Stand-in for AndroidX core's colour lookup (ContextCompat.getColor), which no reachable registry
 * serves; the platform's Context does the work.
 */
package o;

import android.content.Context;
import android.os.Build;

public final class d_2 {

    private d_2() {
    }

    /** The colour value of the resource id, in the context's theme. */
    @SuppressWarnings("deprecation")
    public static int b(final Context context, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
