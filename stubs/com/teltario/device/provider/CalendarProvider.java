// Stand-in for the phone's calendar provider (authority "com.android.calendar", owned by com.teltario.calendar):
// calendars, events and reminders (each also as <table>/#), with the CalendarContract columns the program reads and
// writes. The account_name/account_type query parameters limit events to the calendars of that account, as on the
// platform. Deleting an event deletes its reminders.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

public class CalendarProvider extends DeviceProvider {
    public static final String AUTHORITY = CalendarContract.AUTHORITY;
    private static final int CALENDARS = 0;
    private static final int EVENTS = 2;
    private static final int REMINDERS = 4;
    private static final String[] TABLES = {"calendars", "calendars", "events", "events", "reminders", "reminders"};
    private static final Uri[] CONTENT_URIS = {Calendars.CONTENT_URI, Calendars.CONTENT_URI, Events.CONTENT_URI,
            Events.CONTENT_URI, Reminders.CONTENT_URI, Reminders.CONTENT_URI};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int table = 0; table < TABLES.length; table += 2) {
            MATCHER.addURI(AUTHORITY, TABLES[table], table);
            MATCHER.addURI(AUTHORITY, TABLES[table] + "/#", table + 1);
        }
    }

    @Override
    protected String databaseName() {
        return "calendar.db";
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calendars (" + Calendars._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Calendars.ACCOUNT_NAME + " TEXT, " + Calendars.ACCOUNT_TYPE + " TEXT, "
                    + Calendars.NAME + " TEXT, " + Calendars.CALENDAR_DISPLAY_NAME + " TEXT, "
                    + Calendars.OWNER_ACCOUNT + " TEXT, " + Calendars.CALENDAR_ACCESS_LEVEL + " INTEGER, "
                    + Calendars.CALENDAR_COLOR + " INTEGER, " + Calendars.CALENDAR_TIME_ZONE + " TEXT, "
                    + Calendars.VISIBLE + " INTEGER NOT NULL DEFAULT 1, "
                    + Calendars.SYNC_EVENTS + " INTEGER NOT NULL DEFAULT 0, "
                    + Calendars.DELETED + " INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE events (" + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Events.CALENDAR_ID + " INTEGER NOT NULL, " + Events.TITLE + " TEXT, "
                    + Events.DESCRIPTION + " TEXT, " + Events.EVENT_LOCATION + " TEXT, "
                    + Events.DTSTART + " INTEGER, " + Events.DTEND + " INTEGER, " + Events.DURATION + " TEXT, "
                    + Events.ALL_DAY + " INTEGER NOT NULL DEFAULT 0, " + Events.RRULE + " TEXT, "
                    + Events.EVENT_TIMEZONE + " TEXT, " + Events.EVENT_END_TIMEZONE + " TEXT, "
                    + Events.HAS_ALARM + " INTEGER NOT NULL DEFAULT 0, "
                    + Events.DELETED + " INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE reminders (" + Reminders._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Reminders.EVENT_ID + " INTEGER NOT NULL, " + Reminders.MINUTES + " INTEGER, "
                    + Reminders.METHOD + " INTEGER NOT NULL DEFAULT " + Reminders.METHOD_DEFAULT + ")",
        };
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The row id a uri names. */
    private static String where(int match, Uri uri, String selection) {
        String where = selection;
        if (match % 2 == 1) {
            where = and(where, "_id=" + Long.parseLong(uri.getLastPathSegment()));
        }
        return where;
    }

    private static String[] accountArgs(int match, Uri uri) {
        String name = uri.getQueryParameter(Calendars.ACCOUNT_NAME);
        String type = uri.getQueryParameter(Calendars.ACCOUNT_TYPE);
        if (match / 2 != EVENTS / 2 || name == null || type == null) {
            return null;
        }
        return new String[] {name, type};
    }

    private static final String ACCOUNT_EVENTS = Events.CALENDAR_ID + " IN (SELECT " + Calendars._ID
            + " FROM calendars WHERE " + Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=?)";

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String where = where(match, uri, selection);
        String[] account = accountArgs(match, uri);
        if (account != null) {
            where = and(where, ACCOUNT_EVENTS);
            selectionArgs = args(selectionArgs, account);
        }
        // Rows come from the bare events table, so calendar columns such as account_name or
        // calendar_displayName cannot be projected on events, unlike the platform, whose Events
        // URI joins each event's calendar.
        return query(uri, TABLES[match], projection, where, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        if (match % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = copy(initialValues);
        // This stub checks no event fields, unlike the platform provider, which throws on a new
        // event lacking dtstart, eventTimezone, or both dtend and duration.
        long id = insert(TABLES[match], values);
        if (id < 0) {
            return null;
        }
        if (match == REMINDERS) {
            ContentValues hasAlarm = new ContentValues();
            hasAlarm.put(Events.HAS_ALARM, 1);
            db().update("events", hasAlarm, "_id=" + values.getAsLong(Reminders.EVENT_ID), null);
        }
        Uri result = ContentUris.withAppendedId(CONTENT_URIS[match], id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = db().update(TABLES[match], values, where(match, uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, uri, selection);
        if (match / 2 == EVENTS / 2) {
            db().delete("reminders", Reminders.EVENT_ID + " IN (SELECT _id FROM events"
                    + (where == null ? "" : " WHERE " + where) + ")", selectionArgs);
        }
        // Rows are removed at once, whereas the platform provider, for a caller that is not a sync
        // adapter, only marks a synced event deleted and dirty.
        int count = db().delete(TABLES[match], where, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
