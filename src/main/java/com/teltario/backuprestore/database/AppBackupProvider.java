/*
 * Exposes the backup database through content URIs. A static matcher turns each URI into a code,
 * and each operation switches on that code to pick a table or view; codes an operation does not
 * handle throw IllegalArgumentException. The database comes from the DatabaseHelper built in
 * onCreate, so onCreate must run before any other call. Item URIs end in a numeric id that is
 * folded into the WHERE clause ahead of the caller's own condition. applyBatch runs batched
 * operations, which come back into these same methods, inside one transaction.
 */
package com.teltario.backuprestore.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Provides access to a database of backed up apps, their backup files and
 * key/value pairs.
 */
public class AppBackupProvider extends ContentProvider {

    private static final String APPBACKUP_AUTHORITY = "appbackup";
    /**
     * NO_MATCH makes match return -1 for unregistered URIs, which falls into each switch's default
     * case.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Codes returned by match: each list URI has its own code, and the "#" variants, which match
     * only a numeric last segment, map to the item codes.
     */
    private static final int SECURE = 1;
    private static final int INSTALLED_APP = 2;
    private static final int BACKUP_FILE = 3;
    private static final int APP_BACKUP_INFO = 4;
    private static final int SYSTEM_ITEM = 5;
    private static final int INSTALLED_ITEM = 6;

    static {
        sUriMatcher.addURI(APPBACKUP_AUTHORITY, "secure", SECURE);
        sUriMatcher.addURI(APPBACKUP_AUTHORITY, "secure/#", SYSTEM_ITEM);
        sUriMatcher.addURI(APPBACKUP_AUTHORITY, "installed_app", INSTALLED_APP);
        sUriMatcher.addURI(APPBACKUP_AUTHORITY, "installed_app/#", INSTALLED_ITEM);
        sUriMatcher.addURI(APPBACKUP_AUTHORITY, "backup_file", BACKUP_FILE);
        sUriMatcher.addURI(APPBACKUP_AUTHORITY, "app_backup_info", APP_BACKUP_INFO);
    }

    /**
     * Set in onCreate and shared by every operation; getWritableDatabase on it reuses the open
     * database rather than opening a new one.
     */
    private DatabaseHelper mDbHelper;

    @Override
    public boolean onCreate() {
        mDbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Each list code maps to a cursor.dir type and each item code to a cursor.item type; an
        // unmatched URI gets null.
        switch (sUriMatcher.match(uri)) {
            case SECURE:
                return "vnd.asus.appbackup.cursor.dir/secure";
            case INSTALLED_APP:
                return "vnd.asus.appbackup.cursor.dir/installed_app";
            case BACKUP_FILE:
                return "vnd.asus.appbackup.cursor.dir/backup_file";
            case APP_BACKUP_INFO:
                return "vnd.asus.appbackup.cursor.dir/app_backup_info";
            case SYSTEM_ITEM:
                return "vnd.asus.appbackup.cursor.item/secure";
            case INSTALLED_ITEM:
                return "vnd.asus.appbackup.cursor.item/installed_app";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        long rowId;
        Uri contentUri;
        switch (sUriMatcher.match(uri)) {
            case SECURE:
                rowId = db.insert(DatabaseHelper.SECURE_TABLE_NAME, null, values);
                contentUri = ContentUris.withAppendedId(AppBackup.Secure.CONTENT_URI, rowId);
                break;
            case INSTALLED_APP:
                rowId = db.insert(DatabaseHelper.BACKED_UP_APP_TABLE_NAME, null, values);
                contentUri = ContentUris.withAppendedId(AppBackup.BackedUpApp.CONTENT_URI, rowId);
                break;
            case BACKUP_FILE:
                rowId = db.insert(DatabaseHelper.BACKUP_FILE_TABLE_NAME, null, values);
                contentUri = ContentUris.withAppendedId(AppBackup.BackupFile.CONTENT_URI, rowId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id is raised as
        // SQLException instead of returning a URI.
        if (rowId > 0) {
            return contentUri;
        } else {
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Delegates with no grouping so both overloads share one table choice.
        return query(uri, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * This overload also lets in-process callers pass GROUP BY and HAVING; only the secure table
     * and the joined view are readable here.
     */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String groupBy, String having, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
            case SECURE:
                qb.setTables(DatabaseHelper.SECURE_TABLE_NAME);
                break;
            case APP_BACKUP_INFO:
                // app_info is the view built by DatabaseHelper.createViews that joins apps to
                // their backup files.
                qb.setTables("app_info");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor c = null;
        // The cursor is returned open and the caller must close it.
        c = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
            String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        StringBuilder selection = new StringBuilder();
        switch (sUriMatcher.match(uri)) {
            case INSTALLED_APP:
                count = db.update(DatabaseHelper.BACKED_UP_APP_TABLE_NAME, values,
                        where, selectionArgs);
                break;
            case SYSTEM_ITEM: {
                String id = uri.getLastPathSegment();
                // The segment is appended as text; the "#" pattern that selected this case only
                // matches digits.
                selection.append(BaseColumns._ID).append("=").append(id);
                if (!TextUtils.isEmpty(where)) {
                    selection.append(" AND (").append(where).append(')');
                }
                count = db.update(DatabaseHelper.SECURE_TABLE_NAME, values, selection.toString(),
                        selectionArgs);
            }
            break;
            case INSTALLED_ITEM: {
                String id = uri.getLastPathSegment();
                selection.append(BaseColumns._ID).append("=").append(id);
                if (!TextUtils.isEmpty(where)) {
                    selection.append(" AND (").append(where).append(')');
                }
                count = db.update(DatabaseHelper.BACKED_UP_APP_TABLE_NAME, values,
                        selection.toString(), selectionArgs);
            }
            break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count;
        StringBuilder selection = new StringBuilder();
        String id;
        // A null where on a list URI removes every row of that table; the return value is the
        // number of rows removed.
        switch (sUriMatcher.match(uri)) {
            case SECURE:
                count = db.delete(DatabaseHelper.SECURE_TABLE_NAME, where, selectionArgs);
                break;
            case INSTALLED_APP:
                count = db.delete(DatabaseHelper.BACKED_UP_APP_TABLE_NAME, where,
                        selectionArgs);
                break;
            case SYSTEM_ITEM:
                id = uri.getLastPathSegment();
                selection.append(BaseColumns._ID).append("=").append(id);
                if (!TextUtils.isEmpty(where)) {
                    selection.append(" AND (").append(where).append(')');
                }
                count = db.delete(DatabaseHelper.SECURE_TABLE_NAME,
                        selection.toString(), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return count;
    }

    /**
     * The base class dispatches each operation to insert, update or delete above and collects
     * their results in order.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Use a transaction when applying multiple changes to this provider's database
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Those calls get the same database from mDbHelper, so their writes join this transaction.
        db.beginTransaction();
        ContentProviderResult[] result;
        try {
            result = super.applyBatch(operations);
            // Reached only if no operation threw; without it endTransaction rolls back every write
            // in the batch.
            db.setTransactionSuccessful();
        } finally {
            // In finally so the transaction is always closed, committing or rolling back, even
            // when an operation fails.
            db.endTransaction();
        }
        return result;
    }
}
