/*
 * Reads events from the calendar provider and writes them as one vCalendar 1.0 text. getCount
 * counts the local account's events that are not deleted. collectEventInfo reads one event by _id
 * into an EventStruct, together with its reminders. exportMultiEvents formats every event of a
 * CalendarStruct in list order and writes the result as UTF-8. Property names, line ends and the
 * date format all come from VCalendarUtils.
 */
package com.teltario.backuprestore.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Collects events of the calendar provider and writes them as calendar.vcs (vCalendar 1.0, see
 * VCalendarUtils), which the restore reads back with VCalendarUtils.parseVCS.
 */
public class VCalExporter {
    private static final String TAG = "VCalExporter";
    private Context mContext;

    /**
     * Column order matters: collectEventInfo reads these by index 0 to 8, so a column added or
     * moved here must be matched there.
     */
    private static final String[] EVENT_PROJECTION = new String[] {
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.DURATION,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.RRULE,
            CalendarContract.Events.EVENT_TIMEZONE };

    public VCalExporter(Context context) {
        mContext = context;
    }

    /**
     * The number of events the backup exports: those of the local account not flagged as
     * deleted. 0 when the query yields no cursor.
     */
    public static int getCount(Context context) {
        // The events URI narrowed by VCalendarUtils.appendAccountParamToUri to the local account
        // name and type. Only _id is fetched, since only the row count is used.
        Uri uri = VCalendarUtils.appendAccountParamToUri(CalendarContract.Events.CONTENT_URI,
                VCalendarUtils.LOCAL_ACCOUNT_NAME, VCalendarUtils.LOCAL_ACCOUNT_TYPE, false);
        // Rows marked deleted=1 are left out of the count.
        Cursor c = context.getContentResolver().query(uri, new String[] { "_id" }, "deleted!=1", null, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * The event with this _id and its reminders. Null when the event cannot be read.
     */
    public CalendarStruct.EventStruct collectEventInfo(long eventId) {
        ContentResolver cr = mContext.getContentResolver();
        CalendarStruct.EventStruct event = null;
        Cursor c = null;
        try {
            // This lookup is by _id alone, without the account parameters that getCount adds.
            c = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION,
                    CalendarContract.Events._ID + "=?", new String[] { String.valueOf(eventId) }, null);
            // A null cursor or a missing row gives null, and no struct is built.
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            event = new CalendarStruct.EventStruct();
            event.title = c.getString(0);
            event.description = c.getString(1);
            event.location = c.getString(2);
            event.dtstart = c.getLong(3);
            // DTEND is null for recurring events, whose length is in DURATION instead. isNull
            // keeps that case distinct from a real end time.
            event.dtend = c.isNull(4) ? null : c.getLong(4);
            event.duration = c.getString(5);
            // Stored as an integer; any non-zero value counts as all-day.
            event.allDay = c.getInt(6) != 0;
            event.rrule = c.getString(7);
            event.eventTimezone = c.getString(8);
        } catch (Exception e) {
            Log.w(TAG, "cannot read event " + eventId, e);
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        c = null;
        try {
            c = cr.query(CalendarContract.Reminders.CONTENT_URI,
                    new String[] { CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD },
                    CalendarContract.Reminders.EVENT_ID + "=?", new String[] { String.valueOf(eventId) },
                    CalendarContract.Reminders._ID);
            if (c != null) {
                while (c.moveToNext()) {
                    CalendarStruct.ReminderStruct reminder = new CalendarStruct.ReminderStruct();
                    reminder.minutes = c.getInt(0);
                    reminder.method = c.getInt(1);
                    event.reminders.add(reminder);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "cannot read the reminders of event " + eventId, e);
            // A failure while reading reminders discards the whole event, so the caller sees the
            // same null as for an unreadable event.
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return event;
    }

    /**
     * Writes every event of calStruct to dirPath + fileName. 0 on success, -300 when the file
     * cannot be written.
     */
    public int exportMultiEvents(String dirPath, String fileName, CalendarStruct calStruct) {
        // A new formatter is made for each call, so no SimpleDateFormat instance is shared between
        // exports.
        SimpleDateFormat format = VCalendarUtils.newDateFormat();
        StringBuilder sb = new StringBuilder();
        sb.append(VCalendarUtils.BEGIN_VCALENDAR).append(VCalendarUtils.CRLF);
        sb.append("VERSION:1.0").append(VCalendarUtils.CRLF);
        for (CalendarStruct.EventStruct event : calStruct.eventList) {
            sb.append(VCalendarUtils.BEGIN_VEVENT).append(VCalendarUtils.CRLF);
            VCalendarUtils.appendTextProperty(sb, VCalendarUtils.PROP_SUMMARY, event.title);
            VCalendarUtils.appendTextProperty(sb, VCalendarUtils.PROP_DESCRIPTION, event.description);
            VCalendarUtils.appendTextProperty(sb, VCalendarUtils.PROP_LOCATION, event.location);
            sb.append(VCalendarUtils.PROP_DTSTART).append(':')
                    .append(format.format(new Date(event.dtstart))).append(VCalendarUtils.CRLF);
            if (event.dtend != null) {
                sb.append(VCalendarUtils.PROP_DTEND).append(':')
                        .append(format.format(new Date(event.dtend))).append(VCalendarUtils.CRLF);
            }
            // DURATION and RRULE are written only when non-empty, so a plain event carries only
            // DTSTART and DTEND.
            if (!TextUtils.isEmpty(event.duration)) {
                VCalendarUtils.appendTextProperty(sb, VCalendarUtils.PROP_DURATION, event.duration);
            }
            if (!TextUtils.isEmpty(event.rrule)) {
                VCalendarUtils.appendTextProperty(sb, VCalendarUtils.PROP_RRULE, event.rrule);
            }
            if (event.allDay) {
                sb.append(VCalendarUtils.PROP_ALLDAY).append(":1").append(VCalendarUtils.CRLF);
            }
            // Falls back to the device time zone held in calStruct when the event names none.
            String timezone = TextUtils.isEmpty(event.eventTimezone) ? calStruct.timezone : event.eventTimezone;
            VCalendarUtils.appendTextProperty(sb, VCalendarUtils.PROP_TIMEZONE, timezone);
            for (CalendarStruct.ReminderStruct reminder : event.reminders) {
                // The alarm time is absolute: the start less the reminder's minutes.
                String alarm;
                // METHOD_DEFAULT maps to the display alarm and METHOD_EMAIL to the mail alarm.
                // Every other method, such as alert, SMS or alarm, maps to the audio alarm.
                if (reminder.method == CalendarContract.Reminders.METHOD_DEFAULT) {
                    alarm = VCalendarUtils.PROP_DALARM;
                } else if (reminder.method == CalendarContract.Reminders.METHOD_EMAIL) {
                    alarm = VCalendarUtils.PROP_MALARM;
                } else {
                    alarm = VCalendarUtils.PROP_AALARM;
                }
                // For example, a 15-minute reminder on an event starting at 1,000,000,000 ms gives
                // 1,000,000,000 − 15 × 60,000 = 999,100,000 ms. The 60000L literal keeps the
                // product in long arithmetic.
                sb.append(alarm).append(':')
                        .append(format.format(new Date(event.dtstart - reminder.minutes * 60000L)))
                        .append(";;;").append(VCalendarUtils.CRLF);
            }
            sb.append(VCalendarUtils.END_VEVENT).append(VCalendarUtils.CRLF);
        }
        // The whole text is built in memory before any byte is written, so only the write itself
        // can fail partway.
        sb.append(VCalendarUtils.END_VCALENDAR).append(VCalendarUtils.CRLF);

        Writer writer = null;
        try {
            // File(dirPath, fileName) joins the two parts with a separator, so dirPath needs no
            // trailing slash.
            writer = new OutputStreamWriter(new FileOutputStream(new File(dirPath, fileName)), StandardCharsets.UTF_8);
            writer.write(sb.toString());
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + fileName, e);
            return -300;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // A failure while closing also returns -300. Because this return is in
                    // finally, it replaces the 0 of a write that had otherwise succeeded.
                    return -300;
                }
            }
        }
        return 0;
    }
}
