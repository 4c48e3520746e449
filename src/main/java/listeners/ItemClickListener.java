package listeners;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

import app.obd.bluetooth.PairedDevicesDialog;

/**
 * Variant 1 hands the tapped paired device to the PairedDevicesDialog's listener.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    public final int variant;
    public final Object target;

    public ItemClickListener(int variant, Object target) {
        this.variant = variant;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (variant) {
            case 1:// paired device tapped
                // The device is handed on before the dialog is dismissed.
                PairedDevicesDialog dialog = (PairedDevicesDialog) target;
                dialog.listener.onDeviceSelected((BluetoothDevice) dialog.adapter.getItem(position));
                dialog.dismiss();
                break;
        }
    }
}
