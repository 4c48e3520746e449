/*
 * Dismisses the dialog when the Back key is released, and returns true for every key so none
 * reaches the dialog's default key handling.
 */
package app.obd.bluetooth;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class BackKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            dialogInterface.dismiss();
        }
        return true;
    }
}
