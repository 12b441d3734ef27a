/*
 * Raw Comparator that orders File objects through MainActivity.Backup.compareByModified; non-File
 * arguments throw ClassCastException.
 */
package com.zenratra.accounts;

import java.io.File;
import java.util.Comparator;

public final class BackupFileComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        return MainActivity.Backup.compareByModified(
                (File) a, (File) b);
    }
}
