/*
 * Serves a folder on disk through ContentProvider calls, so code that walks a picked document tree
 * can run under Robolectric. treeUri must be called first: it stores the folder's parent in the
 * static root and registers the provider, and every later query and openFile resolves document ids
 * against that root. query returns one row for a document, or one row per directory entry when the
 * URI ends in a children segment; openFile opens the document read-only. The write methods return
 * null or 0 without touching disk.
 */
package com.peldalor.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Test double of the system's storage access framework: serves one folder on disk as a document
 * tree, as the folder picker hands it to the app. Document ids are paths under the folder's parent;
 * answers the tree URIs androidx DocumentFile asks: .../document/ID and .../document/ID/children.
 */
public class FolderDocumentsProvider extends ContentProvider {

    private static final String AUTHORITY = "com.peldalor.test.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED};
    /**
     * Static and shared by every instance, so the last treeUri call decides which folder is
     * served; only one tree at a time.
     */
    private static File root;

    /** Registers the provider over folder and returns the tree URI the picker would return. */
    public static Uri treeUri(File folder) {
        // Ids are relative to the parent, so the picked folder's own name becomes the tree's
        // document id, e.g. picking .../shared/POPmemo gives the id POPmemo.
        root = folder.getParentFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A URI such as .../tree/POPmemo/document/POPmemo%2Fbackup/children has the segments
        // [tree, POPmemo, document, POPmemo/backup, children]: index 3 is the decoded document id,
        // and a fifth segment asks for a listing.
        List<String> path = uri.getPathSegments();
        String documentId = path.get(3);
        // A null projection falls back to all six columns; RowBuilder.add by column name ignores
        // columns that are not in the projection.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (path.size() > 4) {
            String[] names = new File(root, documentId).list();
            // list returns null when the id names no directory, which yields an empty listing.
            if (names != null) {
                // Child ids extend the parent id with a slash, so they stay relative to root, e.g.
                // POPmemo/backup.
                for (String name : names) addRow(cursor, documentId + "/" + name);
            }
        } else {
            addRow(cursor, documentId);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(root, uri.getPathSegments().get(3));
        // The requested mode is ignored; every file is opened read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = new File(root, documentId);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Any entry that is not a directory is reported with the generic octet-stream type.
        row.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.length());
        // Flags of 0 advertise no write, delete or rename support.
        row.add(Document.COLUMN_FLAGS, 0);
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
