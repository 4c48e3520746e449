/*
 * Stand-in for AndroidX's Toolbar, which no reachable registry serves: the platform's
 * android.widget.Toolbar, which the activity makes its action bar.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {
    /** Whether Back may collapse an expanded action view of this toolbar. */
    public boolean backInvokedCallbackEnabled;

    public Toolbar(final Context context) {
        super(context);
    }

    public Toolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The platform Toolbar, once it is the action bar, collapses an expanded action view on Back
     * itself, so the setting is kept for the callers that read it.
     */
    public void setBackInvokedCallbackEnabled(final boolean enabled) {
        this.backInvokedCallbackEnabled = enabled;
    }
}
