/*
 * Hosts a single-page app from the bundled assets in a WebView and gives it native bridges, called
 * from JavaScript, for key-value storage, PNG saving, sharing, back handling, backups and a
 * license record. Most bridge methods answer at once with a short status string. Backup work
 * instead replies "started" and later reports the outcome by evaluating window.__backupResult on
 * the UI thread. The activity passes system back presses and document-picker results on to the
 * page and to the one Backup instance. That instance allows one backup operation at a time through
 * a busy flag and a single worker thread, and navigation is kept to the asset pages.
 */
package com.zenratra.accounts;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the WebView, registers every bridge object under its window name, and is the only place
 * that receives activity results and back events, which it hands on to the page or to Backup.
 */
public class MainActivity extends Activity {
    /**
     * Assigned in onCreate. The null checks in routeBackToWeb and onSaveInstanceState guard calls
     * that arrive before that assignment.
     */
    private WebView web;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.setBackgroundColor(Color.WHITE);
        web.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setLoadsImagesAutomatically(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Keep the page's text size fixed regardless of the system font scale.
        s.setTextZoom(100);
        // With no wide viewport, no overview mode and LOAD_NO_CACHE, the page lays out at device
        // width and is always read fresh from the assets.
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Expose the native layer to the page (window.NativeStore, window.NativeSave, ...).
        web.addJavascriptInterface(new Store(this), "NativeStore");
        web.addJavascriptInterface(new Save(this), "NativeSave");
        web.addJavascriptInterface(new Back(this), "NativeBack");
        web.addJavascriptInterface(new Share(this), "NativeShare");
        // Kept in a field because onActivityResult must pass picker results to this same instance,
        // which holds the busy flag and the pending save bytes.
        backup = new Backup(this, web);
        web.addJavascriptInterface(backup, "NativeBackup");
        web.addJavascriptInterface(new License(this), "NativeLicense");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // Only asset pages count as loaded. Once the page exists, signalKeyboard pushes
                // the current IME state, because any inset change before this point could not be
                // delivered.
                if (url != null && url.startsWith("file:///android_asset/")) {
                    pageLoaded = true;
                    signalKeyboard();
                }
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                // Returning true cancels the navigation, so every URL except asset pages stays out
                // of the WebView.
                return blockForeignScheme(url);
            }
        });
        setContentView(web);
        // Let the page know when the keyboard (IME) is shown or hidden, from the
        // window insets (Android 11 and later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Calls the page only when visibility actually flips, so repeated inset passes with
            // the same state do not reach the page. Returning v.onApplyWindowInsets keeps the
            // default inset handling.
            web.setOnApplyWindowInsetsListener((v, insets) -> {
                boolean vis = insets.isVisible(WindowInsets.Type.ime());
                if (imeVisible != vis) {
                    imeVisible = vis;
                    signalKeyboard();
                }
                return v.onApplyWindowInsets(insets);
            });
            // Asks for an inset pass right away, so imeVisible matches the real keyboard state
            // before the page first asks.
            web.requestApplyInsets();
        }
        // After the activity is recreated, the WebView's history and current page come back from
        // the bundle. Otherwise the start page is loaded from the assets.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl("file:///android_asset/index.html");
        }
        registerPredictiveBack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) web.saveState(outState);
    }

    private Backup backup;
    private boolean imeVisible;
    private boolean pageLoaded;

    private boolean blockForeignScheme(String url) {
        if (url == null) return true;
        String u = url.trim().toLowerCase();
        if (u.startsWith("file:///android_asset/")) return false;
        // wa.me links are handed to the system; nothing else is loaded.
        if (u.startsWith("https://wa.me/")) {
            // The intent is built from the original url, not the lowercased copy, so its case is
            // kept. A failed launch is ignored and the navigation still stays blocked.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) { }
        }
        return true;
    }

    /**
     * A request code different from PICK_BACKUP, so onActivityResult can tell the save result from
     * the open result.
     */
    private static final int SAVE_BACKUP = 4118;

    private void registerPredictiveBack() {
        // Back callbacks through the dispatcher exist only from API 33. Any failure while
        // registering is swallowed, and onBackPressed still routes back presses to the page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        try {
            BackCallbacks.registerBackCallback(getOnBackInvokedDispatcher(),
                new OnBackInvokedCallback() {
                    @Override public void onBackInvoked() { routeBackToWeb(); }
                });
        } catch (Throwable ignored) { }
    }

    private void routeBackToWeb() {
        if (web == null) { finish(); return; }
        // The activity never finishes on back while the WebView exists; the page decides what to
        // do. If window.__handleBack is not defined, the && short-circuits and the press does
        // nothing, so leaving the app goes through NativeBack.exitApp.
        web.evaluateJavascript("window.__handleBack && window.__handleBack()", null);
    }

    private void signalKeyboard() {
        // Needs API 30 because imeVisible is only kept up to date by the insets listener installed
        // there. The boolean joins the script as the literal true or false.
        if (pageLoaded && web != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            web.evaluateJavascript("window.__setImeVisible && window.__setImeVisible(" + imeVisible + ")", null);
        }
    }

    private static final int PICK_BACKUP = 4117;

    @Override
    public void onActivityResult(int req, int resCode, Intent data) {
        super.onActivityResult(req, resCode, data);
        // A cancelled or failed picker still calls into Backup with a null Uri, which is how
        // Backup clears busy and reports the cancellation.
        if (req == PICK_BACKUP && backup != null)
            backup.picked(resCode == RESULT_OK && data != null ? data.getData() : null);
        if (req == SAVE_BACKUP && backup != null)
            backup.saved(resCode == RESULT_OK && data != null ? data.getData() : null);
    }

    @Override
    public void onBackPressed() {
        routeBackToWeb();
    }

    /**
     * Runs backup reads, writes and shares for the page. Each public starter takes busy under this
     * object's lock and returns "busy" or "started", and every finishing path clears busy in a
     * finally block or an error branch. Outcomes reach the page through notifyPage, and restored
     * text waits in restored until takeRestored collects it.
     */
    public static class Backup {
        private static final String FILE = "sharikati-backup.json";
        private static final String BACKUP_MIME = "application/octet-stream";
        /**
         * Files that start with these bytes carry gzip data after them. shareFile writes that form
         * and readText recognises it; any other input is read as plain UTF-8 text.
         */
        private static final byte[] MAGIC = "SHARIKATI/1\n".getBytes(StandardCharsets.UTF_8);
        /**
         * Limits 32 × 1024 × 1024 = 33,554,432 bytes. It applies to the UTF-8 size of data being
         * saved or shared and to the decoded size of data being read.
         */
        private static final int MAX_BACKUP = 32 * 1024 * 1024; // 32 MB
        private final Activity activity;
        private final WebView web;
        /**
         * Written on the worker thread and taken on the JavaScript bridge thread, so it is
         * volatile.
         */
        private volatile String restored;
        /**
         * Holds the encoded payload while the create-document picker is open. saveBackup sets it
         * and saved consumes it.
         */
        private volatile byte[] pendingSave;
        private volatile String lastLog = "";
        /**
         * A single thread, so background reads and writes run one after another in the order they
         * were submitted.
         */
        private final Executor worker = Executors.newSingleThreadExecutor();
        /**
         * Guarded by this object's lock. It stays true across the whole picker round trip until
         * the worker or an error path clears it.
         */
        private boolean busy;

        public Backup(Activity activity, WebView view) { this.activity = activity; web = view; }

        /** Pick the backup file with the system picker, then read it. */
        @JavascriptInterface
        public synchronized String pickBackup() {
            if (busy) return "busy";
            busy = true;
            activity.runOnUiThread(new BackupActionRunnable(this, 2));
            return "started";
        }

        private void openPicker() {
            try {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.setType("*/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(i, PICK_BACKUP);
                logLine("\u0641\u064f\u062a\u062d \u0645\u0646\u062a\u0642\u064a \u0627\u0644\u0645\u0644\u0641\u0627\u062a");
                notifyPage("pickOpened");
            }
            catch (Exception e) { synchronized (this) { busy = false; } notifyPage("readError"); }
        }

        /**
         * Called on the UI thread from onActivityResult. The read itself moves to the worker so a
         * large file does not block the UI.
         */
        public void picked(Uri uri) {
            if (uri == null) { synchronized (this) { busy = false; } notifyPage("pickCancelled"); return; }
            worker.execute(new BackupResultRunnable(this, uri, 1));
        }

        /**
         * The name and size default to a fixed label and 0 when the provider does not offer those
         * columns. The page then receives the restore event with that name and byte count, and
         * collects the text with takeRestored.
         */
        private void readPicked(Uri uri) {
            String name = "ملف"; long size = 0L;
            try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int si = c.getColumnIndex(OpenableColumns.SIZE);
                    if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
                    if (si >= 0) size = c.getLong(si);
                }
            } catch (Exception ignored) { }
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // restored is assigned inside the log expression, before the restore event is
                // sent. If readText throws, restored keeps its old value and the page gets
                // readError.
                logLine("\u0642\u0631\u0623 \u0645\u0644\u0641\u064b\u0627: " + name + " \u00b7 " + (restored = readText(in)).length() + " \u062d\u0631\u0641");
                notifyPage("restore", "{\"name\":" + JSONObject.quote(name) + ",\"bytes\":" + size + "}");
            }
            catch (Exception e) {
                logLine("\u062a\u0639\u0630\u0651\u0631\u062a \u0642\u0631\u0627\u0621\u0629 \u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0645\u062e\u062a\u0627\u0631");
                notifyPage("readError");
            } finally { synchronized (this) { busy = false; } }
        }

        /** Read the private backup, falling back to the visible copy in Downloads. */
        @JavascriptInterface
        public synchronized String readBackup() {
            if (busy) return "busy";
            busy = true;
            worker.execute(new BackupActionRunnable(this, 3));
            return "started";
        }

        /**
         * openBackup throws FileNotFoundException when neither the private file nor a Downloads
         * copy can be opened, which becomes noFile. Any other failure, such as a size over the
         * limit, becomes readError.
         */
        private void readStored() {
            try {
                try (InputStream in = openBackup()) {
                    restored = readText(in);
                }
                notifyPage("restore");
            } catch (FileNotFoundException e) { notifyPage("noFile"); }
            catch (Exception e) { notifyPage("readError"); }
            finally { synchronized (this) { busy = false; } }
        }

        /** Tell Android's backup service that the data changed. */
        @JavascriptInterface
        public synchronized String requestCloudBackup() {
            // Does not check or set busy, so it can run alongside other backup work. dataChanged
            // only tells the backup service that a backup is wanted.
            activity.runOnUiThread(new BackupActionRunnable(this, 1));
            return "started";
        }

        private void requestCloud() {
            try {
                new android.app.backup.BackupManager(activity).dataChanged();
                notifyPage("cloudRequested");
            }
            catch (Throwable t) { notifyPage("cloudError"); }
        }

        /** Store the current complete backup in private app storage and in Downloads/Sharikati. */
        @JavascriptInterface
        public synchronized String writeBackup(String data) {
            if (busy) return "busy";
            busy = true;
            worker.execute(new BackupStringRunnable(this, data, 0));
            return "started";
        }

        /**
         * AtomicFile writes to a new file and swaps it in only on finishWrite. failWrite removes
         * the partial file, so a failed write leaves the previous private copy in place. Oversized
         * data is rejected before anything is touched. The visible copy is kept right after, so
         * savedLocal means both copies were kept, and a refused or failed visible copy gives
         * writeError.
         */
        private void writeLocal(String data) {
            try {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BACKUP) throw new IOException("file too large");
                AtomicFile f = localFile();
                java.io.FileOutputStream o = f.startWrite();
                try { o.write(bytes); f.finishWrite(o); }
                catch (Exception e) { f.failWrite(o); throw e; }
                writeShared(bytes);
                logLine("\u062d\u064f\u0641\u0638\u062a \u0646\u0633\u062e\u0629 \u062f\u0627\u062e\u0644 \u0627\u0644\u062a\u0637\u0628\u064a\u0642");
                notifyPage("savedLocal");
            } catch (Exception e) { notifyPage("writeError"); }
            finally { synchronized (this) { busy = false; } }
        }

        /** Whether the private copy exists, and when it was written. */
        @JavascriptInterface
        public String localStatus() {
            // Builds the JSON by hand. "at" is milliseconds since the epoch when the file exists
            // and 0 otherwise.
            try {
                File base = localFile().getBaseFile();
                boolean has = base != null && base.exists();
                return "{\"exists\":" + has + ",\"at\":" + (has ? base.lastModified() : 0L) + "}";
            } catch (Exception e) { return "{\"exists\":false,\"at\":0}"; }
        }

        /** Save to the chosen document, or ask for one first. */
        @JavascriptInterface
        public synchronized String saveBackup(String data) {
            if (busy) return "busy";
            busy = true;
            final byte[] bytes;
            try { bytes = data.getBytes(StandardCharsets.UTF_8); }
            catch (Exception e) { busy = false; return "error"; }
            if (bytes.length > MAX_BACKUP) { busy = false; return "error"; }
            final String uri = destUri();
            if (uri != null && uri.length() > 0) {
                worker.execute(() -> {
                    try {
                        Uri target = Uri.parse(uri);
                        String text = new String(bytes, StandardCharsets.UTF_8);
                        safetyCopy(target);                          // keep what was there before
                        writeVerified(target, bytes, text);
                        logLine("\u062d\u064f\u0641\u0638\u062a \u0627\u0644\u0646\u0633\u062e\u0629 \u0648\u062a\u062d\u0642\u0642\u062a: " + destName());
                        notifyPage("savedDocument", "{\"name\":" + JSONObject.quote(destName()) + ",\"verified\":true}");
                    } catch (IOException e) {
                        String msg = String.valueOf(e.getMessage());
                        // The "mismatch:" prefix comes only from writeVerified's final comparison.
                        // In that case the destination is kept and reported as unverified. Any
                        // other IOException means the stored Uri no longer works, so it is
                        // forgotten and the next save asks for a new one.
                        if (msg.startsWith("mismatch:")) {
                            logLine("\u0627\u0644\u0646\u0633\u062e\u0629 \u0644\u0645 \u062a\u064f\u0637\u0627\u0628\u0642 \u0628\u0639\u062f \u0627\u0644\u0643\u062a\u0627\u0628\u0629: " + destName());
                            notifyPage("saveVerifyFailed",
                                "{\"name\":" + JSONObject.quote(destName()) + ",\"reason\":" + JSONObject.quote(msg) + "}");
                        } else {
                            clearDestination();
                            logLine("\u0627\u0644\u0648\u062c\u0647\u0629 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0645 \u062a\u0639\u062f \u062a\u0639\u0645\u0644\u060c \u0646\u0637\u0644\u0628 \u0627\u062e\u062a\u064a\u0627\u0631\u0647\u0627");
                            notifyPage("saveNeedsDestination");
                        }
                    } catch (Exception e) {
                        clearDestination();
                        logLine("\u0627\u0644\u0648\u062c\u0647\u0629 \u0627\u0644\u0645\u062d\u0641\u0648\u0638\u0629 \u0644\u0645 \u062a\u0639\u062f \u062a\u0639\u0645\u0644\u060c \u0646\u0637\u0644\u0628 \u0627\u062e\u062a\u064a\u0627\u0631\u0647\u0627");
                        notifyPage("saveNeedsDestination");
                    } finally { synchronized (this) { busy = false; } }
                });
                return "started";
            }
            // Set before the picker opens, so saved finds the bytes when the result arrives.
            pendingSave = bytes;
            activity.runOnUiThread(new BackupActionRunnable(this, 0));
            return "started";
        }

        /** Status of the private copy, the chosen document, the safety copies and the last log line. */
        @JavascriptInterface
        public String backupInfo() {
            // Each part is gathered on its own, and a failure leaves its default. "dest" stays the
            // JSON literal null when no destination is stored. Columns are read by position, in
            // the order they were requested: last_modified first, then size.
            String at = "0";
            try { File base = localFile().getBaseFile(); if (base != null && base.exists()) at = String.valueOf(base.lastModified()); }
            catch (Exception ignored) { }
            String dest = "null";
            try {
                String uri = destUri();
                if (uri != null && uri.length() > 0) {
                    long when = 0; long size = 0;
                    try (Cursor c = activity.getContentResolver().query(Uri.parse(uri), new String[]{"last_modified", OpenableColumns.SIZE}, null, null, null)) {
                        if (c != null && c.moveToFirst()) { when = c.getLong(0); size = c.getLong(1); }
                    } catch (Exception ignored) { }
                    dest = "{\"name\":" + JSONObject.quote(destName()) + ",\"at\":" + when + ",\"bytes\":" + size + "}";
                }
            } catch (Exception ignored) { }
            String log = lastLog == null ? "" : lastLog;
            return "{\"localAt\":" + at + ",\"dest\":" + dest + ",\"safety\":" + safetyCount()
                + ",\"log\":" + JSONObject.quote(log) + "}";
        }

        /** Android backup service state, read from the secure settings. */
        @JavascriptInterface
        public String cloudStatus() {
            // -1 means the setting could not be read. A missing transport is sent as an empty
            // string.
            int enabled = -1;
            String transport = "";
            try { enabled = Settings.Secure.getInt(activity.getContentResolver(), "backup_enabled"); } catch (Exception ignored) { }
            try { transport = Settings.Secure.getString(activity.getContentResolver(), "backup_transport"); } catch (Exception ignored) { }
            return "{\"enabled\":" + enabled + ",\"transport\":" + JSONObject.quote(transport != null ? transport : "") + "}";
        }

        /**
         * lastLog is updated first, so backupInfo shows the latest line even if the file update
         * fails. The file keeps only the newest six lines: with six already stored, the new line
         * makes seven and the oldest is dropped.
         */
        private void logLine(String line) {
            String stamp = new SimpleDateFormat("HH:mm", Locale.US).format(new Date());
            lastLog = stamp + " \u00b7 " + line;
            try {
                File f = new File(activity.getFilesDir(), "backup-log.txt");
                List<String> lines = new ArrayList<>();
                if (f.exists())
                    try (BufferedReader r = new BufferedReader(
                            new InputStreamReader(new java.io.FileInputStream(f), StandardCharsets.UTF_8))) {
                        String s; while ((s = r.readLine()) != null) lines.add(s);
                    }
                lines.add(stamp + " \u00b7 " + line);
                while (lines.size() > 6) lines.remove(0);
                try (java.io.OutputStreamWriter w = new java.io.OutputStreamWriter(
                        new java.io.FileOutputStream(f), StandardCharsets.UTF_8)) {
                    for (String s : lines) w.write(s + "\n");
                }
            } catch (Exception ignored) { }
        }

        @JavascriptInterface
        public synchronized String shareBackup(String data) {
            if (busy) return "busy";
            busy = true;
            worker.execute(new BackupStringRunnable(this, data, 1));
            return "started";
        }

        /** Write the backup (header plus gzip) into the share folder and open the Android share sheet. */
        private void shareFile(String data) {
            try {
                byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BACKUP) throw new IOException("file too large");
                File dir = ShareProvider.dir(activity);
                File[] old = dir.listFiles();
                // Shared backup files older than a day are deleted before a new one is made, so
                // the share folder does not keep growing.
                long cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
                if (old != null)
                    for (File f : old)
                        if (f.getName().endsWith(".sharikati") && f.lastModified() < cutoff) //noinspection ResultOfMethodCallIgnored
                            f.delete();
                // createTempFile chooses a unique name, so a new share never overwrites a file
                // another app may still be reading.
                File out = File.createTempFile("sharikati-backup-", ".sharikati", dir);
                try {
                    try (java.io.OutputStream s = new java.io.FileOutputStream(out)) {
                        // The header is written uncompressed, then the payload is gzipped after
                        // it. readText undoes this by checking the header and wrapping the rest in
                        // GZIPInputStream.
                        s.write(MAGIC);
                        try (java.util.zip.GZIPOutputStream z = new java.util.zip.GZIPOutputStream(s)) { z.write(bytes); }
                    }
                } catch (Exception e) { //noinspection ResultOfMethodCallIgnored
                    out.delete(); throw e;
                }
                Uri uri = ShareProvider.uriFor(activity, out.getName());
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType(BACKUP_MIME);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setClipData(ClipData.newRawUri("\u0646\u0633\u062e\u0629 \u0634\u0631\u0643\u062a\u064a", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The chooser is started on the UI thread. busy clears once it opens, not when the
                // user finishes sharing.
                activity.runOnUiThread(new BackupResultRunnable(this, intent, 0));
            } catch (Exception e) { notifyPage("shareError"); synchronized (this) { busy = false; } }
            catch (Throwable t) { synchronized (this) { busy = false; } throw t; }
        }

        /** Tell the page, on the UI thread, what happened in the background. */
        private void notifyPage(String event) {
            notifyPage(event, null);
        }

        private void notifyPage(String event, String detail) {
            // The event is quoted as a JS string. detail is inserted as raw JavaScript for the
            // second argument, so callers pass valid JSON. Example: ("restore",
            // {"name":"a.json","bytes":10}) gives window.__backupResult("restore",
            // {"name":"a.json","bytes":10}).
            String js = "window.__backupResult && window.__backupResult(" + JSONObject.quote(event)
                + (detail == null ? "" : ", " + detail) + ")";
            activity.runOnUiThread(new BackupStringRunnable(this, js, 2));
        }

        /** Where the backup file is saved, if the person chose one; empty when not. */
        private String destUri() {
            return prefs().getString("destUri", "");
        }

        /**
         * A missing or empty stored name both fall back to FILE.
         */
        private String destName() {
            String n = prefs().getString("destName", FILE);
            return n == null || n.length() == 0 ? FILE : n;
        }

        /** Forget the saved backup location. */
        private void clearDestination() {
            try { prefs().edit().remove("destUri").remove("destName").apply(); } catch (Exception ignored) { }
        }

        /**
         * Suggests FILE as the document name. If the picker cannot start, the pending bytes are
         * dropped and busy is cleared, because saved will never be called.
         */
        private void openSaveDialog() {
            try {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/json");
                i.putExtra(Intent.EXTRA_TITLE, FILE);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                activity.startActivityForResult(i, SAVE_BACKUP);
                logLine("\u0641\u064f\u062a\u062d \u0645\u0646\u062a\u0642\u064a \u062d\u0641\u0638 \u0627\u0644\u0645\u0644\u0641");
                notifyPage("saveOpened");
            } catch (Exception e) {
                pendingSave = null;
                synchronized (this) { busy = false; }
                notifyPage("saveError");
            }
        }

        /**
         * Reads and clears pendingSave first, so an old payload can never be written by a later
         * result. The persistable permission lets saveBackup write to this Uri in later sessions.
         * The destination is remembered only after a verified write.
         */
        public void saved(Uri uri) {
            byte[] bytes = pendingSave; pendingSave = null;
            if (uri == null || bytes == null) { synchronized (this) { busy = false; } notifyPage("saveCancelled"); return; }
            String name = FILE;
            try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (ni >= 0 && c.getString(ni) != null) name = c.getString(ni);
                }
            } catch (Exception ignored) { }
            try { activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); }
            catch (Exception ignored) { }
            final String displayName = name;
            worker.execute(() -> {
                try {
                    String text = new String(bytes, StandardCharsets.UTF_8);
                    safetyCopy(uri);                             // keep what was there before
                    writeVerified(uri, bytes, text);
                    prefs().edit().putString("destUri", uri.toString()).putString("destName", displayName).apply();
                    logLine("\u062d\u064f\u0641\u0638 \u0645\u0644\u0641 \u0627\u0644\u0646\u0633\u062e\u0629 \u0648\u062a\u062d\u0642\u0642\u062a \u0642\u0631\u0627\u0621\u062a\u0647: " + displayName);
                    notifyPage("savedDocument", "{\"name\":" + JSONObject.quote(displayName) + ",\"verified\":true}");
                }
                catch (IOException e) {
                    String msg = String.valueOf(e.getMessage());
                    if (msg.startsWith("mismatch:")) {
                        logLine("\u0627\u0644\u0645\u0644\u0641 \u0627\u0644\u0645\u062e\u062a\u0627\u0631 \u0644\u0645 \u064a\u064f\u0637\u0627\u0628\u0642 \u0628\u0639\u062f \u0627\u0644\u0643\u062a\u0627\u0628\u0629: " + displayName);
                        notifyPage("saveVerifyFailed", "{\"name\":" + JSONObject.quote(displayName) + ",\"reason\":" + JSONObject.quote(msg) + "}");
                    } else notifyPage("saveError");
                }
                catch (Exception e) { notifyPage("saveError"); }
                finally { synchronized (this) { busy = false; } }
            });
        }

        /** Replace the chosen file, then read it back before reporting success. */
        private void writeVerified(Uri uri, byte[] bytes, String expected) throws IOException {
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "wt")) {
                if (out == null) throw new IOException("no stream");
                out.write(bytes); out.flush();
            }
            String read = null;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("no read stream");
                read = readText(in);
            }
            if (read == null) throw new IOException("empty read back");
            if (!read.equals(expected)) throw new IOException("mismatch:" + read.length() + ":" + expected.length());
        }

        @JavascriptInterface
        public synchronized String takeRestored() {
            String out = restored;
            restored = null;
            return out;
        }

        /**
         * A fresh AtomicFile over the same path each time. Both helpers rebuild their objects on
         * every call instead of caching them.
         */
        private AtomicFile localFile() { return new AtomicFile(new File(activity.getFilesDir(), FILE)); }
        private SharedPreferences prefs() { return activity.getSharedPreferences("backup", Activity.MODE_PRIVATE); }

        /**
         * Tries the private file first. Only if that is missing does it look in Downloads, and it
         * rethrows the original exception when no shared copy is found.
         */
        private InputStream openBackup() throws FileNotFoundException {
            try { return localFile().openRead(); }
            catch (FileNotFoundException e) {
                Uri uri = findBackup();
                if (uri == null) throw e;
                return activity.getContentResolver().openInputStream(uri);
            }
        }

        /**
         * Stops reading as soon as the buffer passes MAX_BACKUP and returns whatever has been read
         * up to then.
         */
        private byte[] readBytes(InputStream in) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16 * 1024]; int n;
            while ((n = in.read(chunk)) != -1) { buffer.write(chunk, 0, n); if (buffer.size() > MAX_BACKUP) break; }
            return buffer.toByteArray();
        }

        /**
         * Marks the stream, reads up to twelve bytes and compares them with MAGIC. On a match the
         * rest is gunzipped; otherwise it resets to the start. Example: a five-byte file gives n =
         * 5, so it is reset and read as plain text.
         */
        private String readText(InputStream raw) throws IOException {
            if (raw == null) throw new IOException("no file");
            try (InputStream in = new BufferedInputStream(raw)) {
                // A read limit of MAGIC.length is enough, because at most that many bytes are read
                // before reset.
                in.mark(MAGIC.length);
                byte[] header = new byte[MAGIC.length]; int n = 0;
                while (n < header.length) { int r = in.read(header, n, header.length - n); if (r < 0) break; n += r; }
                InputStream source;
                if (n == MAGIC.length && java.util.Arrays.equals(header, MAGIC)) source = new GZIPInputStream(in);
                else { in.reset(); source = in; }
                try (InputStream decoded = source) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[16 * 1024]; int read;
                    while ((read = decoded.read(chunk)) != -1) {
                        // Checked before appending, so the buffer never goes past the limit. Data
                        // that decodes to more than 32 MB fails instead of being cut short.
                        if (buffer.size() + read > MAX_BACKUP) throw new IOException("file too large");
                        buffer.write(chunk, 0, read);
                    }
                    return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                }
            }
        }

        /** Latest visible JSON backup in Downloads/Sharikati, used when there is no private copy. */
        private Uri findBackup() {
            Uri collection = downloadsCollection();
            if (collection == null) return null;
            try (Cursor c = activity.getContentResolver().query(collection,
                    new String[]{MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.IS_PENDING + "=0",
                    new String[]{Environment.DIRECTORY_DOWNLOADS + "/Sharikati/"},
                    MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                if (c != null && c.moveToNext() && c.getString(1) != null && c.getString(1).endsWith(".json"))
                    return ContentUris.withAppendedId(collection, c.getLong(0));
            } catch (Exception ignored) { }
            return queryFile(FILE);
        }

        /** Look up a visible backup file by name in Downloads/Sharikati. */
        private Uri queryFile(String name) {
            Uri collection = downloadsCollection();
            if (collection == null) return null;
            try (Cursor cursor = activity.getContentResolver().query(collection, new String[] {
                MediaStore.MediaColumns._ID
            }, MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.IS_PENDING + "=0",
                new String[]{name, Environment.DIRECTORY_DOWNLOADS + "/Sharikati/"}, MediaStore.MediaColumns._ID + " DESC")) {
                if (cursor != null && cursor.moveToFirst()) return ContentUris.withAppendedId(collection, cursor.getLong(0));
            } catch (Exception ignored) { }
            return null;
        }

        /**
         * IS_PENDING 1 keeps the new entry hidden until publish clears it after the bytes are
         * written.
         */
        private Uri insertFile(String name) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "application/json");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sharikati/");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            return activity.getContentResolver().insert(downloadsCollection(), values);
        }

        private void publish(Uri uri) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            activity.getContentResolver().update(uri, values, null, null);
        }

        /**
         * The Downloads collection exists only from API 29. Below that, null makes the
         * shared-storage helpers skip their work.
         */
        private Uri downloadsCollection() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : null;
        }

        /**
         * Minute resolution, in the form yyyyMMdd-HHmm.
         */
        private String stamp() { return new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()); }

        /**
         * Called before every overwrite of the chosen backup file: the file currently
         * there is copied into backup-safety, keeping the five newest copies.
         */
        private void safetyCopy(Uri target) {
            try (InputStream in = activity.getContentResolver().openInputStream(target)) {
                if (in == null) return;
                byte[] bytes = readBytes(in);
                if (bytes.length == 0) return;            // nothing worth keeping
                File dir = new File(activity.getFilesDir(), "backup-safety");
                if (!dir.exists()) dir.mkdirs();
                // Names use second resolution, so two saves in the same second produce the same
                // name and the later copy replaces the earlier one.
                String name = "safety-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".json";
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(dir, name))) {
                    out.write(bytes);
                }
                File[] files = dir.listFiles();
                if (files != null && files.length > 5) {
                    java.util.Arrays.sort(files, new BackupFileComparator());
                    for (int i = 0; i < files.length - 5; i++) //noinspection ResultOfMethodCallIgnored
                        files[i].delete();
                }
            } catch (Exception ignored) { }
        }

        /**
         * Counts every file in the folder, not only safety-*.json names.
         */
        private int safetyCount() {
            try { File[] files = new File(activity.getFilesDir(), "backup-safety").listFiles(); return files == null ? 0 : files.length; }
            catch (Exception e) { return 0; }
        }

        /** True when the backup has no invs, items or parties. */
        private boolean emptyPayload(byte[] bytes) {
            try {
                JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                return (o.optJSONArray("invs") == null || o.optJSONArray("invs").length() == 0)
                    && (o.optJSONArray("items") == null || o.optJSONArray("items").length() == 0)
                    && (o.optJSONArray("parties") == null || o.optJSONArray("parties").length() == 0);
            } catch (Exception e) { return false; }     // unreadable is treated as not-empty
        }

        /**
         * Counts every file in the Downloads folder, the fixed-name file included, newest first,
         * and deletes each row past keep. Example: keep 10 with 12 files deletes the two oldest.
         */
        private void trimDated(int keep) {
            try (Cursor c = activity.getContentResolver().query(downloadsCollection(), new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.IS_PENDING + "=0",
                    new String[]{Environment.DIRECTORY_DOWNLOADS + "/Sharikati/"}, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                int count = 0;
                while (c != null && c.moveToNext())
                    if (++count > keep) activity.getContentResolver().delete(
                        ContentUris.withAppendedId(downloadsCollection(), c.getLong(0)), null, null);
            } catch (Exception ignored) { }
        }

        /**
         * Does nothing below API 29. Incoming data replaces or creates the fixed-name file. An
         * empty payload never overwrites a fixed file that holds data; it throws "refused" after
         * saving a dated copy. Every path that does not throw leaves a dated copy and trims the
         * folder to ten.
         */
        private void writeShared(byte[] bytes) throws IOException {
            if (downloadsCollection() == null) return;
            boolean incomingEmpty = emptyPayload(bytes);   // a backup with no data at all
            Uri existing = queryFile(FILE);
            // Never let an empty backup replace a readable one that has data.
            if (existing != null && incomingEmpty) {
                boolean existingHasData;
                try (InputStream in = activity.getContentResolver().openInputStream(existing)) {
                    // A null stream counts as having data, so the existing file is kept.
                    existingHasData = in == null || !emptyPayload(readBytes(in));
                } catch (Exception e) { existingHasData = true; }   // unreadable: keep it either way
                if (existingHasData) {
                    writeDated(bytes);                       // preserved, but the user's file is untouched
                    logLine("\u0631\u064f\u0641\u0636 \u0627\u0633\u062a\u0628\u062f\u0627\u0644 \u0646\u0633\u062e\u0629 \u0641\u064a\u0647\u0627 \u0628\u064a\u0627\u0646\u0627\u062a \u0628\u0643\u062a\u0627\u0628 \u0641\u0627\u0631\u063a");
                    throw new IOException("refused");
                }
            }
            // Only a backup with data replaces the fixed-name file.
            if (!incomingEmpty) {
                if (existing == null) {
                    Uri created = insertFile(FILE);
                    if (created == null) throw new IOException("no uri");
                    writeTo(created, bytes); publish(created);
                } else writeTo(existing, bytes);
            }
            writeDated(bytes);                              // every save leaves a dated copy behind
            trimDated(10);
            logLine(incomingEmpty
                ? "\u062d\u064f\u0641\u0638\u062a \u0646\u0633\u062e\u0629 \u0641\u0627\u0631\u063a\u0629 (\u0628\u0627\u0633\u0645 \u0645\u0624\u0631\u064e\u0651\u062e)"
                : "\u062d\u064f\u0641\u0638\u062a \u0646\u0633\u062e\u0629 \u0641\u064a\u0647\u0627 \u0628\u064a\u0627\u0646\u0627\u062a");
        }

        /** Write a new dated copy into Downloads/Sharikati. */
        private void writeDated(byte[] bytes) throws IOException {
            // The name is FILE with "-" plus stamp() placed before ".json". If writing fails, the
            // inserted row is deleted so no empty pending entry is left behind.
            Uri uri = insertFile(FILE.replace(".json", "-" + stamp() + ".json"));
            if (uri == null) throw new IOException("no uri");
            try { writeTo(uri, bytes); publish(uri); }
            catch (Exception e) { activity.getContentResolver().delete(uri, null, null); throw e; }
        }

        private void writeTo(Uri uri, byte[] bytes) throws IOException {
            // "rwt" truncates first, so old content cannot trail the new bytes.
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "rwt")) {
                if (out == null) throw new IOException("no stream");
                out.write(bytes);
            }
        }

        // The named steps that BackupActionRunnable, BackupStringRunnable, BackupResultRunnable
        // and BackupFileComparator run, so each deferred step has one name.
        static void runSaveBackup(Backup b) { b.openSaveDialog(); }
        static void runCloudRequest(Backup b) { b.requestCloud(); }
        static void runPickBackup(Backup b) { b.openPicker(); }
        static void runReadBackup(Backup b) { b.readStored(); }
        static void runPicked(Backup b, Uri uri) { b.readPicked(uri); }
        static void runWriteBackup(Backup b, String data) { b.writeLocal(data); }
        static void runShareBackup(Backup b, String data) { b.shareFile(data); }
        static void runNotifyPage(Backup b, String js) { b.web.evaluateJavascript(js, null); }

        static void runShareIntent(Backup b, Intent intent) {
            try { b.activity.startActivity(Intent.createChooser(intent, "\u0625\u0631\u0633\u0627\u0644 \u0646\u0633\u062e\u0629 \u0634\u0631\u0643\u062a\u064a")); b.notifyPage("shareReady"); }
            catch (Exception e) { b.notifyPage("shareError"); }
            finally { synchronized (b) { b.busy = false; } }
        }

        /** Oldest first, by last-modified time. */
        static int compareByModified(File x, File y) { return Long.compare(x.lastModified(), y.lastModified()); }
    }

    /**
     * Keeps the page's values as strings in the "accounts_data" preferences file.
     */
    public static class Store {
        private final SharedPreferences prefs;
        public Store(Context context) { prefs = context.getSharedPreferences("accounts_data", MODE_PRIVATE); }

        /** Read a value; returns null if missing. */
        @JavascriptInterface
        public String get(String key) {
            // A missing key returns null. A stored value that is not a String makes getString
            // throw, which also returns null.
            try { return prefs.getString(key, null); } catch (Exception e) { return null; }
        }

        /** Write a value. */
        @JavascriptInterface
        public void set(String key, String value) {
            // apply writes asynchronously and returns before the value reaches disk.
            try { prefs.edit().putString(key, value).apply(); } catch (Exception ignored) { }
        }

        /**
         * Write the complete accounts state as one synchronous batch. All nine
         * keys are committed together and the previous values are restored if
         * the commit does not report success.
         */
        @JavascriptInterface
        public boolean setBatch(String json) {
            try {
                JSONObject incoming = new JSONObject(json);
                SharedPreferences.Editor edit = prefs.edit();
                SharedPreferences.Editor undo = prefs.edit();
                String[] keys = {
                    "acc.meta.1", "acc.items.1", "acc.parties.1", "acc.inv.1",
                    "acc.exps.1", "acc.moves.1", "acc.pays.1", "acc.cash.1", "acc.log.1"
                };
                for (String key : keys) {
                    // Returning here drops both editors uncommitted. Example: without "acc.log.1"
                    // the loop reaches the last key, returns false and leaves every key as it was.
                    if (!incoming.has(key)) return false;
                    edit.putString(key, incoming.get(key).toString());
                    if (prefs.contains(key)) undo.putString(key, prefs.getString(key, null));
                    else undo.remove(key);
                }
                if (edit.commit()) return true;
                undo.commit();
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    // Saves a PNG (given as base64) into Pictures/Hisabati; before Android 10 into the
    // app's own pictures folder.
    public static class Save {
        private final Activity activity;
        public Save(Activity activity) { this.activity = activity; }

        /** Same as pngWithLocation, but reports both locations as "ok". */
        @JavascriptInterface
        public String png(String base64, String name) {
            String result = pngWithLocation(base64, name);
            return "gallery".equals(result) || "app".equals(result) ? "ok" : result;
        }

        /** Returns "gallery" or "app" only after the PNG bytes were fully written. */
        @JavascriptInterface
        public String pngWithLocation(String base64, String name) {
            Uri inserted = null;
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                if (bytes.length == 0) return "empty-file";
                String display = (name == null || name.isEmpty()) ? "sharikati.png" : name.replace('/', '-').replace('\\', '-');
                if (!display.endsWith(".png")) display += ".png";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, display);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Hisabati");
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                    inserted = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (inserted == null) return "no-uri";
                    try (OutputStream out = activity.getContentResolver().openOutputStream(inserted)) {
                        if (out == null) throw new IOException("no stream");
                        out.write(bytes);
                    }
                    ContentValues published = new ContentValues();
                    published.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    // The publish update must change exactly one row. Otherwise the catch deletes
                    // the inserted entry, so no hidden pending image is left behind.
                    if (activity.getContentResolver().update(inserted, published, null, null) != 1)
                        throw new IOException("publish failed");
                    return "gallery";
                }

                // Before API 29 the image goes to the app-specific external pictures folder, and
                // AtomicFile keeps a partial write from replacing an existing file of the same
                // name.
                File photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (photos == null) return "no-dir";
                File folder = new File(photos, "Hisabati");
                if (!folder.exists() && !folder.mkdirs()) return "no-dir";
                AtomicFile file = new AtomicFile(new File(folder, display));
                java.io.FileOutputStream out = file.startWrite();
                try {
                    out.write(bytes);
                    file.finishWrite(out);
                    return "app";
                } catch (Exception e) { file.failWrite(out); throw e; }
            } catch (Exception e) {
                if (inserted != null) {
                    try { activity.getContentResolver().delete(inserted, null, null); } catch (Exception ignored) { }
                }
                return "err:" + e.getClass().getSimpleName();
            }
        }
    }

    public static class Back {
        private final Activity activity;
        public Back(Activity activity) { this.activity = activity; }

        @JavascriptInterface
        public void exitApp() {
            // Bridge calls arrive off the UI thread, so finish is posted to it.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    // Shares images and text, going straight to WhatsApp when it is installed.
    public static class Share {
        private final Activity activity;
        /**
         * Checked in this order, so the first installed package is the one used.
         */
        private static final String[] WA = {"com.whatsapp", "com.whatsapp.w4b"};
        public Share(Activity activity) { this.activity = activity; }

        /**
         * getPackageInfo throws for a package that is not installed. Returns null when neither
         * package is found.
         */
        private String installed() {
            for (String p : WA) {
                try { activity.getPackageManager().getPackageInfo(p, 0); return p; }
                catch (Exception ignored) { }
            }
            return null;
        }

        /** Writes the PNG into the share folder, then sends it. */
        @JavascriptInterface
        public String image(String base64, String name, String caption) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                File dir = ShareProvider.dir(activity);
                String safe = (name == null || name.length() == 0) ? "invoice.png" : name.replace("/", "-");
                File out = new File(dir, safe);
                try (FileOutputStream f = new FileOutputStream(out)) { f.write(bytes); f.flush(); }
                Uri uri = ShareProvider.uriFor(activity, safe);
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/png");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send(i, caption);
                return installed() != null ? "ok" : "chooser";
            } catch (Exception e) { return "err:" + e.getClass().getSimpleName(); }
        }

        /** Sends the image straight to one WhatsApp chat when possible. */
        @JavascriptInterface
        public String imageTo(String base64, String name, String caption, String jid) {
            try {
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                File dir = ShareProvider.dir(activity);
                String safe = (name == null || name.length() == 0) ? "invoice.png" : name.replace("/", "-");
                File out = new File(dir, safe);
                try (FileOutputStream f = new FileOutputStream(out)) { f.write(bytes); f.flush(); }
                Uri uri = ShareProvider.uriFor(activity, safe);
                String pkg = installed();
                String chat = jid == null ? "" : jid.trim();
                if (pkg != null && chat.length() > 0) {
                    try {
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("image/png");
                        i.putExtra(Intent.EXTRA_STREAM, uri);
                        i.putExtra(Intent.EXTRA_TEXT, caption);
                        i.putExtra("jid", chat);
                        i.putExtra("chat_id", chat);
                        i.setPackage(pkg);
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                        return "ok";
                    } catch (Exception ignored) { }
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/png");
                i.putExtra(Intent.EXTRA_STREAM, uri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send(i, caption);
                return "chooser";
            } catch (Exception e) { return "err:" + e.getClass().getSimpleName(); }
        }

        /** Shares an entire saved statement as one named attachment per page. */
        @JavascriptInterface
        public String images(String base64Array, String namesArray, String caption, String jid) {
            try {
                JSONArray data = new JSONArray(base64Array);
                JSONArray names = new JSONArray(namesArray == null || namesArray.length() == 0 ? "[]" : namesArray);
                if (data.length() == 0) return "err:empty";
                File dir = ShareProvider.dir(activity);
                ArrayList<Uri> uris = new ArrayList<>();
                ClipData clip = null;
                for (int i = 0; i < data.length(); i++) {
                    byte[] bytes = Base64.decode(data.getString(i), Base64.DEFAULT);
                    String name = names.length() > i ? names.getString(i) : "page-" + (i + 1) + ".png";
                    name = name.replace("/", "-").replace("\\", "-");
                    if (!name.endsWith(".png")) name += ".png";
                    File out = new File(dir, name);
                    try (FileOutputStream f = new FileOutputStream(out)) { f.write(bytes); f.flush(); }
                    Uri uri = ShareProvider.uriFor(activity, name);
                    uris.add(uri);
                    if (clip == null) clip = ClipData.newRawUri("نسخة كشف الحساب", uri);
                    else clip.addItem(new ClipData.Item(uri));
                }
                // One attachment uses ACTION_SEND with a single stream. Several use
                // ACTION_SEND_MULTIPLE with the list of Uris.
                Intent intent = new Intent(uris.size() > 1
                    ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                intent.setType("image/png");
                if (uris.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                else intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                if (caption != null && caption.length() > 0) intent.putExtra(Intent.EXTRA_TEXT, caption);
                if (clip != null) intent.setClipData(clip);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String pkg = installed(); String chat = jid == null ? "" : jid.trim();
                if (pkg != null && chat.length() > 0) {
                    try {
                        Intent wa = new Intent(intent); wa.setPackage(pkg);
                        wa.putExtra("jid", chat); wa.putExtra("chat_id", chat);
                        wa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(wa); return "ok";
                    } catch (Exception ignored) { }
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(intent, "إرسال كشف الحساب"));
                return "chooser";
            } catch (Exception e) { return "err:" + e.getClass().getSimpleName(); }
        }

        @JavascriptInterface
        public String text(String caption, String phone) {
            try {
                String pkg = installed();
                String num = phone == null ? "" : phone.replaceAll("[^0-9]", "");
                if (pkg != null && num.length() > 0) {
                    try {
                        String enc = URLEncoder.encode(caption == null ? "" : caption, "UTF-8");
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("whatsapp://send?phone=" + num + "&text=" + enc));
                        i.setPackage(pkg);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(i);
                        return "ok";
                    } catch (Exception ignored) { }
                }
                Intent t = new Intent(Intent.ACTION_SEND);
                t.setType("text/plain");
                t.putExtra(Intent.EXTRA_TEXT, caption);
                send(t, null);
                return pkg == null ? "chooser" : "ok";
            } catch (Exception e) { return "err:" + e.getClass().getSimpleName(); }
        }

        // Adds the optional text, then tries WhatsApp directly; if that is not
        // installed or fails, the intent goes through the system chooser.
        private void send(Intent inner, String text) {
            // Copies the intent so the caller's intent stays unchanged. Without an installed
            // package, or when the direct launch throws, the chooser is started with
            // FLAG_ACTIVITY_NEW_TASK.
            Intent i = new Intent(inner);
            if (text != null && text.length() > 0) i.putExtra(Intent.EXTRA_TEXT, text);
            String pkg = installed();
            if (pkg != null) {
                i.setPackage(pkg);
                try { activity.startActivity(i); return; }
                catch (Exception ignored) { }
            }
            Intent chooser = Intent.createChooser(i, "إرسال");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(chooser);
        }
    }

    /**
     * Keeps one activation string in the "license" preferences under "rec" and mirrors it to
     * license.rec in the app's files folder.
     */
    public static class License {
        private final Activity activity;
        public License(Activity activity) { this.activity = activity; }

        private SharedPreferences prefs() {
            return activity.getSharedPreferences("license", Context.MODE_PRIVATE);
        }
        private File recordFile() { return new File(activity.getFilesDir(), "license.rec"); }

        /** Read the activation record from preferences, falling back to the record file. */
        @JavascriptInterface
        public String activationGet() {
            String v = prefs().getString("rec", "");
            if (v != null && v.length() > 0) return v;
            try {
                File f = recordFile();
                if (f.exists()) {
                    java.io.FileInputStream in = new java.io.FileInputStream(f);
                    java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[1024]; int n;
                    while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
                    in.close();
                    String s = new String(b.toByteArray(), StandardCharsets.UTF_8).trim();
                    if (s.length() > 0) { prefs().edit().putString("rec", s).apply(); return s; }
                }
            } catch (Exception ignored) { }
            return "";
        }

        @JavascriptInterface
        public String activationSet(String v) {
            String value = v == null ? "" : v.trim();
            try {
                prefs().edit().putString("rec", value).apply();
                java.io.FileOutputStream out = new java.io.FileOutputStream(recordFile());
                try { out.write(value.getBytes(StandardCharsets.UTF_8)); } finally { out.close(); }
                return "ok";
            } catch (Exception e) { return "error"; }
        }

        /** ANDROID_ID, or a random id stored once when it is unavailable. */
        @JavascriptInterface
        public String deviceId() {
            String id = "";
            try { id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); }
            catch (Exception ignored) { }
            if (id == null) id = "";
            if (id.length() == 0) {
                id = prefs().getString("fallbackId", "");
                if (id == null || id.length() == 0) {
                    id = "fb-" + java.util.UUID.randomUUID().toString();
                    try { prefs().edit().putString("fallbackId", id).apply(); }
                    catch (Exception ignored) { }
                }
            }
            return id;
        }
    }
}
