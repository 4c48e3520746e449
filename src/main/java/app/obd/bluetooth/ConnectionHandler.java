/*
 * Turns connection events into activity updates on the looper it is given: variant 0 serves the
 * Bluetooth client and variant 1 the Wi-Fi client. Both read msg.what as 2 for received bytes, 6
 * for connected, 7 for failed and 8 for lost, and set buttons, menu items and status to match. The
 * dialog constructor sets variant 2, which forwards dialog button clicks and dismissals posted as
 * messages. The target's type must match the variant, because each branch casts target without
 * checking.
 */
package app.obd.bluetooth;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.zendeno.elm327identifier.Main;
import com.zendeno.elm327identifier.R;

import java.lang.ref.WeakReference;

public final class ConnectionHandler extends Handler {
    /**
     * 0 means Bluetooth events and 1 means Wi-Fi events, both with a Main target; only the dialog
     * constructor sets 2.
     */
    public final int variant;
    /**
     * Holds the Main activity itself for variants 0 and 1, but a WeakReference to the dialog for
     * variant 2.
     */
    public final Object target;


    /**
     * The variant passed here must be 0 or 1, because the default branch casts target to a
     * WeakReference.
     */
    public ConnectionHandler(Main activity, Looper looper, int variant) {
        super(looper);
        this.variant = variant;
        target = activity;
    }

