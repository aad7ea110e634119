// Stand-in for the phone's media provider (authority "media"): the files table at content://media/<volume>/file and
// file/#, with the columns GeneralUtils and the restore list use (_id, _data, format, title, parent). Robolectric's
// own fake refuses writes of _data and throws on deleting an id it does not hold; the phone's provider does neither.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class MediaProvider extends DeviceProvider {
    public static final String AUTHORITY = "media";
    private static final int FILES = 0;
    private static final int FILE = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Any volume name matches here, while the platform's media provider rejects a volume it
        // does not know.
        MATCHER.addURI(AUTHORITY, "*/file", FILES);
        MATCHER.addURI(AUTHORITY, "*/file/#", FILE);
    }

    @Override
    protected String databaseName() {
        return "media.db";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, format INTEGER, "
                    + "title TEXT, parent INTEGER)",
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, "files", projection, where(uri, selection), args(uri, selectionArgs), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != FILES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = insert("files", values);
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows are removed here, while the platform's media provider also deletes the
        // files they name.
        int count = db().delete("files", where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update("files", values, where(uri, selection), args(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
        case FILES:
            return selection;
        case FILE:
            return and(selection, "_id=?");
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == FILE ? args(selectionArgs, uri.getLastPathSegment()) : selectionArgs;
    }
}
