/*
 * Tests the backup reminder from the overflow menu through to the posted notification. The menu
 * opens a single-choice frequency dialog, the chosen frequency is stored as a day count under
 * "updatefreq" and an alarm is armed for 21:00. Each test fixes the clock with setClock and
 * launches to the main screen, then fires the armed alarm on chosen days through fireAlarmAt and
 * reads the notification that was posted. The helpers take the application context and fetch the
 * shadow alarm and notification managers on every call, so they see whatever the app scheduled or
 * posted.
 */
package com.teltario.backuprestore.schedule;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backup reminder: frequency dialog 43 from the overflow menu, the 21:00 alarm and the notification.
 * The schedule classes read the clock through System.currentTimeMillis(); instrumenting them makes that
 * Robolectric's SystemClock, which the tests set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.teltario.backuprestore.schedule.Msg_Receiver",
        "com.teltario.backuprestore.schedule.BackupScheduleService"})
public class BackupReminderTest {
    // These are row positions in the frequency dialog, not stored values: the tests below expect
    // OFF to store -1, WEEKLY 7 and MONTHLY 30.
    private static final int OFF = 0, DAILY = 1, WEEKLY = 2, MONTHLY = 3;

    // The application context the helpers use for preferences and system services.
    private final Context app = RuntimeEnvironment.getApplication();

    // At launch at 10:00 an alarm is already armed for 21:00 that day, and WEEKLY is the row shown
    // checked. Choosing OFF stores -1 and leaves no alarm at all. Choosing MONTHLY stores 30 and
    // arms 21:00 the same day again, because 10:00 is before it.
    @Test
    public void frequencyChosenInDialogIsKeptAndRearmsTheAlarm() {
        setClock(2025, Calendar.MARCH, 3, 10, 0);
        MainActivity2 main = Phone.launchToMain();
        assertArmedFor(at(2025, Calendar.MARCH, 3, 21, 0));

        AlertDialog dialog = openFrequencyDialog(main);
        assertEquals(WEEKLY, checked(dialog));
        choose(dialog, OFF);
        assertEquals(-1, frequency());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());

