/*
 * Stand-in for the phone's document storage, which a host here does not have: a ContentProvider
 * that serves one folder as a document tree through the DocumentsContract calls (children,
 * document columns, create, open for writing). A run or test registers it under its own
 * authority; its tree URI is DocumentsContract.buildTreeDocumentUri(authority, ROOT_ID).
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class FolderDocumentsProvider extends ContentProvider {
    /** The document id of the served folder; a file's id is ROOT_ID + "/" + its name. */
    public static final String ROOT_ID = "root";
    private static final String[] ALL_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
    /** The folder served. */
    public File folder;

    @Override
    public boolean onCreate() {
        folder = new File(getContext().getFilesDir(), "documents");
        return folder.mkdirs() || folder.isDirectory();
    }

    private File fileOf(final String documentId) throws FileNotFoundException {
        if (documentId.equals(ROOT_ID)) {
            return folder;
        }
        // Only ids one level below the root are accepted, and deeper ids throw
        // FileNotFoundException, so the tree is flat and a subfolder's children can't be listed,
        // unlike a phone's storage provider, which serves nested trees.
        if (!documentId.startsWith(ROOT_ID + "/") || documentId.indexOf('/', ROOT_ID.length() + 1) >= 0) {
            throw new FileNotFoundException("No document " + documentId);
        }
        return new File(folder, documentId.substring(ROOT_ID.length() + 1));
    }

    private static String mimeTypeOf(final File file) {
        // Every file that is not a folder is reported as text/plain whatever its name, where the
        // platform's storage providers derive the type from the file's extension.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "text/plain";
    }

    private void addRow(final MatrixCursor cursor, final String documentId, final File file) {
        final boolean directory = file.isDirectory();
        final MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE, mimeTypeOf(file));
        row.add(Document.COLUMN_FLAGS, directory ? Document.FLAG_DIR_SUPPORTS_CREATE
                : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
        row.add(Document.COLUMN_SIZE, file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    /** A document's columns, or with a children URI those of each document in the folder. */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ALL_COLUMNS);
        try {
            final String documentId = DocumentsContract.getDocumentId(uri);
            final File file = fileOf(documentId);
            if ("children".equals(uri.getLastPathSegment()) && uri.getPathSegments().size() == 5) {
                final String[] names = file.list();
                if (names != null) {
                    for (final String name : names) {
                        addRow(cursor, documentId + "/" + name, new File(file, name));
                    }
                }
            } else if (file.exists()) {
                addRow(cursor, documentId, file);
            }
        } catch (final FileNotFoundException e) {
            // No such document: no rows
        }
        return cursor;
    }

    /** DocumentsContract.createDocument: makes the named file in the parent folder. */
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        if (!DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method)) {
            // Other methods, such as delete or rename, reach ContentProvider's default, which
            // returns null, whereas a platform DocumentsProvider handles them.
            return super.call(method, arg, extras);
        }
        final Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        final String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
        final String documentId = DocumentsContract.getDocumentId(parent) + "/" + name;
        try {
            if (!fileOf(documentId).createNewFile()) {
                throw new IllegalStateException("Document " + documentId + " exists");
            }
        } catch (final IOException e) {
            throw new IllegalStateException("Failed to create " + documentId, e);
        }
        final Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, documentId));
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(final Uri uri) {
        try {
            return mimeTypeOf(fileOf(DocumentsContract.getDocumentId(uri)));
        } catch (final FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Documents are made with DocumentsContract.createDocument");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are not deleted here");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are written with openFile");
    }
}
