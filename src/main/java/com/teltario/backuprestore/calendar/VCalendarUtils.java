/*
 * Reads and writes the vCalendar 1.0 text of the calendar backup, and makes the Android calendar
 * provider calls of the restore. prepareCalendar finds or creates the local calendar whose id
 * parseVCS puts on every event. parseVCS splits the text into lines, gathers each VEVENT's
 * properties and alarms, and decodes quoted-printable values; buildEntity then turns them into
 * Events values with Reminders sub values. appendTextProperty and encodeQuotedPrintable produce
 * property lines that parseVCS and decodeQuotedPrintable read back. newDateFormat gives the one
 * UTC pattern that dates are parsed with, and applyBatch sends a list of operations to the
 * provider in one batch.
 */
package com.teltario.backuprestore.calendar;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The calendar.vcs format (vCalendar 1.0) shared by VCalExporter and the restore, and the
 * calendar provider calls of the restore.
 *
 * The file is ASCII only: text that is not plain printable ASCII is written as
 * QUOTED-PRINTABLE UTF-8, so the restore can decode the file with any default charset and the
 * literal "BEGIN:VEVENT", by which the restore counts events, never shows inside a value.
 */
public class VCalendarUtils {
    private static final String TAG = "VCalendarUtils";

    /** The local calendar account that the backup exports and the restore writes into. */
    public static final String LOCAL_ACCOUNT_NAME = "ASUS Device";
    /**
     * The calendar provider's local account type, so the created calendar belongs to no sync
     * account.
     */
    public static final String LOCAL_ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL;

    static final String BEGIN_VCALENDAR = "BEGIN:VCALENDAR";
    static final String END_VCALENDAR = "END:VCALENDAR";
    static final String BEGIN_VEVENT = "BEGIN:VEVENT";
    static final String END_VEVENT = "END:VEVENT";
    static final String PROP_SUMMARY = "SUMMARY";
    static final String PROP_DESCRIPTION = "DESCRIPTION";
    static final String PROP_LOCATION = "LOCATION";
    static final String PROP_DTSTART = "DTSTART";
    static final String PROP_DTEND = "DTEND";
    static final String PROP_DURATION = "DURATION";
    static final String PROP_RRULE = "RRULE";
    static final String PROP_ALLDAY = "X-ALLDAY";
    static final String PROP_TIMEZONE = "X-TIMEZONE";
    /** Reminder kinds: display (METHOD_DEFAULT), audio (METHOD_ALERT), mail (METHOD_EMAIL). */
    static final String PROP_DALARM = "DALARM";
    static final String PROP_AALARM = "AALARM";
    static final String PROP_MALARM = "MALARM";
    /**
     * vCalendar lines end in CR LF; parseVCS also accepts a bare LF.
     */
    static final String CRLF = "\r\n";
    /**
     * Inserted between the property name and the colon, giving lines such as
     * DESCRIPTION;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=C3=A9.
     */
    private static final String QP_PARAMS = ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE";

