// Stand-in for the phone's call log provider (authority "call_log", owned by com.android.phone): the calls table at
// content://call_log/calls and calls/#, with the columns of CallLog.Calls.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

public class CallLogProvider extends DeviceProvider {
    public static final String AUTHORITY = "call_log";
    private static final int CALLS = 0;
    private static final int CALL = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calls", CALLS);
        MATCHER.addURI(AUTHORITY, "calls/#", CALL);
    }

    @Override
    protected String databaseName() {
        return "calllog.db";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (" + Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calls.NUMBER + " TEXT, " + Calls.DATE + " INTEGER, " + Calls.DURATION + " INTEGER, "
                    + Calls.TYPE + " INTEGER, " + Calls.NEW + " INTEGER, " + Calls.CACHED_NAME + " TEXT, "
                    + Calls.CACHED_NUMBER_TYPE + " INTEGER, " + Calls.CACHED_NUMBER_LABEL + " TEXT, "
                    + Calls.COUNTRY_ISO + " TEXT, " + Calls.NUMBER_PRESENTATION + " INTEGER NOT NULL DEFAULT "
                    + Calls.PRESENTATION_ALLOWED + ", " + Calls.PHONE_ACCOUNT_COMPONENT_NAME + " TEXT, "
                    + Calls.PHONE_ACCOUNT_ID + " TEXT, " + Calls.FEATURES + " INTEGER NOT NULL DEFAULT 0, "
                    + Calls.IS_READ + " INTEGER, " + Calls.VOICEMAIL_URI + " TEXT, "
                    + Calls.GEOCODED_LOCATION + " TEXT, " + Calls.CACHED_FORMATTED_NUMBER + " TEXT, "
                    + Calls.LAST_MODIFIED + " INTEGER DEFAULT 0)",
        };
    }

    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
        case CALLS:
            return selection;
        case CALL:
            return and(selection, Calls._ID + "=" + Long.parseLong(uri.getLastPathSegment()));
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No permission is checked here, while the platform's call log provider needs
        // READ_CALL_LOG to query and WRITE_CALL_LOG to write.
        return query(uri, "calls", projection, where(uri, selection), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = copy(initialValues);
        values.put(Calls.LAST_MODIFIED, System.currentTimeMillis());
        long id = insert("calls", values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(Calls.CONTENT_URI, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Calls.LAST_MODIFIED is set on insert only; the platform's call log provider also sets it
        // when a row is updated, as CallLog.Calls documents.
        int count = db().update("calls", values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete("calls", where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }
}