    /**
     * The no-argument Handler constructor binds to the calling thread's looper. The weak reference
     * keeps a queued message from holding the dialog in memory.
     */
    public ConnectionHandler(DialogInterface diBack) {
        super();
        variant = 2;
        target = new WeakReference<>(diBack);
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (variant) {
            case 0:
                switch (msg.what) {
                    case 2:// bytes read
                        // arg1 holds the number of valid bytes in the buffer, and only those bytes
                        // are decoded with the default charset. For example, a 1024-byte buffer
                        // with arg1 = 3 gives a three-character string.
                        String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                        Main.appendResponse((Main) target, readMessage);
                        break;
                    // The first status text is overwritten a few lines later by the "connected to
                    // … scan running" text. The scan itself starts when scanStartTask runs 1500 ms
                    // after this message.
                    case 6:// connected
                        ((Main) target).statusText.setText(((Main) target).deviceName + " " + ((Main) target).getResources().getString(R.string.connected));
                        ((Main) target).connectDisconnectButton.setEnabled(true);
                        ((Main) target).connectDisconnectButton.setText(((Main) target).getResources().getString(R.string.disconnect));
                        ((Main) target).connectMenuItem.setEnabled(true);
                        ((Main) target).connectMenuItem.setTitle(((Main) target).getResources().getString(R.string.disconnect2));
                        ((Main) target).rescanButton.setEnabled(false);
                        ((Main) target).rescanMenuItem.setEnabled(false);
                        ((Main) target).resultsMenuItem.setEnabled(false);
                        ((Main) target).showResultsButton.setEnabled(false);
                        ((Main) target).statusText.setText(((Main) target).getResources().getString(R.string.connected_to, ((Main) target).deviceName) + ((Main) target).getResources().getString(R.string.scan_running));
                        ((Main) target).scanStartHandler.postDelayed(((Main) target).scanStartTask, 1500L);
                        break;
                    // The connect controls are enabled again so the user can retry. The toast is
                    // skipped while the activity is finishing.
                    case 7:// connection failed
                        if (!((Main) target).isFinishing()) {
                            Toast.makeText(((Main) target).getApplicationContext(), R.string.unable_to_connect_to_selected_device, Toast.LENGTH_LONG).show();
                        }
                        ((Main) target).connectDisconnectButton.setEnabled(true);
                        ((Main) target).connectMenuItem.setEnabled(true);
                        ((Main) target).rescanButton.setEnabled(false);
                        ((Main) target).rescanMenuItem.setEnabled(false);
                        ((Main) target).resultsMenuItem.setEnabled(false);
                        ((Main) target).showResultsButton.setEnabled(false);
                        ((Main) target).statusText.setText(((Main) target).getResources().getString(R.string.unable_to_connect));
                        // The client is stopped only when it exists, so a failure reported before
                        // it was created does nothing here.
                        if (((Main) target).bluetoothClient != null) {
                            ((Main) target).bluetoothClient.stop();
                        }
                        break;
                    // The client is stopped and the label returns to the connect text, so the next
                    // click of that button offers the connection-type choice again.
                    case 8:// connection lost
                        if (!((Main) target).isFinishing()) {
                            Toast.makeText(((Main) target).getApplicationContext(), R.string.disconnected2, Toast.LENGTH_LONG).show();
                        }
                        if (((Main) target).bluetoothClient != null) {
                            ((Main) target).bluetoothClient.stop();
                        }
                        ((Main) target).connectDisconnectButton.setText(((Main) target).getResources().getString(R.string.connect));
                        ((Main) target).connectMenuItem.setTitle(((Main) target).getResources().getString(R.string.connect2));
                        ((Main) target).rescanButton.setEnabled(false);
                        ((Main) target).rescanMenuItem.setEnabled(false);
                        ((Main) target).resultsMenuItem.setEnabled(false);
                        ((Main) target).statusText.setText(((Main) target).getResources().getString(R.string.unconnected));
                        ((Main) target).resetResults();
                        break;
                }
                break;
            // Mirrors variant 0 but acts on wifiClient. A failure also shows the error text the
            // client passes along.
            case 1:
                switch (msg.what) {
                    case 2:// bytes read
                        String readMessage = new String((byte[]) msg.obj, 0, msg.arg1);
                        Main.appendResponse((Main) target, readMessage);
                        break;
                    case 6:// connected
                        ((Main) target).statusText.setText(((Main) target).deviceName + " " + ((Main) target).getResources().getString(R.string.connected));
                        ((Main) target).connectDisconnectButton.setEnabled(true);
                        ((Main) target).connectDisconnectButton.setText(((Main) target).getResources().getString(R.string.disconnect));
                        ((Main) target).connectMenuItem.setEnabled(true);
                        ((Main) target).connectMenuItem.setTitle(((Main) target).getResources().getString(R.string.disconnect2));
                        ((Main) target).rescanButton.setEnabled(false);
                        ((Main) target).rescanMenuItem.setEnabled(false);
                        ((Main) target).resultsMenuItem.setEnabled(false);
                        ((Main) target).showResultsButton.setEnabled(false);
                        ((Main) target).statusText.setText(((Main) target).getResources().getString(R.string.connected_to, ((Main) target).deviceName) + ((Main) target).getResources().getString(R.string.scan_running));
                        ((Main) target).scanStartHandler.postDelayed(((Main) target).scanStartTask, 1500L);
                        break;
                    case 7:// connection failed
                        if (!((Main) target).isFinishing()) {
                            // Reads the detail string from the message's Bundle. If the key is
                            // absent, getString returns null and the toast shows "(null)".
                            String message = msg.getData().getString("connection_error");
                            Toast.makeText(((Main) target).getApplicationContext(), ((Main) target).getResources().getString(R.string.unable_to_connect_to_selected_device) + "(" + message + ")", Toast.LENGTH_LONG).show();
                            ((Main) target).connectDisconnectButton.setEnabled(true);
                            ((Main) target).connectMenuItem.setEnabled(true);
                            ((Main) target).rescanButton.setEnabled(false);
                            ((Main) target).rescanMenuItem.setEnabled(false);
                            ((Main) target).resultsMenuItem.setEnabled(false);
                            ((Main) target).showResultsButton.setEnabled(false);
                            ((Main) target).statusText.setText(((Main) target).getResources().getString(R.string.unable_to_connect));
                            // Unlike the Bluetooth branch, every UI reset and the client stop in
                            // this case run only while the activity is not finishing.
                            if (((Main) target).wifiClient != null) {
                                ((Main) target).wifiClient.stop();
                            }
                        }
                        break;
                    case 8:// connection lost
                        if (!((Main) target).isFinishing()) {
                            Toast.makeText(((Main) target).getApplicationContext(), R.string.disconnected2, Toast.LENGTH_LONG).show();
                        }
                        if (((Main) target).wifiClient != null) {
                            ((Main) target).wifiClient.stop();
                        }
                        ((Main) target).connectDisconnectButton.setText(((Main) target).getResources().getString(R.string.connect));
                        ((Main) target).connectMenuItem.setTitle(((Main) target).getResources().getString(R.string.connect2));
                        ((Main) target).rescanButton.setEnabled(false);
                        ((Main) target).rescanMenuItem.setEnabled(false);
                        ((Main) target).resultsMenuItem.setEnabled(false);
                        ((Main) target).statusText.setText(((Main) target).getResources().getString(R.string.unconnected));
                        ((Main) target).resetResults();
                        break;
                }
                break;
            // msg.what carries one of the DialogInterface button constants (-1, -2 or -3) and
            // msg.obj the listener to call. The value 1 instead means that obj is a dialog to
            // dismiss, and it cannot clash with those negative constants.
            default:
                switch (msg.what) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_POSITIVE:
                        ((DialogInterface.OnClickListener) msg.obj).onClick(((WeakReference<DialogInterface>) target).get(), msg.what);
                        break;
                    case 1:
                        ((DialogInterface) msg.obj).dismiss();
                        break;
                }
        }
    }
}
