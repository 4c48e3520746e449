package app.obd.bluetooth;

import com.zendeno.elm327identifier.Main;

/**
 * Variant 4 sends one command of the scan over the open link.
 */
public final class SendCommandTask implements Runnable {
    public final Main activity;
    public final int variant;
    public final String message;

    public SendCommandTask(Main activity, int variant, String message) {
        this.activity = activity;
        this.variant = variant;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 4:// send a command
                // The reply is awaited from now on; the timeout task counts it as failed if none
                // arrives within responseTimeoutMs.
                activity.currentCommand = message;
                activity.responsePending = true;
                activity.receiveHandler.postDelayed(activity.receiveTimeoutTask, activity.responseTimeoutMs);
                // The device expects each command to end with a carriage return.
                byte[] bytes = (message + "\r").getBytes();
                if (activity.usingWifi) {
                    activity.wifiClient.write(bytes);
                } else {
                    activity.bluetoothClient.write(bytes);
                }
                break;
        }
    }
}
