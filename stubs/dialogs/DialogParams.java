/*
 * Stand-in for the parameters of AndroidX's alert dialog builder, which no reachable registry
 * serves: what a dialogs.ButtonDialog shows.
 */
package dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class DialogParams {
    public final Context context;
    public CharSequence title;
    public CharSequence message;
    public View view;
    public boolean cancelable = true;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence neutralButtonText;
    public DialogInterface.OnClickListener neutralButtonListener;
    public DialogInterface.OnKeyListener onKeyListener;
    /** The list shown, and the listener told the position of the item tapped. */
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemListener;

    public DialogParams(final Context context) {
        this.context = context;
    }
}
