/*
 * Stand-in for AndroidX's activity delegate, which no reachable registry serves: it keeps the
 * activity's action bar and hands the toolbar that carries the menu to the platform Activity.
 */
package e;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuInflater;
import android.widget.Toolbar;

import androidx.lifecycle.m0_2;

public final class j0_2 {
    /** The host activity. */
    public final Object j_3;
    /** The current action bar, or null. */
    public m0_2 o_3;
    /** The menu inflater of the current action bar, dropped when it changes. */
    public MenuInflater p;
    /** The title when the host is not an activity. */
    public CharSequence q;
    public final MenuHolder m = new MenuHolder();

    /** Holds the toolbar whose menu is the options menu, or null for the window's own. */
    public static final class MenuHolder {
        public Toolbar b;
    }

    public j0_2(final Object host) {
        this.j_3 = host;
    }

    /** Makes sure the action bar that the window's theme gives, if any, is known. */
    public void C() {
        if (o_3 == null && j_3 instanceof Activity) {
            final ActionBar windowActionBar = ((Activity) j_3).getActionBar();
            if (windowActionBar != null) {
                o_3 = new b1_2(windowActionBar);
            }
        }
    }

    /** Makes the held toolbar the activity's action bar and rebuilds the options menu. */
    public void b() {
        if (j_3 instanceof Activity) {
            ((Activity) j_3).setActionBar(m.b);
            ((Activity) j_3).invalidateOptionsMenu();
        }
    }
}
