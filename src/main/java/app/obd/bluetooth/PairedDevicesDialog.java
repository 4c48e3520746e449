/*
 * A dialog fragment that lists paired devices through the adapter placed in its adapter field.
 * Item clicks go to an ItemClickListener built with this dialog. The host activity is captured as
 * the listener when the fragment attaches, before the view is created.
 */
package app.obd.bluetooth;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zendeno.elm327identifier.R;

import listeners.ItemClickListener;

public class PairedDevicesDialog extends DialogFragment {
    public PairedDevicesAdapter adapter;
    public PairedDeviceDialogListener listener;

    /** The host activity must act as the dialog's listener. */
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach, with a message naming
            // the activity.
            this.listener = (PairedDeviceDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement PairedDeviceDialogListener of PairedDevicesDialog class.");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View inflate = layoutInflater.inflate(R.layout.dialog_paired_devices, viewGroup, false);
        ListView listView = inflate.findViewById(R.id.listView);
        // adapter is read here, so it must be set before the view is created for any devices to
        // show.
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new ItemClickListener(1, this));
        getDialog().setTitle(R.string.paired_devices);
        return inflate;
    }
}
