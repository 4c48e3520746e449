/*
 * Stand-in for AndroidX core's ContextCompat colour lookup, which no reachable registry
 * serves; the platform's Context does the work.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Build;

public final class ContextCompat {

    private ContextCompat() {
    }

    /** The colour value of the resource id, in the context's theme. */
    @SuppressWarnings("deprecation")
    public static int getColor(final Context context, final int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }
}
