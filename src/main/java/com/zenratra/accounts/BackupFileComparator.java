/*
 * Comparator that orders File objects through MainActivity.Backup.compareByModified.
 */
package com.zenratra.accounts;

import java.io.File;
import java.util.Comparator;

public final class BackupFileComparator implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        return MainActivity.Backup.compareByModified(a, b);
    }
}
