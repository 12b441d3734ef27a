/*
 * Reaches ShareProvider only through the ContentResolver, so one set of calls covers the manifest
 * registration, the Uri form, the name and size columns, the MIME types and the refusal of writes
 * and unsafe names. share writes a real file into the provider's folder and returns its Uri.
 */
package com.zenratra.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ShareProvider as the manifest registers it, reached through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {
    final Context context = RuntimeEnvironment.getApplication();
    final ContentResolver cr = context.getContentResolver();

    Uri share(String name, String text) throws Exception {
        // The file must exist on disk before the provider can open it or report its size.
        Files.write(new File(ShareProvider.dir(context), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        return ShareProvider.uriFor(context, name);
    }

    @Test
    public void sharedFileOpensReadOnlyWithNameAndSize() throws Exception {
        Uri png = share("page.png", "abc");
        assertEquals("content://com.zenratra.accounts.share/page.png", png.toString());
        try (InputStream in = cr.openInputStream(png)) {
            assertEquals("abc", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try (Cursor c = cr.query(png, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("page.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // 3 is the byte length of "abc".
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/png", cr.getType(png));
        // The stored name is sharikati-backup-1.sharikati, but the reported display name must drop
        // the -1.
        Uri backup = share("sharikati-backup-1.sharikati", "x");
        try (Cursor c = cr.query(backup, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("sharikati-backup.sharikati", c.getString(0));
        }
        // .sharikati files are typed as generic binary.
        assertEquals("application/octet-stream", cr.getType(backup));
    }

    @Test
    public void otherModesAndNamesAreRefused() throws Exception {
        // Any mode other than read is refused, even for a file that exists.
        refused(share("page.png", "abc"), "rw");
        // Files that these names would reach if they were let through.
        new File(ShareProvider.dir(context), "a").mkdirs();
        share("a/b", "x");
        share("a\\b", "x");
        // Separators and dot names must be refused both when opening and when querying, where the
        // query returns null.
        for (String name : new String[] {"a/b", "a\\b", ".", ".."}) {
            Uri uri = ShareProvider.uriFor(context, name);
            refused(uri, "r");
            assertNull(name, cr.query(uri, null, null, null, null));
        }
    }

    void refused(Uri uri, String mode) {
        try {
            // Opening counts as a failure here. fail throws an AssertionError, which is an Error
            // and so escapes catch (Exception); only a FileNotFoundException passes.
            cr.openFileDescriptor(uri, mode).close();
            fail(uri + " opened with " + mode);
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof FileNotFoundException);
        }
    }
}
