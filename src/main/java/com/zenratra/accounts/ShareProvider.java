/*
 * Serves files from a "share" folder in the app cache through content URIs, so other apps can read
 * them without direct file access. uriFor turns a file name into a URI, and openFile, query and
 * getType map its last path segment back to the same folder. openFile gives read-only access,
 * query reports the display name and size, and insert, delete and update change nothing.
 */
package com.zenratra.accounts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ShareProvider extends ContentProvider {

    /**
     * Both uriFor callers and the read paths go through this method, so writers and readers
     * resolve the same folder; it is created on first use.
     */
    public static File dir(Context c) {
        File d = new File(c.getCacheDir(), "share");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /**
     * The name becomes one path segment that openFile and query read back, and the authority is
     * the package name plus ".share", e.g. package a.b gives a.b.share.
     */
    public static Uri uriFor(Context c, String file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(c.getPackageName() + ".share")
                .appendPath(file)
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Context c = getContext();
        if (c == null) {
            throw new FileNotFoundException("no-context");
        }
        // getLastPathSegment returns the decoded segment, so an encoded slash reaches the checks
        // below as '/' and is rejected; any mode but exactly "r", such as "rw", is refused.
        String file = uri.getLastPathSegment();
        // Only read access to plain names directly inside the share directory
        if (!"r".equals(mode) || file == null
                || file.indexOf('/') >= 0
                || file.indexOf('\\') >= 0
                || file.equals(".")
                || file.equals("..")) {
            throw new FileNotFoundException("bad-name");
        }
        File f = new File(dir(c), file);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // String.valueOf turns a missing segment into "null", which falls through to the image/png
        // branch.
        String file = String.valueOf(uri.getLastPathSegment());
        return file.endsWith(".sharikati") ? "application/octet-stream" : "image/png";
    }

    @Override
    public Cursor query(
            Uri uri, String[] proj, String sel, String[] args, String sort) {
        String file = uri.getLastPathSegment();
        Context c = getContext();
        // Uses the same name checks as openFile, but returns null for no entry instead of
        // throwing.
        if (file == null || c == null
                || file.indexOf('/') >= 0
                || file.indexOf('\\') >= 0
                || file.equals(".")
                || file.equals("..")) {
            return null;
        }
        File f = new File(dir(c), file);
        if (!f.isFile()) {
            return null;
        }
        // Without a projection the cursor has DISPLAY_NAME and SIZE; requested columns it does not
        // recognise stay null in the row.
        String[] columns = proj != null
                ? proj
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                // Backup files get a fixed display name whatever they are stored as, e.g.
                // "x.sharikati" is shown as "sharikati-backup.sharikati".
                row[i] = file.endsWith(".sharikati")
                        ? "sharikati-backup.sharikati"
                        : file;
            }
            if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = f.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        return 0;
    }
}
