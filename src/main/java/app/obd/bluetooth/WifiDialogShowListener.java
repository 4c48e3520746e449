/*
 * Attaches click handling to the custom Wi-Fi dialog's buttons once it is shown. It holds the
 * activity and both text fields for the click handlers to read.
 */
package app.obd.bluetooth;

import android.content.DialogInterface;
import android.widget.EditText;

import com.zendeno.elm327identifier.Main;

import dialogs.ButtonDialog;

public final class WifiDialogShowListener implements DialogInterface.OnShowListener {
    public final Main activity;
    public final ButtonDialog dialog;
    public final EditText ipText;
    public final EditText portText;

    public WifiDialogShowListener(Main wifiActivity, ButtonDialog wifiDialog, EditText ipText, EditText portText) {
        this.activity = wifiActivity;
        this.dialog = wifiDialog;
        this.ipText = ipText;
        this.portText = portText;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // The buttons are reached through the dialog's controller, and this runs on show. Positive
        // gets variant 0, which validates and connects, and neutral gets variant 1, which
        // dismisses.
        dialog.controller.positiveButton.setOnClickListener(new WifiDialogClickListener(WifiDialogShowListener.this, dialogInterface, 0));
        dialog.controller.neutralButton.setOnClickListener(new WifiDialogClickListener(WifiDialogShowListener.this, dialogInterface, 1));
    }
}
