/*
 * Stand-in for the AndroidX helper that keeps a picked document tree across restarts, which no
 * reachable registry serves; the platform's ContentResolver does the work.
 */
package androidx.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;

public final class n_2 {

    private n_2() {
    }

    /** Takes the persistable read and write grant on uri. */
    public static void l(final ContentResolver resolver, final Uri uri) {
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
}
