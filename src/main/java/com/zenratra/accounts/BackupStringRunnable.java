/*
 * Defers a MainActivity.Backup call that takes a string value, choosing the call by action code
 * when the Runnable runs.
 */
package com.zenratra.accounts;

public final class BackupStringRunnable implements Runnable {
    public final int action;
    public final MainActivity.Backup backup;
    public final String value;

    public BackupStringRunnable(
            MainActivity.Backup backup, String value, int action) {
        this.action = action;
        this.backup = backup;
        this.value = value;
    }

    @Override
    public final void run() {
        // Code 0 writes the value as the backup and 1 shares it; any other code passes it to
        // runNotifyPage.
        switch (action) {
            case 0:
                MainActivity.Backup.runWriteBackup(backup, value);
                break;
            case 1:
                MainActivity.Backup.runShareBackup(backup, value);
                break;
            default:
                MainActivity.Backup.runNotifyPage(backup, value);
                break;
        }
    }
}
