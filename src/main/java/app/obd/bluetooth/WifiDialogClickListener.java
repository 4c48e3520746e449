/*
 * Handles the custom Wi-Fi dialog's buttons: variant 0 validates the typed address and connects,
 * and any other variant just closes the dialog. It reads the fields and the activity through the
 * owning show listener.
 */
package app.obd.bluetooth;

import android.content.DialogInterface;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.zendeno.elm327identifier.Main;
import com.zendeno.elm327identifier.R;

public final class WifiDialogClickListener implements View.OnClickListener {
    public final int variant;
    public final WifiDialogShowListener owner;
    public final DialogInterface dialog;

    public WifiDialogClickListener(WifiDialogShowListener owner, DialogInterface dialog, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:// wifi dialog click
                // Both values are stored before validation, so the typed port is kept for the next
                // opening even when the address is rejected.
                Main.customWifiAddress = owner.ipText.getText().toString();
                Main.customWifiPort = owner.portText.getText().toString();
                if (Patterns.IP_ADDRESS.matcher(Main.customWifiAddress).matches()) {
                    Main.wifiAddress = Main.customWifiAddress;
                    Main.wifiPort = Main.customWifiPort;
                    owner.activity.usingWifi = true;
                    Main.connectByType(owner.activity, "WIFI");
                    dialog.dismiss();
                } else {
                    // On a rejected address the dialog stays open, and the stored custom address
                    // falls back to the default for the next time the dialog opens.
                    Main.customWifiAddress = "192.168.0.10";
                    if (!owner.activity.isFinishing()) {
                        Toast.makeText(owner.activity.getApplicationContext(), R.string.ip_address_wrong, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                dialog.dismiss();
        }
    }
}
