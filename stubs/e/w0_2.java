/*
 * Stand-in for AndroidX's toolbar action bar, which no reachable registry serves: a Toolbar with
 * the activity's title, whose menu the activity shows once j0_2.b() makes it the action bar.
 */
package e;

import android.widget.Toolbar;

import androidx.lifecycle.m0_2;

public final class w0_2 extends m0_2 {
    /** The toolbar that carries the title and the options menu. */
    public final Toolbar n;
    public final j0_2.MenuHolder holder;

    public w0_2(final Toolbar toolbar, final CharSequence title, final j0_2.MenuHolder menuHolder) {
        this.n = toolbar;
        this.holder = menuHolder;
        toolbar.setTitle(title);
    }

    /** A replaced toolbar no longer carries the options menu. */
    @Override
    public void D() {
        if (holder.b == n) {
            holder.b = null;
        }
    }
}
