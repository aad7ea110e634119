// Stand-in for the phone's MMS provider (authority "mms", owned by com.teltario.message): messages (pdu) at
// content://mms, mms/# and the boxes mms/inbox|sent|drafts|outbox; their addresses at mms/#/addr; their parts at
// mms/#/part, mms/part and mms/part/#, a part's data being a file that openFile gives (mms/part/#). An insert of a
// message returns content://mms/<id>, of a part content://mms/part/<id>. Deleting a message deletes its addresses,
// parts and part files.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MmsProvider extends DeviceProvider {
    public static final String AUTHORITY = "mms";
    private static final Uri CONTENT_URI = Uri.parse("content://mms");
    private static final Uri PART_URI = Uri.parse("content://mms/part");
    private static final int ALL = 0;
    private static final int ID = 1;
    private static final int BOX = 2;
    private static final int ADDR = 3;
    private static final int MSG_PARTS = 4;
    private static final int PARTS = 5;
    private static final int PART_ID = 6;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String[] BOXES = {"", "inbox", "sent", "drafts", "outbox"};

    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ID);
        for (int box = 1; box < BOXES.length; box++) {
            // A message under a box, such as mms/inbox/5, matches nothing here and throws, while
            // the platform's MMS provider accepts such a uri.
            MATCHER.addURI(AUTHORITY, BOXES[box], BOX);
        }
        MATCHER.addURI(AUTHORITY, "#/addr", ADDR);
        MATCHER.addURI(AUTHORITY, "#/part", MSG_PARTS);
        MATCHER.addURI(AUTHORITY, "part", PARTS);
        MATCHER.addURI(AUTHORITY, "part/#", PART_ID);
    }

    @Override
    protected String databaseName() {
        return MessagingSchema.DATABASE;
    }

    @Override
    protected String[] schema() {
        return MessagingSchema.SCHEMA;
    }

    private static String table(int match) {
        switch (match) {
        case ALL:
        case ID:
        case BOX:
            return "pdu";
        case ADDR:
            return "addr";
        case MSG_PARTS:
        case PARTS:
        case PART_ID:
            return "part";
        default:
            return null;
        }
    }

    /** The where clause a uri adds; ids are numbers (UriMatcher "#"), so they go in as they are. */
    private static String where(int match, Uri uri) {
        switch (match) {
        case ID:
        case PART_ID:
            return "_id=" + Long.parseLong(uri.getLastPathSegment());
        case BOX:
            return "msg_box=" + boxOf(uri);
        case ADDR:
            return "msg_id=" + Long.parseLong(uri.getPathSegments().get(0));
        case MSG_PARTS:
            return "mid=" + Long.parseLong(uri.getPathSegments().get(0));
        default:
            return null;
        }
    }

    private static int boxOf(Uri uri) {
        String box = uri.getPathSegments().get(0);
        for (int i = 1; i < BOXES.length; i++) {
            if (BOXES[i].equals(box)) {
                return i;
            }
        }
        return 0;
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        return query(uri, table(match), projection, and(selection, where(match, uri)), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        ContentValues values = copy(initialValues);
        Uri base;
        switch (match) {
        case ALL:
        case BOX:
            if (match == BOX) {
                values.put("msg_box", boxOf(uri));
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis() / 1000);
            }
            base = CONTENT_URI;
            break;
        case ADDR:
            values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
            base = Uri.withAppendedPath(CONTENT_URI, uri.getPathSegments().get(0) + "/addr");
            break;
        case MSG_PARTS:
            values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
            base = PART_URI;
            break;
        default:
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = insert(table(match), values);
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(base, id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = db().update(table(match), values, and(selection, where(match, uri)), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = and(selection, where(match, uri));
        if ("pdu".equals(table(match))) {
            String ids = "SELECT _id FROM pdu" + (where == null ? "" : " WHERE " + where);
            db().delete("addr", "msg_id IN (" + ids + ")", selectionArgs);
            deletePartFiles("mid IN (" + ids + ")", selectionArgs);
            db().delete("part", "mid IN (" + ids + ")", selectionArgs);
        } else if ("part".equals(table(match))) {
            deletePartFiles(where, selectionArgs);
        }
        int count = db().delete(table(match), where, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void deletePartFiles(String where, String[] whereArgs) {
        Cursor c = db().query("part", new String[] {"_data"}, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
    }

    /** A part's data file, made on the first open for writing. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PART_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        long id = Long.parseLong(uri.getLastPathSegment());
        String path = null;
        Cursor c = db().query("part", new String[] {"_data"}, "_id=" + id, null, null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No part " + id);
            }
            path = c.getString(0);
        } finally {
            c.close();
        }
        // Here the file is made on the first open and named by the part's id, while the platform's
        // MMS provider gives a part that is not plain text its data file when the part is
        // inserted.
        if (path == null) {
            File dir = new File(getContext().getFilesDir(), "parts");
            dir.mkdirs();
            path = new File(dir, "PART_" + id).getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put("_data", path);
            db().update("part", values, "_id=" + id, null);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
