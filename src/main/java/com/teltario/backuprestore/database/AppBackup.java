package com.teltario.backuprestore.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the app backup content provider.
 */
public class AppBackup {
    /**
     * The content:// style URL for this provider
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://appbackup");

    /**
     * The Secure table contains key/value pairs.
     */
    public static class Secure implements BaseColumns {
        /**
         * The content:// style URL for this provider
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "secure");
    }

    /**
     * backed up app table
     */
    public interface BackedUpAppColumns extends BaseColumns {
        /**
         * The package name of the backed up app
         */
        public static final String PACKAGE_NAME = "package";

        /**
         * Whether this is the last backup.
         * <p>Type: INTEGER</p>
         */
        public static final String IS_LAST_BACKUP = "is_last_backup";

        /**
         * The file info.
         * <p>Type: INTEGER ( reference the id in Table backup_file)</p>
         */
        public static final String BACKUP_FILE = "backup_file";
    }

    /**
     * The BackedUpApp table contains backed up app information.
     */
    public static class BackedUpApp implements BackedUpAppColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "installed_app");
    }

    /**
     * backup file table
     */
    public interface BackupFileColumns extends BaseColumns {
        /**
         * The path of app backup file
         */
        public static final String PATH = "path";
        /**
         * The name of app backup file
         */
        public static final String NAME = "name";
        /**
         * The date of app backup
         */
        public static final String DATE = "date";

        /**
         * The type of app backed up
         * <p>Type: INTEGER</p>
         */
        public static final String BACKUP_TYPE = "backup_type";
    }

    /**
     * The BackupFile table contains backup file information.
     */
    public static class BackupFile implements BackupFileColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "backup_file");
    }

    /**
     * Joined view of backed up apps and their backup files.
     */
    public static class AppBackupInfo implements BaseColumns, BackedUpAppColumns, BackupFileColumns {
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "app_backup_info");
    }
}
