/*
 * Stand-in for AndroidX's document creation and network capability helpers, which no reachable
 * registry serves; the platform's DocumentsContract and NetworkCapabilities do the work.
 */
package e0;

import android.content.ContentResolver;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.DocumentsContract;

public final class a_2 {

    private a_2() {
    }

    /** Creates the text document name in the folder parent and gives its URI, or null. */
    public static Uri h(final ContentResolver resolver, final Uri parent, final String name) throws Exception {
        return DocumentsContract.createDocument(resolver, parent, "text/plain", name);
    }

    /** Whether the network goes over Wi-Fi. */
    public static boolean w(final NetworkCapabilities capabilities) {
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /** Whether the network offers internet. */
    public static boolean C(final NetworkCapabilities capabilities) {
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
