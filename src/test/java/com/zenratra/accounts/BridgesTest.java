/*
 * Calls the NativeStore, NativeSave, NativeShare and NativeLicense bridges directly on the objects
 * the started activity registered with its WebView. Each test checks a string return code and the
 * side effects Robolectric records: stored values, MediaStore inserts and deletes, files in
 * ShareProvider's folder, and started intents. The share tests run first with no com.whatsapp
 * package. They then install one through the shadow package manager, which switches the bridge
 * from the chooser to direct intents.
 */
package com.zenratra.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/** NativeStore, NativeSave, NativeShare and NativeLicense. */
@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
    /**
     * The first eight bytes are the PNG signature, followed by three more bytes; the tests compare
     * bytes only.
     */
    static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 1, 2, 3};
    /**
     * NO_WRAP keeps the Base64 text on a single line.
     */
    static final String PNG64 = Base64.encodeToString(PNG, Base64.NO_WRAP);
    static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * Nine keys that must all be present in a setBatch call for it to commit.
     */
    static final String[] KEYS = {
        "acc.meta.1", "acc.items.1", "acc.parties.1", "acc.inv.1",
        "acc.exps.1", "acc.moves.1", "acc.pays.1", "acc.cash.1", "acc.log.1"
    };

    MainActivity activity;
    ContentResolver cr;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        cr = activity.getContentResolver();
    }

    @SuppressWarnings("unchecked")
    <T> T bridge(String name) {
        // Unchecked cast to the type the caller assigns. An unknown name gives null, and the wrong
        // type fails with ClassCastException at the assignment.
        return (T) shadowOf(MainActivityTest.web(activity)).getJavascriptInterface(name);
    }

    void installWhatsApp() {
        // Registers a package named com.whatsapp. The share bridge's choice between a chooser and
        // a direct intent depends on whether it is installed.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.whatsapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    Intent next() {
        // Each call consumes the next started intent, so tests read intents in the order they were
        // launched.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent that a chooser wraps, after checking that it is one. */
    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent carried in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void storeReadsBackWhatItKeeps() {
        MainActivity.Store store = bridge("NativeStore");
        store.set("k", "v");
        assertEquals("v", store.get("k"));
        // An unknown key gives null, not an empty string.
        assertNull(store.get("missing"));
    }

    @Test
    public void setBatchCommitsAllNineKeysOrNone() throws Exception {
        MainActivity.Store store = bridge("NativeStore");
        JSONObject all = new JSONObject();
        for (String key : KEYS) all.put(key, new JSONArray("[1]"));
        // meta becomes an object so the test can show that values are kept as their JSON text,
        // {"a":1} for the object and [1] for each array.
        all.put("acc.meta.1", new JSONObject("{\"a\":1}"));
        assertTrue(store.setBatch(all.toString()));
        assertEquals("{\"a\":1}", store.get("acc.meta.1"));
        for (String key : Arrays.copyOfRange(KEYS, 1, KEYS.length)) assertEquals("[1]", store.get(key));

        // Changing items and dropping acc.log.1 leaves the batch incomplete. It must fail and
        // leave items at [1], so nothing from it was written.
        all.put("acc.items.1", new JSONArray("[2]"));
        all.remove("acc.log.1");
        assertFalse(store.setBatch(all.toString()));
        assertEquals("[1]", store.get("acc.items.1"));
        // Text that is not JSON is refused with false rather than an exception.
        assertFalse(store.setBatch("not json"));
    }

    @Test
    public void pngIsPublishedInPicturesHisabati() throws Exception {
        MainActivity.Save save = bridge("NativeSave");
        // The slash in the title becomes a dash and .png is added, so "a/b" gives a-b.png.
        assertEquals("gallery", save.pngWithLocation(PNG64, "a/b"));
        ContentValues values = shadowOf(cr).getInsertStatements().get(0).getContentValues();
        assertEquals("a-b.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/Hisabati", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Finding the row with is_pending=0 shows the insert was published after writing, and its
        // bytes must be the decoded PNG.
        try (Cursor c = cr.query(IMAGES, new String[] {"_id"}, "_display_name=? AND is_pending=0",
                new String[] {"a-b.png"}, null);
             InputStream in = cr.openInputStream(Uri.withAppendedPath(IMAGES, moveToFirstId(c)))) {
            assertArrayEquals(PNG, in.readAllBytes());
        }
        // png returns "ok" where pngWithLocation returns "gallery".
        assertEquals("ok", save.png(PNG64, "c"));
        // Empty Base64 gives "empty-file".
        assertEquals("empty-file", save.pngWithLocation("", "d"));
    }

    static String moveToFirstId(Cursor c) {
        // Fails the test instead of reading a column from an empty cursor.
        assertTrue(c.moveToFirst());
        return c.getString(0);
    }

    @Test
    public void failedPublishDeletesTheInsertedImage() {
        // A provider whose update changes no row stands for MediaStore here.
        Robolectric.setupContentProvider(TestDocuments.class, IMAGES.getAuthority());
        // That provider's insert answers IMAGES/e.png and its update changes zero rows, which the
        // bridge must report as err:IOException.
        MainActivity.Save save = bridge("NativeSave");
        assertEquals("err:IOException", save.pngWithLocation(PNG64, "e"));
        Uri inserted = Uri.withAppendedPath(IMAGES, "e.png");
        // The only delete is of the inserted Uri, and the file behind it is gone.
        assertEquals(List.of(inserted), shadowOf(cr).getDeletedUris());
        assertFalse(TestDocuments.file(activity, "e.png").exists());
    }

    @Test
    public void imageGoesToTheChooserOrStraightToWhatsApp() throws Exception {
        MainActivity.Share share = bridge("NativeShare");
        Uri uri = ShareProvider.uriFor(activity, "inv.png");
        // With no com.whatsapp package, the image goes through the chooser. Its bytes are written
        // into ShareProvider's folder under the given name.
        assertEquals("chooser", share.image(PNG64, "inv.png", "cap"));
        assertArrayEquals(PNG, Files.readAllBytes(new File(ShareProvider.dir(activity), "inv.png").toPath()));
        Intent send = chosen(next());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("cap", send.getStringExtra(Intent.EXTRA_TEXT));

        installWhatsApp();
        // Once the package exists, the same call returns "ok" and a SEND intent targets the
        // package directly with the same Uri.
        assertEquals("ok", share.image(PNG64, "inv.png", "cap"));
        Intent direct = next();
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals(uri, direct.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void imageToReachesOneChatOnlyWithWhatsAppAndAJid() {
        MainActivity.Share share = bridge("NativeShare");
        assertEquals("chooser", share.imageTo(PNG64, "inv.png", "cap", "96650@s.whatsapp.net"));
        // Without the package, the jid is not passed on.
        assertNull(chosen(next()).getStringExtra("jid"));

        installWhatsApp();
        // Spaces around the jid are trimmed, and the value is set as both the jid and chat_id
        // extras.
        assertEquals("ok", share.imageTo(PNG64, "inv.png", "cap", " 96650@s.whatsapp.net "));
        Intent chat = next();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("96650@s.whatsapp.net", chat.getStringExtra("jid"));
        assertEquals("96650@s.whatsapp.net", chat.getStringExtra("chat_id"));

        // Without a jid it goes through send(), which still goes straight to WhatsApp.
        assertEquals("chooser", share.imageTo(PNG64, "inv.png", "cap", ""));
        Intent sent = next();
        assertEquals("com.whatsapp", sent.getPackage());
        // The caption still travels as EXTRA_TEXT.
        assertNull(sent.getStringExtra("jid"));
        assertEquals("cap", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imagesSendsOneNamedAttachmentPerPage() {
        MainActivity.Share share = bridge("NativeShare");
        // An empty page array is refused with err:empty.
        assertEquals("err:empty", share.images("[]", "[]", "cap", ""));
        String two = new JSONArray(List.of(PNG64, PNG64)).toString();
        // Each name is cleaned per page. "a/b" becomes a-b.png, and the JSON string "c\\d.png",
        // read as c\d.png, becomes c-d.png, so .png is added only when it is missing.
        assertEquals("chooser", share.images(two, "[\"a/b\",\"c\\\\d.png\"]", "cap", ""));
        Intent multiple = chosen(next());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        assertEquals(List.of(ShareProvider.uriFor(activity, "a-b.png"), ShareProvider.uriFor(activity, "c-d.png")),
                multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("cap", multiple.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(ShareProvider.dir(activity), "c-d.png").exists());

        // With null names the single page is named page-1.png, and one page uses plain SEND
        // instead of SEND_MULTIPLE.
        assertEquals("chooser", share.images(new JSONArray(List.of(PNG64)).toString(), null, "", ""));
        Intent single = chosen(next());
        assertEquals(Intent.ACTION_SEND, single.getAction());
        assertEquals(ShareProvider.uriFor(activity, "page-1.png"), single.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void textOpensTheChatOrSendsPlainText() {
        MainActivity.Share share = bridge("NativeShare");
        // Without the package, the text goes as text/plain through the chooser and the phone is
        // not used.
        assertEquals("chooser", share.text("hi & bye", "+966 50-123"));
        Intent plain = chosen(next());
        assertEquals("text/plain", plain.getType());
        assertEquals("hi & bye", plain.getStringExtra(Intent.EXTRA_TEXT));

        installWhatsApp();
        assertEquals("ok", share.text("hi & bye", "+966 50-123"));
        Intent view = next();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The phone keeps only its digits: "+966 50-123" gives 96650123. The text is form-encoded,
        // with a space as + and & as %26.
        assertEquals("whatsapp://send?phone=96650123&text=hi+%26+bye", view.getDataString());
        assertEquals("com.whatsapp", view.getPackage());

        // An empty phone still targets the package, but as a text/plain send rather than a chat
        // link.
        assertEquals("ok", share.text("hi", ""));
        Intent direct = next();
        assertEquals("text/plain", direct.getType());
        assertEquals("com.whatsapp", direct.getPackage());
    }

    @Test
    public void activationRecordAndDeviceId() {
        MainActivity.License license = bridge("NativeLicense");
        // Surrounding spaces and the newline are trimmed before the record is stored.
        assertEquals("ok", license.activationSet("  rec-1 \n"));
        assertEquals("rec-1", license.activationGet());
        // Clearing the "license" preferences does not lose the record, so it is also kept
        // somewhere else.
        activity.getSharedPreferences("license", 0).edit().clear().commit();
        assertEquals("rec-1", license.activationGet());

        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", license.deviceId());
        // An empty ANDROID_ID yields a fallback id starting with fb-, and it stays the same across
        // calls.
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "");
        String fallback = license.deviceId();
        assertTrue(fallback.startsWith("fb-"));
        assertEquals(fallback, license.deviceId());
    }
}
