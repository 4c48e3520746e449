/*
 * Stand-in for AndroidX's FragmentManager, which no reachable registry serves: the fragments
 * added to one activity, with their tags.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;

public final class n0_2 {
    public final Activity activity;
    public final ArrayList<r_2> added = new ArrayList<>();
    /** The id the next transaction put on the back stack gets. */
    public int nextBackStackId = 0;

    public n0_2(final Activity activity) {
        this.activity = activity;
    }

    /** Whether fragment logging at level is on. */
    public static boolean E(final int level) {
        return Log.isLoggable("FragmentManager", level);
    }

    /** The added fragment with the tag, or null. */
    public r_2 A(final String tag) {
        for (final r_2 fragment : added) {
            if (tag != null && tag.equals(fragment.tag)) {
                return fragment;
            }
        }
        return null;
    }
}
