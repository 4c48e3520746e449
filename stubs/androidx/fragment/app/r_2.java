/*
 * Stand-in for AndroidX's Fragment, which no reachable registry serves. Only dialog fragments are
 * used, so a fragment here is attached to its activity and gives the view it shows.
 */
package androidx.fragment.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class r_2 {
    /** Set by n(Activity) when the fragment has handled its attach. */
    public boolean C;
    /** The tag the fragment was added under. */
    public String tag;
    /** The manager holding the fragment while it is added, else null. */
    public n0_2 manager;

    /** Called when the fragment is attached to its activity. */
    public abstract void n(Activity activity);

    /** Gives the fragment's view. */
    public abstract View o(LayoutInflater layoutInflater, ViewGroup viewGroup);

    /** Called by a committed transaction that adds the fragment. */
    public void attach(final n0_2 fragmentManager, final String fragmentTag) {
        this.manager = fragmentManager;
        this.tag = fragmentTag;
        n(fragmentManager.activity);
    }

    /** Called by a committed transaction that removes the fragment. */
    public void detach() {
        this.manager = null;
    }
}
