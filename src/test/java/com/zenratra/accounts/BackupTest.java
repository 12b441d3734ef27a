/*
 * Drives the NativeBackup bridge of a started MainActivity the way the page would. Each starter
 * returns "started" or "busy" at once, and the outcome arrives later as a window.__backupResult
 * script that await polls for. Pickers are answered by hand through the shadow activity. Chosen
 * documents are files behind TestDocuments, and copies under Downloads are read back through
 * MediaStore queries. Together the tests pin the private copy, the visible copies, the chosen
 * document and its safety copies, the shared file, cloud requests and the rule of one operation at
 * a time.
 */
package com.zenratra.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The NativeBackup bridge, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * One invoice and nothing else. DATA and EMPTY differ only in that array, which lets the
     * empty-backup test tell which copy holds which.
     */
    static final String DATA = "{\"invs\":[1],\"items\":[],\"parties\":[]}";
    static final String EMPTY = "{\"invs\":[],\"items\":[],\"parties\":[]}";
    static final Uri DOWNLOADS = MediaStore.Downloads.EXTERNAL_CONTENT_URI;

    MainActivity activity;
    MainActivity.Backup backup;
    ShadowWebView web;
    ShadowActivity shadow;
    ShadowContentResolver resolver;

    @Before
    public void start() {
        // setup() runs the full create, start and resume cycle, so the WebView and its bridges
        // exist before the shadows are taken.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(MainActivityTest.web(activity));
        // The bridge is fetched from the WebView's registered interfaces, so calls below reach the
        // same instance the page would use.
        backup = (MainActivity.Backup) web.getJavascriptInterface("NativeBackup");
        shadow = shadowOf(activity);
        resolver = shadowOf(activity.getContentResolver());
        // Registers TestDocuments under its authority so that the picker Uris handed back in
        // answer() resolve to files in the cache.
        Robolectric.setupContentProvider(TestDocuments.class, TestDocuments.AUTHORITY);
    }

    /** Waits, bounded, until the page is told this event; returns that script. */
    String await(String event) throws InterruptedException {
        // Matches the callback's opening with the event as a quoted JSON string, e.g.
        // window.__backupResult("savedLocal". The closing quote keeps one event name from matching
        // a longer name that begins with it.
        String quoted = "window.__backupResult(" + JSONObject.quote(event);
        // Up to 500 rounds of 10 ms each, about five seconds. The result can come after the call
        // returns, so each round first drains the main looper, where the script is evaluated.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains(quoted)) {
                // Overwrites the last evaluated script with an empty one, so a later await for the
                // same event cannot match this stale script.
                MainActivityTest.web(activity).evaluateJavascript("", null);
                return js;
            }
            Thread.sleep(10);
        }
        // Includes the last script seen, so a wrong outcome shows in the failure, e.g. writeError
        // where savedLocal was expected.
        throw new AssertionError("no " + event + ", last: " + web.getLastEvaluatedJavascript());
    }

    /** The published rows in Downloads/Sharikati, newest first, each as display name and content. */
    List<String[]> visibleCopies() throws Exception {
        List<String[]> copies = new ArrayList<>();
        ContentResolver cr = activity.getContentResolver();
        // Only published rows (is_pending=0) in that relative path are read. "_id DESC" puts the
        // latest insert first, and the tests index copies by age on that basis.
        try (Cursor c = cr.query(DOWNLOADS, new String[] {"_id", "_display_name"},
                "relative_path=? AND is_pending=0", new String[] {"Download/Sharikati/"}, "_id DESC")) {
            while (c.moveToNext()) {
                // Each row's content Uri is the Downloads collection Uri with the row's _id
                // appended.
                try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(DOWNLOADS, c.getLong(0)))) {
                    copies.add(new String[] {c.getString(1), new String(in.readAllBytes(), StandardCharsets.UTF_8)});
                }
            }
        }
        return copies;
    }

    File privateCopy() {
        // The private copy the bridge is expected to write. Tests compare its contents, and one
        // test deletes it to force the fallback to Downloads.
        return new File(activity.getFilesDir(), "sharikati-backup.json");
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writeBackupKeepsPrivateAndVisibleCopies() throws Exception {
        // The call returns "started" before the write ends; its actual result is checked only
        // after await.
        assertEquals("started", backup.writeBackup(DATA));
        await("savedLocal");
        assertEquals(DATA, read(privateCopy()));
        assertTrue(new JSONObject(backup.localStatus()).getBoolean("exists"));
        List<String[]> copies = visibleCopies();
        // One write must publish two visible copies: the fixed name, which is older and so at
        // index 1, and a name of eight digits, a dash and four digits at index 0. Both must hold
        // DATA, and there must be exactly two inserts.
        assertEquals(2, copies.size());
        assertEquals("sharikati-backup.json", copies.get(1)[0]);
        assertTrue(copies.get(0)[0].matches("sharikati-backup-\\d{8}-\\d{4}\\.json"));
        for (String[] copy : copies) assertEquals(DATA, copy[1]);
        assertEquals(2, resolver.getInsertStatements().size());
    }

    @Test
    public void emptyBackupNeverReplacesAVisibleCopyWithData() throws Exception {
        backup.writeBackup(DATA);
        await("savedLocal");
        backup.writeBackup(EMPTY);
        // An all-empty backup is reported as writeError, yet the row count below shows that it was
        // still published as a new copy.
        await("writeError");
        List<String[]> copies = visibleCopies();
        // Newest is first, so index 0 is the EMPTY copy and index 2 is the fixed-name copy from
        // the first write, which must still hold DATA.
        assertEquals(3, copies.size());
        assertEquals("sharikati-backup.json", copies.get(2)[0]);
        assertEquals(DATA, copies.get(2)[1]);
        assertEquals(EMPTY, copies.get(0)[1]);
    }

    @Test
    public void readBackupRestoresOnceOrSaysNoFile() throws Exception {
        backup.readBackup();
        // With nothing written yet, reading ends in noFile rather than restore.
        await("noFile");
        backup.writeBackup(DATA);
        await("savedLocal");
        assertEquals("started", backup.readBackup());
        await("restore");
        // takeRestored hands the restored text over only once; the second call gets null.
        assertEquals(DATA, backup.takeRestored());
        assertNull(backup.takeRestored());
    }

    @Test
    public void readBackupFallsBackToTheVisibleCopy() throws Exception {
        backup.writeBackup(DATA);
        await("savedLocal");
        // Deleting the private copy leaves only the Downloads copies, so the restore must come
        // from there.
        assertTrue(privateCopy().delete());
        backup.readBackup();
        await("restore");
        assertEquals(DATA, backup.takeRestored());
    }

    /** Opens the picker that the last starter asked for, checks its request code, answers it. */
    void answer(String action, int request, Uri uri) {
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(action, picker.intent.getAction());
        assertEquals(request, picker.requestCode);
        // A null uri models the user backing out: RESULT_CANCELED with no data Intent. Otherwise
        // the picker returns RESULT_OK with the Uri as the Intent's data.
        shadow.receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
    }

    @Test
    public void saveBackupAsksOnceThenWritesThereWithSafetyCopies() throws Exception {
        Uri doc = TestDocuments.uri("accounts.json");
        assertEquals("started", backup.saveBackup(DATA));
        // The first save asks for a destination with ACTION_CREATE_DOCUMENT under request code
        // 4118.
        answer(Intent.ACTION_CREATE_DOCUMENT, 4118, doc);
        // The regex strips everything before the first brace and the final parenthesis. For
        // example, window.__backupResult("savedDocument",{"name":...}) becomes {"name":...}, which
        // can then be parsed.
        JSONObject saved = new JSONObject(await("savedDocument").replaceAll("^[^{]*|\\)$", ""));
        assertEquals("accounts.json", saved.getString("name"));
        assertTrue(saved.getBoolean("verified"));
        // A first save into a new document keeps no safety copy.
        assertEquals(0, new JSONObject(backup.backupInfo()).getInt("safety"));

        // Six older safety copies: the save adds one, and the two oldest go.
        File safety = new File(activity.getFilesDir(), "backup-safety");
        safety.mkdirs();
        for (int i = 1; i <= 6; i++) {
            File old = new File(safety, "old-" + i);
            Files.write(old.toPath(), bytes("old"));
            // Modification times of 1000 to 6000 ms make old-1 and old-2 the oldest files.
            old.setLastModified(i * 1000L);
        }
        backup.saveBackup(EMPTY);
        // No picker starts for the second save; the document chosen the first time is reused.
        assertNull(shadow.getNextStartedActivityForResult());
        await("savedDocument");
        assertEquals(EMPTY, read(TestDocuments.file(activity, "accounts.json")));
        // Six old copies plus one new copy make 7. The folder is trimmed to 5 by deleting in order
        // of age, so old-1 and old-2 go and old-3 stays.
        assertEquals(5, new JSONObject(backup.backupInfo()).getInt("safety"));
        assertFalse(new File(safety, "old-1").exists());
        assertFalse(new File(safety, "old-2").exists());
        assertTrue(new File(safety, "old-3").exists());
    }

    @Test
    public void cancelledPickersTellThePage() throws Exception {
        backup.saveBackup(DATA);
        // Cancelling the create picker yields saveCancelled. The open picker uses request code
        // 4117, and cancelling it yields pickCancelled.
        answer(Intent.ACTION_CREATE_DOCUMENT, 4118, null);
        await("saveCancelled");
        backup.pickBackup();
        answer(Intent.ACTION_OPEN_DOCUMENT, 4117, null);
        await("pickCancelled");
    }

    @Test
    public void pickBackupReadsPlainText() throws Exception {
        Files.write(TestDocuments.file(activity, "plain.json").toPath(), bytes(DATA));
        assertEquals("started", backup.pickBackup());
        answer(Intent.ACTION_OPEN_DOCUMENT, 4117, TestDocuments.uri("plain.json"));
        JSONObject detail = new JSONObject(await("restore").replaceAll("^[^{]*|\\)$", ""));
        assertEquals("plain.json", detail.getString("name"));
        // DATA is ASCII, so its char count equals the byte count that the restore reports.
        assertEquals(DATA.length(), detail.getLong("bytes"));
        assertEquals(DATA, backup.takeRestored());
    }

    @Test
    public void sharedBackupIsGzippedAndPicksBackUp() throws Exception {
        File dir = ShareProvider.dir(activity);
        File stale = new File(dir, "stale.sharikati");
        File fresh = new File(dir, "fresh.sharikati");
        Files.write(stale.toPath(), bytes("old"));
        Files.write(fresh.toPath(), bytes("new"));
        // stale is two days old and fresh is one hour old. Sharing must remove the first and keep
        // the second, so the age cutoff lies between them.
        stale.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        fresh.setLastModified(System.currentTimeMillis() - 3_600_000L);

        assertEquals("started", backup.shareBackup(DATA));
        await("shareReady");
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream Uri is ShareProvider's own Uri for the file's last path segment.
        assertEquals(ShareProvider.uriFor(activity, shared.getLastPathSegment()), shared);
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            // The shared file must begin with the 12 bytes "SHARIKATI/1" plus a newline, not with
            // the JSON text.
            byte[] head = new byte[12];
            assertEquals(12, in.read(head));
            assertArrayEquals(bytes("SHARIKATI/1\n"), head);
        }

        backup.pickBackup();
        // Feeding the shared Uri back through the open picker must read that header form and
        // restore DATA. The name reported is the display name ShareProvider gives, not the name on
        // disk.
        answer(Intent.ACTION_OPEN_DOCUMENT, 4117, shared);
        assertTrue(await("restore").contains("\"sharikati-backup.sharikati\""));
        assertEquals(DATA, backup.takeRestored());
    }

    @Test
    public void cloudBackupIsRequestedAndItsStatusRead() throws Exception {
        assertEquals("started", backup.requestCloudBackup());
        await("cloudRequested");
        // The cloud request is seen as a dataChanged mark on the shadow BackupManager.
        assertTrue(shadowOf(new BackupManager(activity)).isDataChanged());
        ContentResolver cr = activity.getContentResolver();
        // cloudStatus reads these secure settings, so the values written here come back as enabled
        // and transport.
        Settings.Secure.putInt(cr, "backup_enabled", 1);
        Settings.Secure.putString(cr, "backup_transport", "local");
        JSONObject status = new JSONObject(backup.cloudStatus());
        assertEquals(1, status.getInt("enabled"));
        assertEquals("local", status.getString("transport"));
    }

    @Test
    public void backupInfoDescribesTheChosenDocument() throws Exception {
        backup.saveBackup(DATA);
        answer(Intent.ACTION_CREATE_DOCUMENT, 4118, TestDocuments.uri("book.json"));
        await("savedDocument");
        File doc = TestDocuments.file(activity, "book.json");
        JSONObject info = new JSONObject(backup.backupInfo());
        JSONObject dest = info.getJSONObject("dest");
        assertEquals("book.json", dest.getString("name"));
        // Size and time come from the _size and last_modified columns, which TestDocuments' query
        // fills from the file.
        assertEquals(doc.length(), dest.getLong("bytes"));
        assertEquals(doc.lastModified(), dest.getLong("at"));
        // The log text must mention the chosen document's name.
        assertTrue(info.getString("log").contains("book.json"));
    }

    @Test
    public void oneBackupAtATimeUntilEachEnding() throws Exception {
        // The open picker is left unanswered, so the operation stays in progress.
        backup.pickBackup();
        assertEquals("busy", backup.readBackup());
        assertEquals("busy", backup.writeBackup(DATA));
        assertEquals("busy", backup.saveBackup(DATA));
        assertEquals("busy", backup.shareBackup(DATA));
        // Every starter, pickBackup included, gets "busy" while an operation runs.
        assertEquals("busy", backup.pickBackup());
        answer(Intent.ACTION_OPEN_DOCUMENT, 4117, null);
        // Cancelling the picker ends the operation and frees the bridge for the next call.
        await("pickCancelled");
        assertEquals("started", backup.writeBackup(DATA));
        await("savedLocal");
        // Over 32 MB fails and leaves the previous private copy.
        assertEquals("started", backup.writeBackup("x".repeat(32 * 1024 * 1024 + 1)));
        await("writeError");
        assertEquals(DATA, read(privateCopy()));
        // A failed write also ends the operation, so a new read can start.
        assertEquals("started", backup.readBackup());
    }
}
