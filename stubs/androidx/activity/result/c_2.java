/*
 * Stand-in for AndroidX's document in a picked tree (DocumentFile), which no reachable registry
 * serves; the platform's DocumentsContract does the work.
 */
package androidx.activity.result;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public final class c_2 {
    /** The folder holding this document, or null for the root of the tree. */
    public final c_2 a;
    public final Context b;
    /** The document's tree URI. */
    public final Uri c;

    public c_2(final c_2 parent, final Context context, final Uri uri) {
        this.a = parent;
        this.b = context;
        this.c = uri;
    }

    /** The root document of the tree that treeUri names. */
    public static c_2 f(final Context context, final Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        return new c_2(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }
}
