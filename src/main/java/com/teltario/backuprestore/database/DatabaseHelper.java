/*
 * Creates and upgrades the SQLite file behind AppBackupProvider: a key/value secure table, a
 * backed_up_app table whose backup_file column points at rows of backup_file, and an app_info view
 * joining them. onCreate builds the current schema in one pass, while onUpgrade brings older files
 * up step by step. Both paths finish with createViews, which drops and recreates the view so it
 * can run on either.
 */
package com.teltario.backuprestore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this triggers onUpgrade, which must carry oldVersion up to the new value or it
     * throws.
     */
    private static final int DATABASE_VERSION = 2;
    final static String SECURE_TABLE_NAME = "secure";
    static final String BACKED_UP_APP_TABLE_NAME = "backed_up_app";
    final static String BACKUP_FILE_TABLE_NAME = "backup_file";

    DatabaseHelper(Context context) {
        // A null factory means the default cursor factory is used.
        super(context, "MyBackup.db", null,  DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        // key is UNIQUE, so inserting a second row with an existing key fails and the provider's
        // insert reports it as SQLException.
        sb.append("CREATE TABLE ").append(SECURE_TABLE_NAME).append(" (")
                .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
                .append("key").append(" TEXT NOT NULL UNIQUE, ")
                .append("value").append(" TEXT);");
        db.execSQL(sb.toString());
        // Clearing the builder lets it hold the next statement.
        sb.delete(0, sb.length());
        //backed_up_app_table
        sb.append("CREATE TABLE ").append(BACKED_UP_APP_TABLE_NAME).append(" (")
                .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
                .append(AppBackup.BackedUpApp.PACKAGE_NAME).append(" TEXT NOT NULL, ")
                .append(AppBackup.BackedUpApp.IS_LAST_BACKUP).append(" INTEGER, ")
                .append(AppBackup.BackedUpApp.BACKUP_FILE).append(" INTEGER REFERENCES ")
                .append(BACKUP_FILE_TABLE_NAME).append("(").append(BaseColumns._ID)
                .append(")")
                .append(");");
        db.execSQL(sb.toString());
        sb.delete(0, sb.length());

        // backed_up_app above names backup_file in REFERENCES before this table exists, which
        // SQLite accepts because references are only resolved when enforced.
        sb.append("CREATE TABLE ").append(BACKUP_FILE_TABLE_NAME).append(" (")
                .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
                .append(AppBackup.BackupFile.PATH).append(" TEXT NOT NULL, ")
                .append(AppBackup.BackupFile.NAME).append(" TEXT NOT NULL, ")
                .append(AppBackup.BackupFile.DATE).append(" INTEGER NOT NULL, ")
                .append(AppBackup.BackupFile.BACKUP_TYPE).append(" INTEGER NOT NULL")
                .append(");");

        db.execSQL(sb.toString());

        // The view comes last because it selects from both tables.
        createViews(db);
    }

    private void createViews(SQLiteDatabase db) {
        // Dropping first lets this run on a database that already has the view.
        db.execSQL("DROP VIEW IF EXISTS " + "app_info" + ";");
        StringBuilder sb = new StringBuilder();
        // _id is qualified because both tables have one; the other columns exist in one table only
        // and need no prefix. The left join keeps apps with no matching file, e.g. backup_file 5
        // with no row 5 yields null path, name, date and backup_type.
        sb.append("SELECT ")
                .append(BACKED_UP_APP_TABLE_NAME).append(".").append(BaseColumns._ID)
                .append(" AS ").append(BaseColumns._ID).append(", ")
                .append(AppBackup.BackedUpApp.PACKAGE_NAME).append(", ")
                .append(AppBackup.BackedUpApp.IS_LAST_BACKUP).append(", ")
                .append(AppBackup.BackupFile.PATH).append(", ")
                .append(AppBackup.BackupFile.NAME).append(", ")
                .append(AppBackup.BackupFile.DATE).append(", ")
                .append(AppBackup.BackupFile.BACKUP_TYPE).append(" ")
                .append("FROM ").append(BACKED_UP_APP_TABLE_NAME).append(" left join ")
                .append(BACKUP_FILE_TABLE_NAME).append(" ON (")
                .append(AppBackup.BackedUpApp.BACKUP_FILE).append(" = ")
                .append(BACKUP_FILE_TABLE_NAME).append(".").append(BaseColumns._ID)
                .append(");");
        db.execSQL("CREATE VIEW " + "app_info" + " AS " + sb.toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("DatabaseHelper", "Upgrading database from version " + oldVersion
                + " to " + newVersion);

        // A version 1 file gets the two backup tables and the view; the secure table is left as it
        // stands. Incrementing oldVersion records that this step reached version 2.
        if (oldVersion == 1) {
            ++oldVersion;
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(BACKED_UP_APP_TABLE_NAME).append(" (")
                    .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
                    .append(AppBackup.BackedUpApp.PACKAGE_NAME).append(" TEXT NOT NULL, ")
                    .append(AppBackup.BackedUpApp.IS_LAST_BACKUP).append(" INTEGER, ")
                    .append(AppBackup.BackedUpApp.BACKUP_FILE).append(" INTEGER REFERENCES ")
                    .append(BACKUP_FILE_TABLE_NAME).append("(").append(BaseColumns._ID)
                    .append(")")
                    .append(");");
            db.execSQL(sb.toString());
            sb.delete(0, sb.length());
            sb.append("CREATE TABLE ").append(BACKUP_FILE_TABLE_NAME).append(" (")
                    .append(BaseColumns._ID).append(" INTEGER PRIMARY KEY, ")
                    .append(AppBackup.BackupFile.PATH).append(" TEXT NOT NULL, ")
                    .append(AppBackup.BackupFile.NAME).append(" TEXT NOT NULL, ")
                    .append(AppBackup.BackupFile.DATE).append(" INTEGER NOT NULL, ")
                    .append(AppBackup.BackupFile.BACKUP_TYPE).append(" INTEGER NOT NULL")
                    .append(");");
            db.execSQL(sb.toString());
            createViews(db);
        }
        // A start version no step carried up to newVersion, such as anything but 1 when the target
        // is 2, ends here and opening the database fails.
        if (oldVersion != newVersion) {
            throw new IllegalStateException("error upgrading the database to version "
                    + newVersion);
        }
    }
}
