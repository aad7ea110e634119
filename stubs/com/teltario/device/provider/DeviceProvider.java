// Stand-in base for the phone's own content providers (messages, call log, contacts, calendar, launcher): an
// SQLite database in the providing app's database folder, and the small helpers the providers share.
package com.teltario.device.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class DeviceProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    /** File name of the provider's database. */
    protected abstract String databaseName();

    /** The statements that make the provider's tables and views. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        final String[] schema = schema();
        mHelper = new SQLiteOpenHelper(getContext(), databaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Queries a table or view and watches uri for changes. */
    protected Cursor query(Uri uri, String table, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = db().query(table, projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    protected long insert(String table, ContentValues values) {
        return db().insert(table, null, values);
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /** "(a) AND (b)", leaving out an empty part. */
    protected static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    /** The arguments of and(a, b): a's, then b's. */
    protected static String[] args(String[] a, String... b) {
        if (a == null || a.length == 0) {
            return b.length == 0 ? null : b;
        }
        String[] all = new String[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    protected static ContentValues copy(ContentValues values) {
        return values == null ? new ContentValues() : new ContentValues(values);
    }
}
