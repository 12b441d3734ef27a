/*
 * Pairs a MainActivity.Backup with a Parcelable result, so handling it can be queued as a Runnable
 * and run later.
 */
package com.zenratra.accounts;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

public final class BackupResultRunnable implements Runnable {
    public final int kind;
    public final MainActivity.Backup backup;
    public final Parcelable payload;

    public BackupResultRunnable(
            MainActivity.Backup backup, Parcelable payload, int kind) {
        this.kind = kind;
        this.backup = backup;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 casts the payload to an Intent for runShareIntent; any other kind casts it to a
        // Uri for runPicked, so a mismatched payload throws ClassCastException.
        switch (kind) {
            case 0:
                MainActivity.Backup.runShareIntent(backup, (Intent) payload);
                break;
            default:
                MainActivity.Backup.runPicked(backup, (Uri) payload);
                break;
        }
    }
}
