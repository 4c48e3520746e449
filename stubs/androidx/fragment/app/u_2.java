/*
 * Stand-in for AndroidX's fragment host, which no reachable registry serves: it holds the
 * activity's fragment manager.
 */
package androidx.fragment.app;

import android.app.Activity;

public final class u_2 {
    public final n0_2 T;

    public u_2(final Activity activity) {
        this.T = new n0_2(activity);
    }
}
