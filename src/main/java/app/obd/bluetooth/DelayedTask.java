/*
 * Runs the activity's delayed and polling steps, each picked by variant. Variant 0 injects a
 * timeout response, 1 re-enables the connect controls, 2 sends the reset command, 3 and 4 wait for
 * Wi-Fi or Bluetooth to turn on, and any other value waits for a Wi-Fi connection and then starts
 * the socket thread. The polling variants repost the activity's matching task on its handler and
 * keep their retry counters on the activity. They reset that counter when they finish, so the next
 * poll starts from zero.
 */
package app.obd.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiInfo;
import android.os.SystemClock;
import android.widget.Toast;

import com.zendeno.elm327identifier.Main;
import com.zendeno.elm327identifier.R;

public final class DelayedTask implements Runnable {

    /**
     * 0 timeout, 1 re-enable the connect controls, 2 send the reset command, 3 Wi-Fi enable poll,
     * 4 Bluetooth enable poll, any other value Wi-Fi connect.
     */
    public final int variant;
    public final Main activity;

    public DelayedTask(Main activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                // This acts only while a reply is still awaited. It blocks the running thread for
                // 250 ms and then feeds a synthetic "TIMEOUT?>" text through the same path as real
                // received bytes.
                if (activity.responsePending) {
                    SystemClock.sleep(250);
                    Main.appendResponse(activity, "TIMEOUT?>");
                }
                break;
            case 1:
                activity.connectDisconnectButton.setEnabled(true);
                activity.connectMenuItem.setEnabled(true);
                break;
            case 2:
                // send reset command
                activity.sendCommand(activity.resetCommand);
                break;
            case 3:
                // This polls once a second. The counter goes from 0 to 5, so the radio gets about
                // six checks, roughly 5 s, before the failure path runs. If the radio is on at,
                // say, the third check, the counter resets and the connection check runs 100 ms
                // later.
                if (!activity.wifiManager.isWifiEnabled() && (activity.wifiEnableRetries < 5)) {
                    activity.wifiEnableRetries++;
                    activity.wifiEnableHandler.postDelayed(activity.wifiEnableTask, 1000);
                } else {
                    activity.wifiEnableRetries = 0;
                    if (activity.wifiManager.isWifiEnabled()) {
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity.getApplicationContext(), R.string.wifi_enabled_by_app, Toast.LENGTH_LONG).show();
                        }
                        activity.wifiCheckHandler.postDelayed(activity.wifiCheckTask, 100);
                    } else {
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity.getApplicationContext(), R.string.unable_to_start_wifi2, Toast.LENGTH_LONG).show();
                        }
                        activity.statusText.setText(activity.getResources().getString(R.string.unable_to_start_wifi));
                    }
                }
                break;
            case 4:
                // This polls every 300 ms for up to 30 retries, about 9 s. The wait dialog appears
                // only when the counter reaches exactly 3, so a quick power-up never shows it.
                if ((activity.bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) && (activity.bluetoothEnableRetries < 30)) {
                    activity.bluetoothEnableRetries++;
                    if (activity.bluetoothEnableRetries == 3) {
                        activity.progressDialog.setTitle(activity.getResources().getString(R.string.bluetooth_interface));
                        activity.progressDialog.setMessage(activity.getResources().getString(R.string.wait_for_bluetooth));
                        activity.progressDialog.show();
                    }
                    activity.bluetoothEnableHandler.postDelayed(activity.bluetoothEnableTask, 300);
                } else {
                    activity.bluetoothEnableRetries = 0;
                    // The dialog is dismissed on both outcomes, including when it was never shown.
                    // The final decision uses isEnabled rather than the state value polled above.
                    activity.progressDialog.dismiss();
                    if (activity.bluetoothAdapter.isEnabled()) {
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity.getApplicationContext(), R.string.bt_enabled_by_app, Toast.LENGTH_LONG).show();
                        }
                        activity.showBondedDevices();
                    } else {
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity.getApplicationContext(), R.string.unable_to_start_bt2, Toast.LENGTH_LONG).show();
                        }
                        activity.statusText.setText(activity.getResources().getString(R.string.unable_to_start_bt));
                    }
                }
                break;
            default:
                // The status text is set again on every poll.
                activity.statusText.setText(activity.getResources().getString(R.string.connecting_to_wifi));
                // This uses the same five-retry, one-second pattern as variant 3, with its own
                // counter.
                if (!activity.isWifiConnected() && (activity.wifiCheckRetries < 5)) {
                    activity.wifiCheckRetries++;
                    activity.wifiCheckHandler.postDelayed(activity.wifiCheckTask, 1000);
                } else {
                    activity.wifiCheckRetries = 0;
                    if (activity.isWifiConnected()) {
                        if (activity.wifiManager.isWifiEnabled()) {
                            // Wifi is enabled
                            WifiInfo wifiInfo = activity.wifiManager.getConnectionInfo();
                            // A network id of -1 means the device is not associated with any
                            // access point.
                            if (wifiInfo.getNetworkId() == -1) {
                                // Not connected to an access point
                                activity.deviceName = "UNKNOWN_NAME";
                            } else {
                                // Connected to an access point
                                activity.deviceName = wifiInfo.getSSID();  // Get Access Point Name
                                // getSSID can return the name wrapped in double quotes, and they
                                // are stripped here. For example, "\"MyNet\"" becomes MyNet, and a
                                // name that is empty after stripping becomes NO_NAME.
                                activity.deviceName = activity.deviceName.replace("\"", "");
                                if (activity.deviceName.length() == 0) {
                                    activity.deviceName = "NO_NAME";
                                }
                            }
                        }
                        // The client is created once and reused on later attempts; it reports to
                        // the activity's wifiConnectionHandler.
                        if (activity.wifiClient == null) {
                            activity.wifiClient = new WifiService(activity.wifiConnectionHandler);
                        }
                        WifiService wifiClient = activity.wifiClient;
                        // Holding the client's lock makes the thread cleanup, the state change and
                        // the new thread's start one step with respect to other code that
                        // synchronizes on the client.
                        synchronized (wifiClient) {
                            // cancel any running attempt before starting a new connection
                            if (wifiClient.state == 3) {
                                SocketThread connectThread = wifiClient.connectThread;
                                if (connectThread != null) {
                                    connectThread.cancel();
                                    wifiClient.connectThread = null;
                                }
                            }
                            ConnectedThread connectedThread = wifiClient.connectedThread;
                            if (connectedThread != null) {
                                connectedThread.close();
                                wifiClient.connectedThread = null;
                            }
                            // The state is set before the new thread starts, so the thread begins
                            // with state 3 already in place.
                            wifiClient.setState(3);
                            wifiClient.connectThread = new SocketThread(wifiClient);
                            wifiClient.connectThread.start();
                        }
                    } else {
                        if (!activity.isFinishing()) {
                            Toast.makeText(activity.getApplicationContext(), R.string.wifi_device_unconnected2, Toast.LENGTH_LONG).show();
                        }
                        activity.statusText.setText(activity.getResources().getString(R.string.wifi_device_unconnected));
                    }
                }
        }
    }
}
