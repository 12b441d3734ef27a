/*
 * Defers one of four MainActivity.Backup operations on a given instance behind a Runnable, chosen
 * by an integer action code.
 */
package com.zenratra.accounts;

public final class BackupActionRunnable implements Runnable {
    public final int action;
    public final MainActivity.Backup backup;

    public BackupActionRunnable(MainActivity.Backup backup, int action) {
        this.action = action;
        this.backup = backup;
    }

    @Override
    public final void run() {
        // Code 0 saves, 1 sends the cloud request and 2 starts picking; every other value,
        // negatives included, reads the backup.
        switch (action) {
            case 0:
                MainActivity.Backup.runSaveBackup(backup);
                break;
            case 1:
                MainActivity.Backup.runCloudRequest(backup);
                break;
            case 2:
                MainActivity.Backup.runPickBackup(backup);
                break;
            default:
                MainActivity.Backup.runReadBackup(backup);
                break;
        }
    }
}
