/*
 * Builds comparators for sorting app entries and backup-file entries by name, size or date. Both
 * factory methods use the same codes: 0 and 1 for name, 2 and 3 for size, 4 and 5 for date, with
 * even codes ascending and odd codes descending. Names are compared with a Collator for the
 * default locale. Ties on size or date fall back to ascending name in both directions. Backup-file
 * comparators also place header entries ahead of the rest.
 */
package com.teltario.backuprestore.utils;

import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.BackupFile;

import java.text.Collator;
import java.util.Comparator;

public class SortUtils {
    /**
     * Any code outside 0 to 5 returns null, so callers must handle a null comparator.
     */
    public static Comparator<AppEntry> getAppComparator(int sortType) {
        Comparator<AppEntry> comparator = null;
        switch (sortType) {
            case 0:
                comparator = new SortAppByName(true);
                break;
            case 1:
                comparator = new SortAppByName(false);
                break;
            case 2:
                comparator = new SortAppBySize(true);
                break;
            case 3:
                comparator = new SortAppBySize(false);
                break;
            case 4:
                comparator = new SortAppByDate(true);
                break;
            case 5:
                comparator = new SortAppByDate(false);
                break;
            default:
                break;
        }
        return comparator;
    }

    public static class SortAppByName implements Comparator<AppEntry> {
        /**
         * Collator.getInstance uses the default locale at construction time, so a comparator made
         * before a locale change keeps the old collation.
         */
        private final Collator sCollator = Collator.getInstance();
        private boolean mAscending;

        public SortAppByName(boolean ascend) {
            this.mAscending = ascend;
        }

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            // Descending swaps the arguments rather than negating the result.
            return mAscending ? sCollator.compare(object1.appName, object2.appName) :
                    sCollator.compare(object2.appName, object1.appName);
        }
    }

    public static class SortAppBySize implements Comparator<AppEntry> {
        private final Collator sCollator = Collator.getInstance();
        private boolean mAscending;

        public SortAppBySize(boolean ascend) {
            this.mAscending = ascend;
        }

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            // Equal sizes always compare names ascending, even when mAscending is false. Example:
            // two entries of size 5 named b and a put a first in both directions.
            return object1.showingSize == object2.showingSize ?
                    sCollator.compare(object1.appName, object2.appName) :
                    mAscending ? Long.compare(object1.showingSize, object2.showingSize) :
                            Long.compare(object2.showingSize, object1.showingSize);
        }
    }

    public static class SortAppByDate implements Comparator<AppEntry> {
        private final Collator sCollator = Collator.getInstance();
        private boolean mAscending;

        public SortAppByDate(boolean ascend) {
            this.mAscending = ascend;
        }

        @Override
        public int compare(AppEntry object1, AppEntry object2) {
            // backupFileInfo must be non-null for both entries or this throws
            // NullPointerException.
            return object1.backupFileInfo.creationDate == object2.backupFileInfo.creationDate ?
                    sCollator.compare(object1.appName, object2.appName) :
                    mAscending ? Long.compare(object1.backupFileInfo.creationDate,
                                               object2.backupFileInfo.creationDate) :
                                    Long.compare(object2.backupFileInfo.creationDate,
                                                object1.backupFileInfo.creationDate);
        }
    }

    /**
     * Same codes as getAppComparator; any other code returns null.
     */
    public static Comparator<BackupFile> getBackupFileComparator(int sortType) {
        Comparator<BackupFile> comparator = null;
        switch (sortType) {
            case 0:
                comparator = new SortBackupFileByName(true);
                break;
            case 1:
                comparator = new SortBackupFileByName(false);
                break;
            case 2:
                comparator = new SortBackupFileBySize(true);
                break;
            case 3:
                comparator = new SortBackupFileBySize(false);
                break;
            case 4:
                comparator = new SortBackupFileByDate(true);
                break;
            case 5:
                comparator = new SortBackupFileByDate(false);
                break;
            default:
                break;
        }
        return comparator;
    }

    public static class SortBackupFileByName implements Comparator<BackupFile> {
        private final Collator sCollator = Collator.getInstance();
        private boolean mAscending;

        public SortBackupFileByName(boolean ascend) {
            this.mAscending = ascend;
        }

        /**
         * Header entries sort before all others, so names are compared only between
         * two non-header entries.
         */
        @Override
        public int compare(BackupFile object1, BackupFile object2) {
            // Boolean.compare(object2.isHeader, object1.isHeader) puts the header first. Example:
            // object1 header and object2 not gives compare(false, true) = -1. Two headers give 0,
            // so their order is left to the sort.
            return object1.isHeader || object2.isHeader ?
                    Boolean.compare(object2.isHeader, object1.isHeader) :
                    mAscending ? sCollator.compare(object1.fileName, object2.fileName) :
                            sCollator.compare(object2.fileName, object1.fileName);
        }
    }

    public static class SortBackupFileBySize implements Comparator<BackupFile> {
        private final Collator sCollator = Collator.getInstance();
        private boolean mAscending;

        public SortBackupFileBySize(boolean ascend) {
            this.mAscending = ascend;
        }

        /**
         * Header entries sort before all others before size is looked at. Size ties then fall back
         * to ascending file name.
         */
        @Override
        public int compare(BackupFile object1, BackupFile object2) {
            // Headers are checked before size, so a header's fileSize never affects its place.
            return object1.isHeader || object2.isHeader ?
                    Boolean.compare(object2.isHeader, object1.isHeader) :
                    object1.fileSize == object2.fileSize ?
                    sCollator.compare(object1.fileName, object2.fileName) :
                            mAscending ? Long.compare(object1.fileSize, object2.fileSize) :
                                    Long.compare(object2.fileSize, object1.fileSize);
        }
    }

    public static class SortBackupFileByDate implements Comparator<BackupFile> {
        private final Collator sCollator = Collator.getInstance();
        private boolean mAscending;

        public SortBackupFileByDate(boolean ascend) {
            this.mAscending = ascend;
        }

        /**
         * Header entries sort before all others before timestamps are compared. Equal timestamps
         * fall back to ascending file name.
         */
        @Override
        public int compare(BackupFile object1, BackupFile object2) {
            // fileTimeStamp is compared as a long; ties and headers work as in the size
            // comparator.
            return object1.isHeader || object2.isHeader ?
                    Boolean.compare(object2.isHeader, object1.isHeader) :
                    object1.fileTimeStamp == object2.fileTimeStamp ?
                    sCollator.compare(object1.fileName, object2.fileName) :
                            mAscending ? Long.compare(object1.fileTimeStamp, object2.fileTimeStamp) :
                                    Long.compare(object2.fileTimeStamp, object1.fileTimeStamp);
        }
    }
}
