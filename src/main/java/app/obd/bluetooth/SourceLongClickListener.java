/*
 * On a long press, writes the installer package name from Main.getInstallerPackage into the status
 * line and returns true, marking the press as handled.
 */
package app.obd.bluetooth;

import android.view.View;

import com.zendeno.elm327identifier.Main;

public final class SourceLongClickListener implements View.OnLongClickListener {
    public final Main activity;

    public SourceLongClickListener(Main activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        activity.statusText.setText("source: <" + Main.getInstallerPackage(activity.getApplicationContext()) + ">");
        return true;
    }
}
