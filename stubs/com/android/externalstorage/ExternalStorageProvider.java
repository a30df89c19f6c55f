/*
 * Stand-in for Android's own external storage documents provider, which the host ships and the app
 * does not declare. It serves document ids "primary:<relative path>" from
 * Environment.getExternalStorageDirectory(), doing the real file work, with only what the app's
 * DocumentFile reaches. register() installs it under its authority, as Android would.
 */
package com.android.externalstorage;

import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String PRIMARY = "primary:";

    public static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection);
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection);
        // A missing file gives an empty cursor here; Android's provider throws
        // FileNotFoundException instead.
        if (file(documentId).exists()) {
            addRow(cursor, documentId);
        }
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String[] names = file(parentDocumentId).list();
        for (String name : names != null ? names : new String[0]) {
            addRow(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        try {
            // The MIME type is ignored and a name already taken throws here; Android's provider
            // instead makes a folder for the directory type and picks a unique name.
            if (!file(documentId).createNewFile()) {
                throw new FileNotFoundException(documentId + " exists");
            }
        } catch (IOException e) {
            throw new FileNotFoundException(documentId + ": " + e.getMessage());
        }
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        // A folder that is not empty cannot be deleted here; Android's provider deletes a folder's
        // contents first.
        if (!file(documentId).delete()) {
            throw new FileNotFoundException("Can't delete " + documentId);
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(PRIMARY.length()));
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File file = file(documentId);
        cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_SIZE, file.length());
    }
}
