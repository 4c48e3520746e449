/*
 * Stand-in for AndroidX's ActionBar, which no reachable registry serves.
 */
package androidx.lifecycle;

public abstract class m0_2 {

    /** Called when another action bar replaces this one. */
    public abstract void D();
}
