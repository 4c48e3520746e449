/*
 * Routes clicks from the activity's three main buttons by variant: 0 connects or disconnects, 1
 * starts a new scan on the open link, and any other value opens the results dialog with the stored
 * results. Disconnecting and rescanning both clear the results and disable the rescan and results
 * controls on the button and the menu.
 */
package app.obd.bluetooth;

import android.view.View;

import com.zendeno.elm327identifier.Main;
import com.zendeno.elm327identifier.R;

public final class ButtonClickListener implements View.OnClickListener {
    public final int variant;
    public final Main activity;

    public ButtonClickListener(Main activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:// connect button
                // The button's label stands in for the connection state: while it reads the
                // connect string there is no link, so the click opens the connection-type choice;
                // otherwise the click resets the connection and the results.
                if (activity.connectDisconnectButton.getText().toString().equals(activity.getResources().getString(R.string.connect))) {
                    activity.showConnectionTypeDialog();
                } else {
                    activity.resetConnectionState();
                    activity.resetResults();
                    activity.rescanButton.setEnabled(false);
                    activity.rescanMenuItem.setEnabled(false);
                    activity.resultsMenuItem.setEnabled(false);
                    activity.showResultsButton.setEnabled(false);
                }
                break;
            case 1:// rescan button
                // The status is set before the command goes out, so it already reads as a running
                // scan while the reset is being sent.
                activity.statusText.setText(activity.getResources().getString(R.string.connected_to, activity.deviceName) + activity.getResources().getString(R.string.scan_running));
                activity.resetResults();
                activity.rescanButton.setEnabled(false);
                activity.rescanMenuItem.setEnabled(false);
                activity.resultsMenuItem.setEnabled(false);
                activity.showResultsButton.setEnabled(false);
                // A rescan sends the same reset command that DelayedTask variant 2 sends after a
                // connection comes up.
                activity.sendCommand(activity.resetCommand);
                break;
            default:// show results button
                activity.showResultsDialog(activity.resultsSpannable);
        }
    }
}