    /** UTC date-time as vCalendar writes it, e.g. 20240131T083000Z. */
    static SimpleDateFormat newDateFormat() {
        // A new instance on each call, because a SimpleDateFormat keeps mutable state and cannot
        // be shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        // The 'Z' is a quoted literal, so the zone comes only from this line; without it, times
        // would be read in the device zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Adds CALLER_IS_SYNCADAPTER and the account name and type as query parameters.
     * prepareCalendar passes true, because the provider creates calendars only for a sync-adapter
     * caller naming the account.
     */
    public static Uri appendAccountParamToUri(Uri uri, String accountName, String accountType, boolean isSyncAdapter) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, String.valueOf(isSyncAdapter))
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
                .build();
    }

    /**
     * Id of the calendar of the local account, which is created when it is missing. -100 when
     * the query yields no cursor, -200 when the calendar cannot be created.
     */
    public static long prepareCalendar(Context context) {
        // Sorted by _ID, so when several calendars match, the lowest id is used.
        Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[] { CalendarContract.Calendars._ID },
                CalendarContract.Calendars.ACCOUNT_NAME + "=? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + "=?",
                new String[] { LOCAL_ACCOUNT_NAME, LOCAL_ACCOUNT_TYPE }, CalendarContract.Calendars._ID);
        if (c == null) {
            return -100L;
        }
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, LOCAL_ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, LOCAL_ACCOUNT_TYPE);
        values.put(CalendarContract.Calendars.NAME, LOCAL_ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, LOCAL_ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, LOCAL_ACCOUNT_NAME);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF2196F3);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        Uri uri = null;
        try {
            // An exception from the provider is logged and ends as the same -200 as a null Uri.
            uri = context.getContentResolver().insert(appendAccountParamToUri(CalendarContract.Calendars.CONTENT_URI,
                    LOCAL_ACCOUNT_NAME, LOCAL_ACCOUNT_TYPE, true), values);
        } catch (Exception e) {
            Log.w(TAG, "cannot create the local calendar", e);
        }
        if (uri == null) {
            return -200L;
        }
        return ContentUris.parseId(uri);
    }

    /**
     * One Entity per VEVENT of the text: the Events values for calendarId, and a Reminders sub
     * value (without EVENT_ID) per alarm. An event without a readable DTSTART is left out.
     * Never null.
     */
    public static ArrayList<Entity> parseVCS(Context context, String vcsText, long calendarId) {
        // Lines outside a BEGIN:VEVENT/END:VEVENT pair are skipped, and props is null outside a
        // pair. A new BEGIN:VEVENT before an END:VEVENT drops the open event, and an event left
        // open at the end of the text is never built.
        ArrayList<Entity> entities = new ArrayList<Entity>();
        HashMap<String, String> props = null;
        ArrayList<String[]> alarms = null;
        // Lines are handled one by one, and a property is read only from its own line.
        for (String line : vcsText.split("\r?\n")) {
            if (line.length() == 0) {
                continue;
            }
            if (line.equals(BEGIN_VEVENT)) {
                props = new HashMap<String, String>();
                alarms = new ArrayList<String[]>();
                continue;
            }
            if (props == null) {
                continue;
            }
            if (line.equals(END_VEVENT)) {
                Entity entity = buildEntity(props, alarms, calendarId);
                if (entity != null) {
                    entities.add(entity);
                }
                props = null;
                continue;
            }
            // Only the first colon splits the name from the value, so a value may contain colons.
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] nameAndParams = line.substring(0, colon).split(";");
            // Names are matched upper-case, so "summary" and "SUMMARY" are the same property.
            String name = nameAndParams[0].toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            boolean qp = false;
            String charset = "UTF-8";
            for (int i = 1; i < nameAndParams.length; i++) {
                String param = nameAndParams[i].toUpperCase(Locale.US);
                // The parameters are matched case-insensitively, but the CHARSET value keeps its
                // own case for Charset.forName.
                if (param.equals("ENCODING=QUOTED-PRINTABLE")) {
                    qp = true;
                } else if (param.startsWith("CHARSET=")) {
                    charset = nameAndParams[i].substring("CHARSET=".length());
                }
            }
            if (qp) {
                value = decodeQuotedPrintable(value, charset);
            }
            // A VEVENT may have many alarms, so they go to a list; for any other name a repeated
            // property keeps only its last value.
            if (name.equals(PROP_AALARM) || name.equals(PROP_DALARM) || name.equals(PROP_MALARM)) {
                alarms.add(new String[] { name, value });
            } else {
                props.put(name, value);
            }
        }
        return entities;
    }

    /**
     * Returns null only when DTSTART is missing or cannot be parsed; parseVCS then leaves the
     * event out. Every other bad field is logged or dropped, and the event is still built.
     */
    private static Entity buildEntity(HashMap<String, String> props, ArrayList<String[]> alarms, long calendarId) {
        SimpleDateFormat format = newDateFormat();
        long dtstart;
        try {
            dtstart = format.parse(props.get(PROP_DTSTART)).getTime();
        } catch (Exception e) {
            Log.w(TAG, "event without a readable DTSTART skipped");
            return null;
        }
        // Only the exact value "1" makes the event all-day.
        boolean allDay = "1".equals(props.get(PROP_ALLDAY));
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.DTSTART, dtstart);
        values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
        String timezone = props.get(PROP_TIMEZONE);
        // Without X-TIMEZONE, all-day events use UTC and others use the device's default zone.
        if (TextUtils.isEmpty(timezone)) {
            timezone = allDay ? "UTC" : TimeZone.getDefault().getID();
        }
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        // Missing properties are not put at all, so those columns keep the provider's defaults.
        if (props.containsKey(PROP_SUMMARY)) {
            values.put(CalendarContract.Events.TITLE, props.get(PROP_SUMMARY));
        }
        if (props.containsKey(PROP_DESCRIPTION)) {
            values.put(CalendarContract.Events.DESCRIPTION, props.get(PROP_DESCRIPTION));
        }
        if (props.containsKey(PROP_LOCATION)) {
            values.put(CalendarContract.Events.EVENT_LOCATION, props.get(PROP_LOCATION));
        }

        Long dtend = null;
        if (props.containsKey(PROP_DTEND)) {
            try {
                dtend = format.parse(props.get(PROP_DTEND)).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "unreadable DTEND " + props.get(PROP_DTEND));
            }
        }
        String duration = props.get(PROP_DURATION);
        String rrule = props.get(PROP_RRULE);
        if (!TextUtils.isEmpty(rrule)) {
            // A recurring event is stored with RRULE and DURATION, without DTEND.
            values.put(CalendarContract.Events.RRULE, rrule);
            // When DURATION is missing, it is derived from DTEND. For example, an all-day span of
            // 172800000 ms gives 172800 s and "P2D", and a one-hour timed event gives "P3600S".
            if (TextUtils.isEmpty(duration) && dtend != null) {
                long seconds = (dtend - dtstart) / 1000;
                duration = allDay ? "P" + (seconds / 86400) + "D" : "P" + seconds + "S";
            }
            values.put(CalendarContract.Events.DURATION, duration);
        } else if (dtend != null) {
            values.put(CalendarContract.Events.DTEND, dtend);
        } else {
            // No RRULE and no usable DTEND: DURATION is stored as read, or as null when it is
            // absent.
            values.put(CalendarContract.Events.DURATION, duration);
        }

        Entity entity = new Entity(values);
        for (String[] alarm : alarms) {
            // value: run time;snooze time;repeat count;text
            String runTime = alarm[1];
            // Only the run time field is parsed; snooze, repeat and text are dropped.
            int semicolon = runTime.indexOf(';');
            if (semicolon >= 0) {
                runTime = runTime.substring(0, semicolon);
            }
            long alarmTime;
            try {
                alarmTime = format.parse(runTime).getTime();
            } catch (ParseException e) {
                Log.w(TAG, "unreadable alarm " + alarm[1]);
                continue;
            }
            int method;
            if (alarm[0].equals(PROP_DALARM)) {
                method = CalendarContract.Reminders.METHOD_DEFAULT;
            } else if (alarm[0].equals(PROP_MALARM)) {
                method = CalendarContract.Reminders.METHOD_EMAIL;
            } else {
                method = CalendarContract.Reminders.METHOD_ALERT;
            }
            ContentValues reminder = new ContentValues();
            // Minutes before the start: with DTSTART at 09:00 and the alarm at 08:45, 900000 ms /
            // 60000 gives 15.
            reminder.put(CalendarContract.Reminders.MINUTES, (int) ((dtstart - alarmTime) / 60000));
            reminder.put(CalendarContract.Reminders.METHOD, method);
            entity.addSubValue(CalendarContract.Reminders.CONTENT_URI, reminder);
        }
        // HAS_ALARM is 1 only when at least one alarm was parsed into a reminder.
        values.put(CalendarContract.Events.HAS_ALARM, entity.getSubValues().isEmpty() ? 0 : 1);
        return entity;
    }

    /**
     * Applies the operations to the calendar provider. Null when the batch fails.
     */
    public static ContentProviderResult[] applyBatch(Context context, ArrayList<ContentProviderOperation> ops) {
        try {
            // Only RemoteException and OperationApplicationException are caught; any other
            // exception reaches the caller.
            return context.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);
        } catch (RemoteException e) {
            Log.w(TAG, "applyBatch failed", e);
        } catch (OperationApplicationException e) {
            Log.w(TAG, "applyBatch failed", e);
        }
        return null;
    }

    /**
     * One text property line: plain when the value is printable ASCII, otherwise
     * QUOTED-PRINTABLE UTF-8. Null values write nothing.
     */
    static void appendTextProperty(StringBuilder sb, String name, String value) {
        if (value == null) {
            return;
        }
        // A value containing BEGIN:VEVENT is always encoded, and encoding turns its ':' into =3A.
        boolean plain = !value.contains(BEGIN_VEVENT);
        for (int i = 0; plain && i < value.length(); i++) {
            char ch = value.charAt(i);
            // Control characters, CR and LF included, and everything above '~' force encoding, so
            // a multi-line DESCRIPTION still takes one line of the file.
            if (ch < 32 || ch > 126) {
                plain = false;
            }
        }
        if (plain) {
            sb.append(name).append(':').append(value).append(CRLF);
        } else {
            sb.append(name).append(QP_PARAMS).append(':').append(encodeQuotedPrintable(value)).append(CRLF);
        }
    }

    /** UTF-8 bytes outside printable ASCII, '=' and ':' become =XX; a trailing space too. */
    static String encodeQuotedPrintable(String value) {
        // Encoding works on the UTF-8 bytes, so "é" (C3 A9) becomes "=C3=A9", and "a b " becomes
        // "a b=20".
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // '=' must be escaped because it starts an escape; a ':' in a value never stays
            // literal.
            boolean literal = (b >= 33 && b <= 126 && b != '=' && b != ':')
                    || (b == ' ' && i < bytes.length - 1);
            if (literal) {
                sb.append((char) b);
            } else {
                sb.append('=').append(String.format(Locale.US, "%02X", b));
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encodeQuotedPrintable: each =XX becomes one byte, and the bytes are decoded with
     * charset, so "=C3=A9" with UTF-8 gives "é".
     */
    static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '=' && i + 2 < value.length()) {
                int hi = Character.digit(value.charAt(i + 1), 16);
                int lo = Character.digit(value.charAt(i + 2), 16);
                // An '=' not followed by two hex digits is kept as a literal '='.
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            // Any other character is written as one byte, its low eight bits, which keeps ASCII
            // text unchanged.
            out.write(ch);
        }
        Charset cs;
        try {
            cs = Charset.forName(charset);
        } catch (Exception e) {
            cs = StandardCharsets.UTF_8;
        }
        return new String(out.toByteArray(), cs);
    }
}
