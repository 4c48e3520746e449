/*
 * Wraps a Context without changes, forwarding every call to it.
 */
package app.obd.bluetooth;

import android.content.Context;
import android.content.ContextWrapper;

public final class ServiceContext extends ContextWrapper {
    public ServiceContext(Context context) {
        super(context);
    }
}
