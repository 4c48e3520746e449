/*
 * Stand-in for AndroidX's window-decor action bar, which no reachable registry serves: the
 * action bar that the window's theme gives the activity.
 */
package e;

import android.app.ActionBar;

import androidx.lifecycle.m0_2;

public final class b1_2 extends m0_2 {
    public final ActionBar n;

    public b1_2(final ActionBar actionBar) {
        this.n = actionBar;
    }

    /** A replaced window action bar is no longer shown. */
    @Override
    public void D() {
        n.hide();
    }
}
