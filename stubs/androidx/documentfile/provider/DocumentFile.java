/*
 * Stand-in for AndroidX's DocumentFile, a document in a picked tree, which no reachable registry
 * serves; the platform's DocumentsContract does the work.
 */
package androidx.documentfile.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public final class DocumentFile {
    /** The folder holding this document, or null for the root of the tree. */
    public final DocumentFile parent;
    public final Context context;
    /** The document's tree URI. */
    public final Uri uri;

    public DocumentFile(final DocumentFile parent, final Context context, final Uri uri) {
        this.parent = parent;
        this.context = context;
        this.uri = uri;
    }

    /** The root document of the tree that treeUri names. */
    public static DocumentFile fromTreeUri(final Context context, final Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        return new DocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId));
    }
}
