/*
 * Stand-in for AndroidX's fragment transaction, which no reachable registry serves: removals and
 * additions recorded in order, carried out on the manager at commit.
 */
package androidx.fragment.app;

import java.util.ArrayList;

public final class a_2 {
    public final n0_2 manager;
    public final ArrayList<r_2> removals = new ArrayList<>();
    public final ArrayList<r_2> additions = new ArrayList<>();
    public final ArrayList<String> tags = new ArrayList<>();
    /** Whether the commit goes on the back stack, whether it may, and its name. */
    public boolean g;
    public boolean h = true;
    public String i;

    public a_2(final n0_2 fragmentManager) {
        this.manager = fragmentManager;
    }

    /** Removes the fragment. */
    public a_2 i(final r_2 fragment) {
        removals.add(fragment);
        return this;
    }

    /** Adds the fragment under the tag; containerId 0 means it has no container view. */
    public a_2 e(final int containerId, final r_2 fragment, final String tag) {
        additions.add(fragment);
        tags.add(tag);
        return this;
    }

    /** Carries out the transaction; gives its back-stack id, or -1 when it is not on the stack. */
    public int d(final boolean allowStateLoss) {
        for (final r_2 fragment : removals) {
            if (manager.added.remove(fragment)) {
                fragment.detach();
            }
        }
        for (int j = 0; j < additions.size(); j++) {
            final r_2 fragment = additions.get(j);
            manager.added.add(fragment);
            fragment.attach(manager, tags.get(j));
        }
        return g ? manager.nextBackStackId++ : -1;
    }
}