        dialog = openFrequencyDialog(main);
        assertEquals(OFF, checked(dialog));
        choose(dialog, MONTHLY);
        assertEquals(30, frequency());
        assertArmedFor(at(2025, Calendar.MARCH, 3, 21, 0));
        assertEquals(MONTHLY, checked(openFrequencyDialog(main)));
    }

    // Tapping DAILY and then cancelling must store nothing, because reopening still shows WEEKLY.
    // OK pressed without a tap keeps the shown row, storing 7 and arming an alarm.
    @Test
    public void okWithoutATapKeepsTheFrequencyTheDialogShows() {
        setClock(2025, Calendar.MARCH, 3, 10, 0);
        MainActivity2 main = Phone.launchToMain();
        AlertDialog dialog = openFrequencyDialog(main);
        shadowOf(dialog).clickOnItem(DAILY);
        dialog.cancel();
        Phone.settle();

        dialog = openFrequencyDialog(main);
        assertEquals(WEEKLY, checked(dialog));
        Phone.click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, frequency());
        assertNotNull(alarm());
    }

    // The daily count goes by calendar date from 3 March. On 3 March there is no reminder, on 4
    // March it reads 1 day and on 6 March 3 days. After the stored backup at 6 March 22:00, the
    // count on 8 March at 21:00 is 2 days although less than 48 hours have passed.
    @Test
    public void dailyReminderCountsTheDaysSinceTheLastBackup() {
        setClock(2025, Calendar.MARCH, 3, 10, 0);
        MainActivity2 main = Phone.launchToMain();
        choose(openFrequencyDialog(main), DAILY);

        fireAlarmAt(2025, Calendar.MARCH, 3);
        assertNull(reminder());
        fireAlarmAt(2025, Calendar.MARCH, 4);
        assertEquals("You have not backed up for 1 day.", text(reminder()));
        assertArmedFor(at(2025, Calendar.MARCH, 5, 21, 0));
        fireAlarmAt(2025, Calendar.MARCH, 6);
        Notification n = reminder();
        assertEquals("You have not backed up for 3 days.", text(n));
        // Tapping the reminder opens MainActivity2.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity2.class.getName(), open.getComponent().getClassName());

        // A backup at 22:00 (BackupAsyncTask stores its time this way): the count starts again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("last_backup_time",
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(at(2025, Calendar.MARCH, 6, 22, 0))))
                .commit();
        fireAlarmAt(2025, Calendar.MARCH, 8);
        assertEquals("You have not backed up for 2 days.", text(reminder()));
    }

    // Weekly reminds only on Sunday: Saturday 8 March gives nothing, and Sunday 9 March counts the
    // 6 days since 3 March. Monthly reminds only on the 1st: 31 March gives nothing, and 1 April
    // counts 29 days.
    @Test
    public void weeklyRemindsOnSundaysAndMonthlyOnTheFirstOnly() {
        setClock(2025, Calendar.MARCH, 3, 10, 0);
        MainActivity2 main = Phone.launchToMain();
        choose(openFrequencyDialog(main), WEEKLY);

        fireAlarmAt(2025, Calendar.MARCH, 8); // Saturday
        assertNull(reminder());
        fireAlarmAt(2025, Calendar.MARCH, 9); // Sunday
        assertEquals("You have not backed up for 6 days.", text(reminder()));

        choose(openFrequencyDialog(main), MONTHLY);
        // The Sunday reminder is cleared first, so the assertNull for 31 March tests the monthly
        // rule and not a leftover notification.
        notifications().cancelAll();
        fireAlarmAt(2025, Calendar.MARCH, 31);
        assertNull(reminder());
        fireAlarmAt(2025, Calendar.APRIL, 1);
        assertEquals("You have not backed up for 29 days.", text(reminder()));

        // Off: the shown reminder is cleared and no alarm is left.
        choose(openFrequencyDialog(main), OFF);
        // Switching to OFF also removes the reminder that is already showing.
        assertNull(reminder());
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    // An alarm delivered at 21:01 posts nothing, because only the 21:00 minute counts, but the
    // alarm is still moved to 21:00 on the next day.
    @Test
    public void reminderOnlyInTheMinuteOf21AndATimeChangeRearmsTheAlarm() {
        setClock(2025, Calendar.MARCH, 3, 10, 0);
        MainActivity2 main = Phone.launchToMain();
        choose(openFrequencyDialog(main), DAILY);

        ScheduledAlarm armed = alarm();
        setClock(2025, Calendar.MARCH, 5, 21, 1);
        shadowOf(alarms()).fireAlarm(armed);
        Phone.settle();
        assertNull(reminder());

        assertArmedFor(at(2025, Calendar.MARCH, 6, 21, 0));

        // The clock is set forward to a later morning: the alarm moves to that evening.
        setClock(2025, Calendar.MARCH, 8, 8, 0);
        // A time-change broadcast at 08:00 on 8 March re-arms the alarm for 21:00 that evening and
        // leaves exactly one alarm.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        Phone.settle();
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertArmedFor(at(2025, Calendar.MARCH, 8, 21, 0));
        assertNull(reminder());
    }

    /** The alarm is armed for that minute (it keeps the milliseconds of the time it was set at). */
    private void assertArmedFor(long minute) {
        ScheduledAlarm armed = alarm();
        assertNotNull("no alarm armed", armed);
        // Dividing both values by 60000 compares whole minutes. For example, 21:00:00.000 and
        // 21:00:00.750 land in the same minute and pass.
        assertEquals(minute / 60000, armed.triggerAtTime / 60000);
    }

    private static AlertDialog openFrequencyDialog(MainActivity2 main) {
        // The frequency dialog is opened from the menu item with id menu_action_getlog, which must
        // be visible.
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.menu_action_getlog);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        Phone.settle();
        return (AlertDialog) Phone.dialog();
    }

    private static int checked(AlertDialog dialog) {
        ListView list = dialog.getListView();
        // The checked position lines up with the OFF to MONTHLY constants, and it is -1 when no
        // row is checked.
        return list.getCheckedItemPosition();
    }

    private static void choose(AlertDialog dialog, int item) {
        // Selecting a row stores nothing by itself; only the positive button commits the choice.
        shadowOf(dialog).clickOnItem(item);
        Phone.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private int frequency() {
        // The default of 0 is returned only when the key was never written, which keeps it apart
        // from the -1 stored for off.
        return app.getSharedPreferences("com.teltario.backuprestore.settings.schedule", Context.MODE_PRIVATE)
                .getInt("updatefreq", 0);
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ScheduledAlarm alarm() {
        // Only the earliest scheduled alarm is returned, or null when none is scheduled.
        return shadowOf(alarms()).peekNextScheduledAlarm();
    }

    private Notification reminder() {
        // The reminder is looked up by its notification id, R.string.ABTOUT_TITLE.
        return shadowOf(notifications()).getNotification(R.string.ABTOUT_TITLE);
    }

    private static String text(Notification n) {
        assertNotNull("no reminder posted", n);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The armed alarm goes off at 21:00 (a second late, as the phone delivers it) on the given day. */
    private void fireAlarmAt(int year, int month, int day) {
        ScheduledAlarm armed = alarm();
        assertNotNull("no alarm armed", armed);
        // One second past 21:00 keeps the clock inside the 21:00 minute that a reminder needs.
        SystemClock.setCurrentTimeMillis(at(year, month, day, 21, 0) + 1000);
        shadowOf(alarms()).fireAlarm(armed);
        Phone.settle();
    }

    private static void setClock(int year, int month, int day, int hour, int minute) {
        // The result is asserted so that a clock that did not move fails here instead of showing
        // up later as a wrong date.
        assertTrue(SystemClock.setCurrentTimeMillis(at(year, month, day, hour, minute)));
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so the result is exact to the second
        // in the default time zone. The month is zero-based, like the Calendar constants passed
        // in.
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTimeInMillis();
    }
}
