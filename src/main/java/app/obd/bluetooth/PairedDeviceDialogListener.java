package app.obd.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the paired device chosen in PairedDevicesDialog.
 */
public interface PairedDeviceDialogListener {
    void onDeviceSelected(BluetoothDevice device);
}
