/*
 * Turns a file path under the primary external storage into a tree URI string of the external
 * storage documents provider.
 */
package documentfile;

import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Names folders of the primary external storage as trees of Android's external storage documents
 * provider.
 */
public final class PathUtils {
    private static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * e.g. "<external storage>/Android/obb/x" gives the tree URI of document "primary:Android/obb/x".
     */
    public static String getDocumentPath(String path) {
        // The storage prefix is cut by length without checking that it matches, so path must lie
        // under that directory.
        String relative = path.substring(Environment.getExternalStorageDirectory().getPath().length());
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + relative).toString();
    }
}
