/*
 * Stand-in for AndroidX DocumentFile's document query helpers, which no reachable registry serves;
 * the platform's ContentResolver does the work.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class DocumentsContractApi19 {

    private DocumentsContractApi19() {
    }

    /** The document's string column, or null when it is missing or the query fails. */
    public static String queryForString(final Context context, final Uri uri, final String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return null;
        } catch (final Exception e) {
            return null;
        } finally {
            closeQuietly(cursor);
        }
    }

    /** Closes the cursor, if any, ignoring checked failures. */
    public static void closeQuietly(final Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (final RuntimeException e) {
                throw e;
            } catch (final Exception ignored) {
                // Nothing to do
            }
        }
    }
}
