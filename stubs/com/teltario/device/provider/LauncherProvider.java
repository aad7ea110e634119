// Stand-in for the phone launcher's favorites provider (authority "com.teltario.launcher.settings", owned by
// com.teltario.launcher, as utils.LauncherInfo names it): the home screen's items at favorites and favorites/#, with
// the launcher's favorites columns. An insert keeps the _id it is given, since items refer to their folder's _id.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class LauncherProvider extends DeviceProvider {
    public static final String AUTHORITY = "com.teltario.launcher.settings";
    private static final Uri FAVORITES_URI = Uri.parse("content://" + AUTHORITY + "/favorites");
    private static final int FAVORITES = 0;
    private static final int FAVORITE = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "favorites", FAVORITES);
        MATCHER.addURI(AUTHORITY, "favorites/#", FAVORITE);
    }

    @Override
    protected String databaseName() {
        return "launcher.db";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE favorites (_id INTEGER PRIMARY KEY, title TEXT, intent TEXT, container INTEGER,"
                    + " screen INTEGER, cellX INTEGER, cellY INTEGER, spanX INTEGER, spanY INTEGER,"
                    + " itemType INTEGER, appWidgetId INTEGER NOT NULL DEFAULT -1, iconType INTEGER,"
                    + " iconPackage TEXT, iconResource TEXT, icon BLOB, uri TEXT, displayMode INTEGER,"
                    + " modified INTEGER NOT NULL DEFAULT 0, restored INTEGER NOT NULL DEFAULT 0,"
                    + " profileId INTEGER DEFAULT 0, rank INTEGER NOT NULL DEFAULT 0, options INTEGER NOT NULL DEFAULT 0)",
        };
    }

    private static String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
        case FAVORITES:
            return selection;
        case FAVORITE:
            return and(selection, "_id=" + Long.parseLong(uri.getLastPathSegment()));
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, "favorites", projection, where(uri, selection), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != FAVORITES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = insert("favorites", values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(FAVORITES_URI, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update("favorites", values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete("favorites", where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }
}
