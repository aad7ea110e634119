// Stand-in for the phone's SMS provider (authority "sms", owned by com.teltario.message): content://sms,
// sms/#, the boxes sms/inbox|sent|draft|outbox (a box sets the type of what is inserted there) and
// sms/conversations/# (one thread). An insert without a thread_id gets the thread of its address.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

public class SmsProvider extends DeviceProvider {
    public static final String AUTHORITY = "sms";
    private static final Uri CONTENT_URI = Uri.parse("content://sms");
    private static final int ALL = 0;
    private static final int ID = 1;
    private static final int BOX = 2;
    private static final int BOX_ID = 3;
    private static final int CONVERSATION = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] BOXES = {"", "inbox", "sent", "draft", "outbox"};

    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ID);
        MATCHER.addURI(AUTHORITY, "conversations/#", CONVERSATION);
        for (int type = 1; type < BOXES.length; type++) {
            MATCHER.addURI(AUTHORITY, BOXES[type], BOX);
            MATCHER.addURI(AUTHORITY, BOXES[type] + "/#", BOX_ID);
        }
    }

    @Override
    protected String databaseName() {
        return MessagingSchema.DATABASE;
    }

    @Override
    protected String[] schema() {
        return MessagingSchema.SCHEMA;
    }

    /** The rows a uri names, as a where clause and its arguments. */
    private String[] where(Uri uri) {
        switch (MATCHER.match(uri)) {
        case ALL:
            return new String[] {null};
        case ID:
            return new String[] {"_id=?", uri.getLastPathSegment()};
        case BOX:
            return new String[] {"type=?", Integer.toString(boxType(uri))};
        case BOX_ID:
            return new String[] {"type=? AND _id=?", Integer.toString(boxType(uri)), uri.getLastPathSegment()};
        case CONVERSATION:
            return new String[] {"thread_id=?", uri.getLastPathSegment()};
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static int boxType(Uri uri) {
        String box = uri.getPathSegments().get(0);
        for (int type = 1; type < BOXES.length; type++) {
            if (BOXES[type].equals(box)) {
                return type;
            }
        }
        return 0;
    }

    private static String[] tail(String[] where) {
        String[] rest = new String[where.length - 1];
        System.arraycopy(where, 1, rest, 0, rest.length);
        return rest;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] w = where(uri);
        return query(uri, "sms", projection, and(selection, w[0]), args(selectionArgs, tail(w)), sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        if (match != ALL && match != BOX) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = copy(initialValues);
        if (match == BOX) {
            values.put("type", boxType(uri));
        } else if (!values.containsKey("type")) {
            values.put("type", 1);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        if (values.getAsLong("thread_id") == null || values.getAsLong("thread_id") <= 0) {
            values.put("thread_id", MessagingSchema.threadFor(db(), values.getAsString("address")));
        }
        long id = insert("sms", values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(CONTENT_URI, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] w = where(uri);
        int count = db().update("sms", values, and(selection, w[0]), args(selectionArgs, tail(w)));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] w = where(uri);
        int count = db().delete("sms", and(selection, w[0]), args(selectionArgs, tail(w)));
        notifyChange(uri);
        return count;
    }
}
