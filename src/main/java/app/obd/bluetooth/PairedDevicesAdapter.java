/*
 * Feeds paired Bluetooth devices into a list view, one row per device, showing its name and
 * hardware address. The set is copied into a list once at construction, so row positions stay
 * fixed and follow the set's iteration order. A row is inflated only when no recycled view is
 * passed in, and its views are cached in a DeviceViewHolder stored on the view tag.
 */
package app.obd.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zendeno.elm327identifier.R;

import java.util.ArrayList;
import java.util.Set;

public final class PairedDevicesAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList<BluetoothDevice> devices;

    public PairedDevicesAdapter(Context context, Set<BluetoothDevice> set) {
        this.context = context;
        ArrayList<BluetoothDevice> arrayList = new ArrayList<>(set.size());
        this.devices = arrayList;
        arrayList.addAll(set);
    }

    @Override
    public final int getCount() {
        if (this.devices == null) {
            return 0;
        }
        return this.devices.size();
    }

    @Override
    public final Object getItem(int i) {
        if (this.devices == null) {
            return null;
        }
        return this.devices.get(i);
    }

    /**
     * The position doubles as the id, since positions never change after construction.
     */
    @Override
    public final long getItemId(int i) {
        return i;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        DeviceViewHolder deviceViewHolder;
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(R.layout.list_paired_devices, null);
            DeviceViewHolder newHolder = new DeviceViewHolder();
            newHolder.deviceName = view.findViewById(R.id.tvDeviceName);
            newHolder.macAddress = view.findViewById(R.id.tvMacAddress);
            view.setTag(newHolder);
            deviceViewHolder = newHolder;
        } else {
            // A recycled view already carries the holder set when it was inflated.
            deviceViewHolder = (DeviceViewHolder) view.getTag();
        }
        deviceViewHolder.deviceName.setText(this.devices.get(i).getName());
        deviceViewHolder.macAddress.setText(this.devices.get(i).getAddress());
        return view;
    }
}
