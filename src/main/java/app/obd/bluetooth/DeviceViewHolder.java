/*
 * Caches the name and address views of one device row.
 */
package app.obd.bluetooth;

import android.widget.TextView;

public final class DeviceViewHolder {
    public TextView deviceName;
    public TextView macAddress;
}
