/*
 * Stand-in for AndroidX's AppCompatActivity, which no reachable registry serves: a platform
 * Activity with its fragment controller n and its delegate l().
 */
package e;

import android.app.Activity;

import androidx.fragment.app.u_2;

public class l_2 extends Activity {
    public final androidx.fragment.app.l_2 n = new androidx.fragment.app.l_2(new u_2(this));
    public j0_2 delegate;

    /** The activity's delegate, made on first use. */
    public j0_2 l() {
        if (delegate == null) {
            delegate = new j0_2(this);
        }
        return delegate;
    }
}
