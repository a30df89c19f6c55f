/*
 * Wraps one document URI and does each file operation through the ContentResolver and
 * DocumentsContract. Every query asks for a single column and reads it at index 0. query turns a
 * missing cursor into FileNotFoundException, so callers never see a null cursor. Child URIs are
 * built from this document's tree URI, so every document reached keeps the same tree. findFile
 * lists the children, then queries each one's display name.
 */
package documentfile;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * A document of a tree that a documents provider serves, reached through the ContentResolver.
 */
public final class DocumentFile {
    private final Context context;
    public final Uri uri;

    /**
     * Package-private: other callers start from fromTreeUri.
     */
    DocumentFile(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    /**
     * The top document of the tree.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        return new DocumentFile(context,
                DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    public DocumentFile[] listFiles() throws FileNotFoundException {
        List<DocumentFile> files = new ArrayList<>();
        // try-with-resources closes the cursor even when building a child throws.
        try (Cursor cursor = query(DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                DocumentsContract.getDocumentId(uri)), Document.COLUMN_DOCUMENT_ID)) {
            while (cursor.moveToNext()) {
                files.add(new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0))));
            }
        }
        return files.toArray(new DocumentFile[0]);
    }

    public boolean delete() throws FileNotFoundException {
        return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }

    /**
     * The child whose display name is name, or null where there is none.
     */
    public DocumentFile findFile(String name) throws FileNotFoundException {
        // Costs one query for the list plus one per child. The match is exact and case-sensitive,
        // the first match wins, and a child with no row is skipped.
        for (DocumentFile file : listFiles()) {
            try (Cursor cursor = query(file.uri, Document.COLUMN_DISPLAY_NAME)) {
                if (cursor.moveToFirst() && name.equals(cursor.getString(0))) {
                    return file;
                }
            }
        }
        return null;
    }

    public DocumentFile createFile(String name) throws FileNotFoundException {
        Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, "application/octet-stream", name);
        // A null from createDocument is turned into an exception, so this never returns null.
        if (created == null) {
            throw new FileNotFoundException("Can't create " + name + " in " + uri);
        }
        return new DocumentFile(context, created);
    }

    public boolean exists() {
        try (Cursor cursor = query(uri, Document.COLUMN_DOCUMENT_ID)) {
            // Any failure, a missing provider included, counts as absent.
            return cursor.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public long length() {
        try (Cursor cursor = query(uri, Document.COLUMN_SIZE)) {
            // No row and a failure both give 0, the same as an empty file.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private Cursor query(Uri queryUri, String column) throws FileNotFoundException {
        Cursor cursor = context.getContentResolver().query(queryUri, new String[]{column}, null, null);
        if (cursor == null) {
            throw new FileNotFoundException("No documents provider answers " + queryUri);
        }
        return cursor;
    }
}
