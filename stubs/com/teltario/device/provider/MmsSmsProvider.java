// Stand-in for the phone's conversation provider (authority "mms-sms", owned by com.teltario.message): the
// threads of the messaging database at content://mms-sms/conversations and conversations/#.
package com.teltario.device.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class MmsSmsProvider extends DeviceProvider {
    public static final String AUTHORITY = "mms-sms";
    private static final int CONVERSATIONS = 0;
    private static final int CONVERSATION = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "conversations", CONVERSATIONS);
        MATCHER.addURI(AUTHORITY, "conversations/#", CONVERSATION);
    }

    @Override
    protected String databaseName() {
        return MessagingSchema.DATABASE;
    }

    @Override
    protected String[] schema() {
        return MessagingSchema.SCHEMA;
    }

    private String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
        case CONVERSATIONS:
            return selection;
        case CONVERSATION:
            return and(selection, "_id=" + Long.parseLong(uri.getLastPathSegment()));
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Gives rows of the threads table as they are; Android's telephony provider does that only
        // with simple=true, otherwise building conversations from newest messages, and for
        // conversations/# returns that thread's messages instead.
        return query(uri, "threads", projection, where(uri, selection), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Cannot insert into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update("threads", values, where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete("threads", where(uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }
}
