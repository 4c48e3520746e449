/*
 * Stand-in for two AndroidX classes that share this name here, which no reachable registry
 * serves: an activity's fragment controller (b is its u_2 host) and the alert dialog builder
 * (b is its dialogs.DialogParams, a() builds a dialogs.ButtonDialog).
 */
package androidx.fragment.app;

import android.content.Context;

import dialogs.ButtonDialog;
import dialogs.DialogParams;

public final class l_2 {
    public final Object b;

    /** A fragment controller over the host. */
    public l_2(final u_2 host) {
        this.b = host;
    }

    /** A dialog builder in the context. */
    public l_2(final Context context) {
        this.b = new DialogParams(context);
    }

    /** Sets the dialog's title. */
    public l_2 c(final CharSequence title) {
        ((DialogParams) b).title = title;
        return this;
    }

    /** Builds the dialog from the parameters set so far. */
    public ButtonDialog a() {
        final DialogParams params = (DialogParams) b;
        return new ButtonDialog(params.context, params);
    }
}
