/*
 * A file-backed ContentProvider that the tests register under its own authority or MediaStore's.
 * Document Uris from pickers and inserts then map to plain files in the cache. query, openFile and
 * delete all resolve the same path from the Uri's last segment, and only openFile in a write mode
 * brings a file into being.
 */
package com.zenratra.accounts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Documents for the tests: each Uri's last segment names a file in the cache's "docs" folder.
 * query answers _display_name, _size and last_modified; insert answers the Uri of the named file,
 * which openFile creates; update changes nothing (0 rows) and delete removes the file.
 */
public class TestDocuments extends ContentProvider {
    /**
     * Used both to build document Uris and to register the provider.
     */
    static final String AUTHORITY = "com.zenratra.accounts.test.docs";

    static Uri uri(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
    }

    /** Where the document of this name lives. */
    static File file(Context c, String name) {
        File dir = new File(c.getCacheDir(), "docs");
        // The folder is made on every call so a later write can open a file in it; the file itself
        // is not created here.
        dir.mkdirs();
        return new File(dir, name);
    }

    File file(Uri uri) {
        return file(getContext(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        File f = file(uri);
        // A null projection gets all three columns; any requested column it does not know is left
        // null in the row.
        String[] columns = proj != null ? proj
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "last_modified"};
        // One row comes back even for a missing file, and then its size and time are both 0, from
        // File.length and lastModified.
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(OpenableColumns.DISPLAY_NAME)) row[i] = f.getName();
            if (columns[i].equals(OpenableColumns.SIZE)) row[i] = f.length();
            if (columns[i].equals("last_modified")) row[i] = f.lastModified();
        }
        MatrixCursor c = new MatrixCursor(columns);
        c.addRow(row);
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns "w" and "rw" into flags that include create, which is how a document
        // first appears. A read on a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is created here; the returned Uri only names the file that a later openFile
        // writes.
        return Uri.withAppendedPath(uri, values.getAsString(OpenableColumns.DISPLAY_NAME));
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        // Reporting zero rows lets a test make an update-based publish step fail.
        return 0;
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        // Answers 1 only when a file existed and was removed.
        return file(uri).delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
