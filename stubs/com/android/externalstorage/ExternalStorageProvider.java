/*
 * Stand-in for the device's external-storage documents provider
 * (com.android.externalstorage.documents), which the system supplies on a device and which no
 * provider answers for under Robolectric. Written for this project's runs: a DocumentsProvider over
 * the real folder that Environment gives as primary storage, with document ids "primary:<path>",
 * doing the real file work for the calls the app and androidx.documentfile make.
 */
package com.android.externalstorage;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /** Registers the provider, as the system has it on a device. */
    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /** The tree URI the folder picker answers with for a folder on primary storage. */
    public static Uri treeUri(File folder) throws IOException {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, id(folder.getCanonicalFile()));
    }

    private static File base() throws FileNotFoundException {
        try {
            return Environment.getExternalStorageDirectory().getCanonicalFile();
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    private static String id(File file) throws FileNotFoundException {
        String base = base().getPath(), path = file.getPath();
        if (path.equals(base)) return "primary:";
        if (!path.startsWith(base + File.separator)) throw new FileNotFoundException("not on primary storage: " + path);
        return "primary:" + path.substring(base.length() + 1);
    }

    private static File file(String documentId) throws FileNotFoundException {
        String path = documentId.startsWith("primary:") ? documentId.substring("primary:".length()) : null;
        // Only a ".." segment leaves the folder; ".." inside a name such as "v1..2.md" is a name.
        if (path == null || ("/" + path + "/").contains("/../")) throw new FileNotFoundException(documentId);
        return new File(base(), path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // Returns an empty cursor with no roots, where the device's provider lists a row for each
        // mounted volume, primary among them.
        return new MatrixCursor(projection != null ? projection : new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    private static void row(MatrixCursor cursor, File file) throws FileNotFoundException {
        if (!file.exists()) throw new FileNotFoundException(file.getPath());
        boolean dir = file.isDirectory();
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, id(file));
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        // Every file is typed application/octet-stream here, where the device's provider takes a
        // file's MIME type from its extension.
        row.add(Document.COLUMN_MIME_TYPE, dir ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, dir ? null : file.length());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        row(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentId).listFiles();
        if (children == null) throw new FileNotFoundException(parentId);
        for (File child : children) row(cursor, child);
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentId, String documentId) {
        try {
            return file(documentId).getCanonicalPath().startsWith(file(parentId).getCanonicalPath() + File.separator);
        } catch (IOException error) {
            return false;
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
        File created = new File(file(parentId), displayName);
        boolean made;
        try {
            // A name already taken makes mkdir or createNewFile return false and the call fail,
            // where the device's provider picks a free variant of the name instead.
            made = Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        if (!made) throw new IllegalStateException("could not create " + created);
        return id(created);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File source = file(documentId), target = new File(source.getParentFile(), displayName);
        // A taken target name fails here, where the device's provider renames to a free variant of
        // the name.
        if (target.exists() || !source.renameTo(target)) throw new IllegalStateException("could not rename " + source);
        return id(target);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File doomed = file(documentId);
        // File.delete fails on a folder that still holds files, where the device's provider
        // deletes the folder's contents with it.
        if (!doomed.delete()) throw new IllegalStateException("could not delete " + doomed);
    }
}
