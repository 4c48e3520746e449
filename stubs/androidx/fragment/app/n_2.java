/*
 * Stand-in for AndroidX's DialogFragment, which no reachable registry serves: once added, it shows
 * a platform Dialog holding the fragment's view; removing the fragment dismisses the dialog, and
 * dismissing the dialog removes the fragment.
 */
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public abstract class n_2 extends r_2 implements DialogInterface.OnDismissListener {
    /** The dialog shown while the fragment is added. */
    public Dialog b0;
    /** Style and theme of the dialog; theme 0 takes the activity's dialog theme. */
    public int U;
    public int V;
    /** The back-stack id of the transaction that showed the dialog. */
    public int Y = -1;
    /** Whether the view was destroyed, the dialog dismissed, and shown by the fragment itself. */
    public boolean c0;
    public boolean d0;
    public boolean e0;

    @Override
    public void attach(final n0_2 fragmentManager, final String fragmentTag) {
        super.attach(fragmentManager, fragmentTag);
        b0 = new Dialog(fragmentManager.activity, V);
        final View view = o(LayoutInflater.from(b0.getContext()), null);
        if (view != null) {
            b0.setContentView(view);
        }
        b0.setOnDismissListener(this);
        d0 = false;
        b0.show();
    }

    @Override
    public void detach() {
        super.detach();
        d0 = true;
        if (b0 != null && b0.isShowing()) {
            b0.dismiss();
        }
    }

    /** Dismisses the dialog, which removes the fragment. */
    public void dismiss() {
        if (b0 != null) {
            b0.dismiss();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        c0 = true;
        if (manager != null) {
            final a_2 transaction = new a_2(manager);
            transaction.i(this);
            transaction.d(true);
        }
    }
}
