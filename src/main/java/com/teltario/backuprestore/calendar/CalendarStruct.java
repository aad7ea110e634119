package com.teltario.backuprestore.calendar;

import java.util.ArrayList;

/**
 * The events collected for one calendar.vcs export.
 */
public class CalendarStruct {
    /** Time zone id of the device, used for events that name none. */
    public String timezone;
    public ArrayList<EventStruct> eventList = new ArrayList<EventStruct>();

    public void addEventList(EventStruct event) {
        eventList.add(event);
    }

    /**
     * One event as read from CalendarContract.Events. Times are UTC milliseconds; dtend is null
     * and duration set for a recurring event.
     */
    public static class EventStruct {
        public String title;
        public String description;
        public String location;
        public long dtstart;
        public Long dtend;
        public String duration;
        public boolean allDay;
        public String rrule;
        public String eventTimezone;
        public ArrayList<ReminderStruct> reminders = new ArrayList<ReminderStruct>();
    }

    /** One row of CalendarContract.Reminders. */
    public static class ReminderStruct {
        public int minutes;
        public int method;
    }
}
