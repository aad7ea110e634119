/*
 * Robolectric tests of the Backup tab's expandable list in MainActivity2. Each test prepares the
 * device, launches the program, and opens groups by tapping their headers. It then reads rows by
 * flat position, scrolling each into view because only visible rows have views. Expected sizes are
 * worked out from the files on disk, with an app's cache left out. They are formatted by the same
 * GeneralUtils call the app uses, so the comparisons are exact strings. Order matters throughout:
 * Device.setUp comes first, seeding comes before launch, a group must be expanded before its rows
 * can be read, and Phone.settle follows every action so asynchronous reloads finish before the
 * asserts run.
 */
package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.device.Device;
import com.teltario.device.DeviceFolders;
import com.teltario.device.ShadowPackageSizesStandIn;
import com.teltario.device.pm.DevicePackages;
import com.teltario.device.pm.StandInApk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Backup tab's list, run from the start on the device stand-in (framework support present), on a phone screen
 * tall enough to show the list under the main screen's header.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BackupListTest {
    /**
     * Package names of the apps whose rows read "Notepad", "Puzzle" and "Weather"; they are used
     * to find each app's data folder and APK.
     */
    private static final String NOTEPAD = "com.example.notepad";
    private static final String PUZZLE = "com.example.puzzle";
    private static final String WEATHER = "com.example.weather";

    @Test
    public void listShowsPhoneDataWithItemCountsAndAppsWithIconsAndSizes() throws Exception {
        // Data is seeded after setup and before launch, so the list's first load already counts
        // it.
        Device.setUp();
        seedPhoneData();
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        // While both groups are collapsed, only the two header rows exist.
        assertEquals(Arrays.asList("System data", "Installed apps"), names(list));

        expand(list, 0);
        expand(list, 1);
        // These counts follow seedPhoneData: 3 messages, 2 calls, 1 raw contact, 4 calendar events
        // and 3 Wi-Fi networks.
        assertEquals("3 items", size(list, "Messages"));
        assertEquals("2 items", size(list, "Call logs"));
        assertEquals("1 items", size(list, "Contacts"));
        assertEquals("4 items", size(list, "Calendar"));
        assertEquals("3 items", size(list, "Wi-Fi settings"));
        // Launcher sits in the system data group, yet it is shown as a byte size like an app
        // rather than as an item count.
        assertEquals(sizeStr(dataBytes("com.teltario.launcher")), size(list, "Launcher"));
        assertEquals(sizeStr(dataBytes(NOTEPAD)), size(list, "Notepad"));
        // With both groups expanded, each group's rows appear in label order directly under its
        // header.
        assertEquals(Arrays.asList("System data", "Calendar", "Call logs", "Contacts", "Launcher", "Messages",
                "Wi-Fi settings", "Installed apps", "Notepad", "Puzzle", "Weather"), names(list));

        ImageView icon = row(list, "Weather").findViewById(R.id.icon);
        // Only pixel (0, 0) of the row's icon and of the app's own icon are compared; that is
        // enough to tell the app's icon from a default one. Both casts assume bitmap drawables.
        BitmapDrawable own = (BitmapDrawable) main.getPackageManager().getApplicationIcon(
                main.getPackageManager().getApplicationInfo(WEATHER, 0));
        assertEquals(own.getBitmap().getPixel(0, 0), ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(0, 0));
    }

    @Test
    public void rowsGroupsAndAllAgreeAndTheBarFollows() {
        Device.setUp();
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        CheckBox all = main.findViewById(R.id.check_all_check);
        expand(list, 1);
        long apps = dataBytes(NOTEPAD) + dataBytes(PUZZLE) + dataBytes(WEATHER);

        // Selection is done by tapping the row's layout, not its checkbox, as the user would.
        Phone.click(row(list, "Notepad").findViewById(R.id.relativelayout_item));
        assertTrue(rowCheck(list, "Notepad").isChecked());
        assertFalse(groupCheck(list, 1).isChecked());
        assertEquals("1 selected", bar(main, R.id.select_count));
        // The tab titles are hidden while anything is selected; the step at the "0 selected"
        // assert shows them coming back.
        assertEquals(View.GONE, main.findViewById(R.id.tabbutton).getVisibility());
        // Only the selected-size part before " / " is checked.
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(dataBytes(NOTEPAD)) + " / "));

        Phone.click(row(list, "Puzzle").findViewById(R.id.relativelayout_item));
        Phone.click(row(list, "Weather").findViewById(R.id.relativelayout_item));
        // Selecting every child checks the group's box, but "all" stays off while group 0 has
        // nothing selected.
        assertTrue("the whole group is selected", groupCheck(list, 1).isChecked());
        assertFalse(all.isChecked());
        assertEquals("3 selected", bar(main, R.id.select_count));
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(apps) + " / "));

        // Group 0 has six rows, so 3 + 6 = 9 selected. Launcher is the only system data row whose
        // bytes count, so the size grows only by Launcher's data.
        Phone.click(groupCheck(list, 0));
        assertTrue("both groups selected", all.isChecked());
        assertEquals("9 selected", bar(main, R.id.select_count));
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(apps + dataBytes("com.teltario.launcher")) + " / "));

        // Clicking "all" while it is checked clears every group and every row.
        Phone.click(all);
        assertFalse(groupCheck(list, 0).isChecked());
        assertFalse(groupCheck(list, 1).isChecked());
        assertFalse(rowCheck(list, "Notepad").isChecked());
        assertEquals("0 selected", bar(main, R.id.select_count));
        assertEquals("tab titles back with nothing selected", View.VISIBLE, main.findViewById(R.id.tabbutton).getVisibility());
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(0) + " / "));

        Phone.click(all);
        assertTrue(groupCheck(list, 0).isChecked());
        assertTrue(groupCheck(list, 1).isChecked());
        assertTrue(rowCheck(list, "Puzzle").isChecked());
        assertEquals("9 selected", bar(main, R.id.select_count));

        // Unchecking group 1 drops its 3 apps, 9 − 3 = 6, and turns "all" off.
        Phone.click(groupCheck(list, 1));
        assertFalse(all.isChecked());
        assertFalse(rowCheck(list, "Weather").isChecked());
        assertEquals("6 selected", bar(main, R.id.select_count));
    }

    @Test
    public void aScreenRestoredAfterItsProcessWasKilledListsTheApps() {
        Device.setUp();
        MainActivity2 main = launch();
        Bundle saved = new Bundle();
        // Saves the state the way the system does before killing the process; the rebuilt screen
        // then gets this bundle.
        new Instrumentation().callActivityOnSaveInstanceState(main, saved);

        // While the executor is overridden, AsyncTasks started during setup are collected instead
        // of run. After the default executor is restored, they run in the order they were
        // submitted.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add); // the sizes answer before the list loads
        MainActivity2 again = Robolectric.buildActivity(MainActivity2.class, main.getIntent()).setup(saved).get();
        // Restores the default executor so tasks started later run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        // Drains whatever the collected tasks posted back to the main thread.
        Phone.settle();
        ExpandableListView list = again.findViewById(android.R.id.list);
        expand(list, 1);
        // The Puzzle row must show its size even though the size results came before the list.
        assertEquals(sizeStr(dataBytes(PUZZLE)), size(list, "Puzzle"));
    }

    @Test
    public void theTaskAppsSizeIsTheSameAfterLeavingAndComingBack() throws IOException {
        Device.setUp();
        for (String pkg : new String[] {"com.teltario.task", "com.teltario.providerstask"}) {
            // substring(13) drops the 13-character "com.teltario." prefix, so the labels are
            // "task" and "providerstask".
            StandInApk app = new StandInApk(pkg, 1, "1.0", pkg.substring(13));
            File apkFile = DeviceFolders.apkFile(pkg);
            // Each app gets a 5000-byte APK and 1000 bytes of database data.
            app.write(apkFile, 5000);
            write(new File(DeviceFolders.appDataDir(pkg), "databases/tasks.db"), 1000);
            DevicePackages.install(app, apkFile, 0, pkg.endsWith(".task")); // the provider has no launcher entry
        }
        MainActivity2 main = launch();
        // A second MainActivity2 is built from the same intent, and its lifecycle is driven
        // directly through the controller.
        ActivityController<MainActivity2> screen = Robolectric.buildActivity(MainActivity2.class, main.getIntent()).setup();
        Phone.settle();
        ExpandableListView list = screen.get().findViewById(android.R.id.list);
        expand(list, 1);
        String shown = size(list, "task");

        // Going to the background and back runs the full pause, stop, restart, start and resume
        // sequence; the shown size string must not change.
        screen.pause().stop().restart().start().resume();
        Phone.settle();
        assertEquals(shown, size(list, "task"));
    }

    @Test
    public void backupTypeChangesTheShownSizes() {
        Device.setUp();
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        expand(list, 1);
        Phone.click(row(list, "Notepad").findViewById(R.id.relativelayout_item));
        // The type spinner is only expected to be visible once a row is selected, which the click
        // above ensures.
        Spinner type = main.findViewById(R.id.spinner_data_type);
        assertTrue(type.isShown());
        long data = dataBytes(NOTEPAD);
        long apk = DeviceFolders.apkFile(NOTEPAD).length();

        // From the asserts: position 0 shows data only, 1 shows the APK only, and 2 shows APK plus
        // data. The row and the bar follow every change, and returning to 0 restores the data
        // size.
        choose(type, 1);
        assertEquals(sizeStr(apk), size(list, "Notepad"));
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(apk) + " / "));
        choose(type, 2);
        assertEquals(sizeStr(apk + data), size(list, "Notepad"));
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(apk + data) + " / "));
        choose(type, 0);
        assertEquals(sizeStr(data), size(list, "Notepad"));
        assertTrue(bar(main, R.id.size_info).startsWith(sizeStr(data) + " / "));
    }

    @Test
    public void headerSortsByNameSizeAndDateBothWays() throws IOException {
        Device.setUp();
        // The data folders are enlarged before launch so that the size sort has clear differences
        // to order by.
        grow(NOTEPAD, 10000);
        grow(WEATHER, 50000);
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        expand(list, 1);

        // The default order is by name, ascending.
        assertEquals(Arrays.asList("Notepad", "Puzzle", "Weather"), apps(list));
        Phone.click(main.findViewById(R.id.sort_pkg_name));
        assertEquals(Arrays.asList("Weather", "Puzzle", "Notepad"), apps(list));
        // After the first click the name arrow's drawable is at level 1, the descending state.
        assertEquals(1, ((ImageView) main.findViewById(R.id.icon_pkg_name)).getDrawable().getLevel());
        // The first click on size sorts ascending and a second click reverses it.
        Phone.click(main.findViewById(R.id.sort_program_size));
        assertEquals(Arrays.asList("Puzzle", "Notepad", "Weather"), apps(list));
        Phone.click(main.findViewById(R.id.sort_program_size));
        assertEquals(Arrays.asList("Weather", "Notepad", "Puzzle"), apps(list));
    }

    @Test
    public void appInfoShowsNameAndSizes() throws IOException {
        Device.setUp();
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        expand(list, 1);
        long data = dataBytes(NOTEPAD);
        long apk = DeviceFolders.apkFile(NOTEPAD).length();

        // The button with the uninstall_button id is what opens the app info dialog here.
        Phone.click(row(list, "Notepad").findViewById(R.id.uninstall_button));
        AlertDialog info = (AlertDialog) Phone.dialog();
        assertTrue(info.isShowing());
        assertEquals("Notepad", text(info, R.id.info_name));
        assertEquals(sizeStr(data), text(info, R.id.app_info_data_size));
        // Total size = data bytes + APK length, with the cache left out of the data.
        assertEquals(sizeStr(data + apk), text(info, R.id.app_info_total_size));

        // The app grows and is updated while its info is open: the dialog follows the new sizes.
        grow(NOTEPAD, 20000);
        // The package broadcast is what makes the open dialog recount; the grown file alone would
        // not be noticed.
        packageBroadcast(Intent.ACTION_PACKAGE_CHANGED, NOTEPAD);
        assertEquals(sizeStr(data + 20000), text(info, R.id.app_info_data_size));
        assertEquals(sizeStr(data + 20000 + apk), text(info, R.id.app_info_total_size));
    }

    @Test
    public void appInfoAndTheDateSortShowEachAppsLastBackup() {
        Device.setUp();
        MainActivity2 main = launch();
        // Each start time is taken just before its backup, so the date the backup records can be
        // no earlier.
        long firstStart = System.currentTimeMillis();
        File first = backUp(main, "first", "Notepad", "Weather");
        // The program is launched again so the list loads the new backup records.
        main = Phone.follow(Phone.launchAgain(), MainActivity2.class);
        long secondStart = System.currentTimeMillis();
        File second = backUp(main, "second", "Notepad");
        main = Phone.follow(Phone.launchAgain(), MainActivity2.class);
        ExpandableListView list = main.findViewById(android.R.id.list);
        expand(list, 1);

        Phone.click(row(list, "Notepad").findViewById(R.id.uninstall_button));
        // Notepad was in both backups, so its info shows the second one; Weather was only in the
        // first.
        assertLastBackup((AlertDialog) Phone.dialog(), second, secondStart);
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        Phone.click(row(list, "Weather").findViewById(R.id.uninstall_button));
        assertLastBackup((AlertDialog) Phone.dialog(), first, firstStart);
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        Phone.click(row(list, "Puzzle").findViewById(R.id.uninstall_button));
        AlertDialog never = (AlertDialog) Phone.dialog();
        assertEquals("Puzzle", text(never, R.id.info_name));
        // An app that was never backed up hides the whole backup section of its info.
        assertEquals(View.GONE, never.findViewById(R.id.app_info_backup_layout).getVisibility());
        Phone.click(never, DialogInterface.BUTTON_POSITIVE);

        // Ascending by backup date puts the never-backed-up Puzzle first, then the older Weather,
        // then Notepad.
        Phone.click(main.findViewById(R.id.sort_backup_time));
        assertEquals(Arrays.asList("Puzzle", "Weather", "Notepad"), apps(list));
        Phone.click(main.findViewById(R.id.sort_backup_time));
        assertEquals(Arrays.asList("Notepad", "Weather", "Puzzle"), apps(list));
        // Only the active sort column shows its arrow icon.
        assertEquals(View.GONE, main.findViewById(R.id.icon_pkg_name).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.icon_backup_time).getVisibility());
    }

    @Test
    public void listReloadsWhenAPackageIsAddedOrRemoved() throws IOException {
        Device.setUp();
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        expand(list, 1);

        StandInApk chess = new StandInApk("com.example.chess", 3, "3.0", "Chess");
        File apkFile = DeviceFolders.apkFile(chess.packageName);
        // The new app has a 5000-byte APK and 1234 bytes of data, so under the default data type
        // its row shows 1234 bytes.
        chess.write(apkFile, 5000);
        write(new File(DeviceFolders.appDataDir(chess.packageName), "files/board.txt"), 1234);
        DevicePackages.install(chess, apkFile, 0, true);
        // The list is expected to reload on the broadcast, and Chess sorts first by name.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, chess.packageName);
        assertEquals(Arrays.asList("Chess", "Notepad", "Puzzle", "Weather"), apps(list));
        assertEquals(sizeStr(1234), size(list, "Chess"));

        // The package is removed from the package manager before the broadcast, so the reload no
        // longer finds it.
        shadowOf(main.getPackageManager()).deletePackage(PUZZLE);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, PUZZLE);
        assertEquals(Arrays.asList("Chess", "Notepad", "Weather"), apps(list));
    }

    @Test
    @Config(shadows = LauncherQueryFailsOnce.class)
    public void anEmptyFirstLoadIsRetriedWithTheSameListing() {
        Device.setUp();
        // The flag is static, so it is cleared here; otherwise a value left over from an earlier
        // test in the same run would stop the failure from happening.
        LauncherQueryFailsOnce.failed = false;
        MainActivity2 main = launch();
        ExpandableListView list = main.findViewById(android.R.id.list);
        // Confirms the failure really happened during launch, so the full list below must come
        // from a retry.
        assertTrue(LauncherQueryFailsOnce.failed);
        expand(list, 0);
        expand(list, 1);
        assertEquals(Arrays.asList("System data", "Calendar", "Call logs", "Contacts", "Launcher", "Messages",
                "Wi-Fi settings", "Installed apps", "Notepad", "Puzzle", "Weather"), names(list));
    }

    /** The package manager is busy once: the first launcher query fails. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class LauncherQueryFailsOnce extends ShadowPackageSizesStandIn {
        /**
         * Static so the test can reset and read it without getting hold of the shadow instance.
         */
        static boolean failed;

        @Implementation
        @Override
        protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
            // Only the first launcher-category query throws; every other query, and every later
            // launcher query, goes to the parent shadow.
            if (!failed && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                failed = true;
                throw new IllegalStateException("package manager busy");
            }
            return super.queryIntentActivities(intent, flags);
        }
    }

    // ---- the phone and the program's screens ----

    /** First launch on the phone as it is: the EULA accepted, the main screen with its list loaded. */
    private static MainActivity2 launch() {
        return Phone.acceptEula(Phone.launchAgain());
    }

    /** Three messages, two calls, a contact, four events in the phone's calendar and three wifi networks. */
    private static void seedPhoneData() throws IOException {
        // Rows are inserted through the app's own content resolver, with only the columns the
        // counts need.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < 3; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "555010" + i);
            sms.put("body", "hello " + i);
            sms.put("date", 1000L * i);
            sms.put("type", 1);
            cr.insert(Uri.parse("content://sms"), sms);
        }
        for (int i = 0; i < 2; i++) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "5550200");
            call.put(CallLog.Calls.DATE, 2000L * i);
            call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            cr.insert(CallLog.Calls.CONTENT_URI, call);
        }
        // An empty raw contact still counts as one contact.
        cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues cal = new ContentValues();
        // Events need a calendar to belong to, so a local calendar is created first and its id is
        // taken from the last segment of the returned Uri.
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, "ASUS Device");
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        cal.put(CalendarContract.Calendars.NAME, "ASUS Device");
        long calendar = Long.parseLong(cr.insert(CalendarContract.Calendars.CONTENT_URI, cal).getLastPathSegment());
        for (int i = 0; i < 4; i++) {
            ContentValues event = new ContentValues();
            event.put(CalendarContract.Events.CALENDAR_ID, calendar);
            event.put(CalendarContract.Events.TITLE, "event " + i);
            event.put(CalendarContract.Events.DTSTART, 3000L * i);
            cr.insert(CalendarContract.Events.CONTENT_URI, event);
        }
        File wifi = new File(DeviceFolders.root(), "data/misc/wifi/wpa_supplicant.conf");
        // The file is opened in append mode, so entries already there are kept; each loop pass
        // adds one network block.
        try (FileOutputStream out = new FileOutputStream(wifi, true)) {
            for (String ssid : new String[] {"home", "office", "cafe"}) {
                out.write(("\nnetwork={\n\tssid=\"" + ssid + "\"\n\tkey_mgmt=NONE\n}\n").getBytes());
            }
        }
    }

    /** Backs up the named apps, data and app, through the Backup screen under the given name: its folder. */
    private static File backUp(MainActivity2 main, String name, String... apps) {
        ExpandableListView list = main.findViewById(android.R.id.list);
        expand(list, 1);
        for (String app : apps) {
            Phone.click(row(list, app).findViewById(R.id.relativelayout_item));
        }
        // Position 2 backs up data and app, which the info dialog then reports as "Data and app".
        choose(main.findViewById(R.id.spinner_data_type), 2);
        return Backups.run(main, name, null, false);
    }

    /** The app info shows that backup (data and app), made at a time from {@code start} on. */
    private static void assertLastBackup(AlertDialog info, File backup, long start) {
        assertEquals(View.VISIBLE, info.findViewById(R.id.app_info_backup_layout).getVisibility());
        assertEquals(backup.getPath(), text(info, R.id.app_info_backup_path));
        assertEquals("Data and app", text(info, R.id.app_info_backup_type));
        // A FULL date with a SHORT time has minute precision, so the shown value may be the start
        // minute or the next one. For example, a start at 10:59:50 with the backup stamped at
        // 11:00:05 shows 11:00; only one minute of drift is accepted.
        java.text.DateFormat format = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.FULL,
                java.text.DateFormat.SHORT);
        String shown = text(info, R.id.app_info_backup_date);
        assertTrue(shown, shown.equals(format.format(new java.util.Date(start)))
                || shown.equals(format.format(new java.util.Date(start + 60000))));
    }

    private static void packageBroadcast(String action, String pkg) {
        // Sends a Uri of the form package:<name>, the same form the system uses for package
        // broadcasts, then settles so receivers and reloads finish before the asserts.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
        Phone.settle();
    }

    /** Adds bytes to an app's data folder. */
    private static void grow(String pkg, int bytes) throws IOException {
        // The byte count is part of the file name, so grows of different sizes add separate files;
        // repeating the same size overwrites the earlier file instead of adding to it.
        write(new File(DeviceFolders.appDataDir(pkg), "files/grown" + bytes), bytes);
    }

    private static void write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The bytes are all zeros; only the file's length matters.
            out.write(new byte[bytes]);
        }
    }

    /** The bytes of an app's data folder, its cache left out. */
    private static long dataBytes(String pkg) {
        File dir = DeviceFolders.appDataDir(pkg);
        // For example, a folder holding 9000 bytes with 2000 of them in cache counts 7000. A
        // missing cache folder counts 0.
        return bytes(dir) - bytes(new File(dir, "cache"));
    }

    private static long bytes(File f) {
        // listFiles returns null for a plain file and for a path that does not exist; the latter
        // counts 0 because isFile is false.
        File[] children = f.listFiles();
        if (children == null) {
            return f.isFile() ? f.length() : 0;
        }
        long sum = 0;
        for (File c : children) {
            sum += bytes(c);
        }
        return sum;
    }

    private static String sizeStr(long bytes) {
        // Uses the app's own formatter, so expected strings match the screen exactly, including
        // units and rounding.
        return GeneralUtils.getSizeStr(RuntimeEnvironment.getApplication(), bytes);
    }

    private static void choose(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Settles so the reload triggered by the selection listener finishes.
        Phone.settle();
    }

    private static String bar(MainActivity2 main, int id) {
        // The lookup is scoped to the space_statistics bar so that views with the same id
        // elsewhere are not picked up.
        return ((TextView) main.findViewById(R.id.space_statistics).findViewById(id)).getText().toString();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps a group's header, as the user does to open it. */
    private static void expand(ExpandableListView list, int group) {
        // A group header's flat position shifts as earlier groups open, so it is recomputed on
        // every call.
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // A tap toggles the group; the assert below fails if the group was already open and the
        // tap closed it.
        list.performItemClick(rowAt(list, pos), pos, list.getItemIdAtPosition(pos));
        Phone.settle();
        assertTrue(list.isGroupExpanded(group));
    }

    /** The row on screen at a flat position, scrolled to. */
    private static View rowAt(ExpandableListView list, int pos) {
        // A list view only has child views for visible rows, so an off-screen position is scrolled
        // to first. getChildAt is indexed from the first visible row.
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            Phone.settle();
        }
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /** The names shown, row by row (group titles and app names). */
    private static List<String> names(ExpandableListView list) {
        List<String> names = new ArrayList<>();
        // Visits every flat position, scrolling each row into view, because off-screen rows have
        // no views to read.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = rowAt(list, i);
            TextView name = row.findViewById(R.id.app_name);
            // App rows carry app_name and headers carry the group text; a row with neither throws
            // a NullPointerException.
            if (name == null) {
                name = row.findViewById(R.id.installed_app_list_group_text);
            }
            names.add(name.getText().toString());
        }
        return names;
    }

    /** The names shown in the installed apps group. */
    private static List<String> apps(ExpandableListView list) {
        List<String> all = names(list);
        // Takes every name after the "Installed apps" header to the end of the list; if that
        // header is missing, indexOf returns -1 and the whole list is returned.
        return all.subList(all.indexOf("Installed apps") + 1, all.size());
    }

    private static View row(ExpandableListView list, String name) {
        // Uses the first row with that name; a missing name fails the assert, with the name in the
        // message.
        int pos = names(list).indexOf(name);
        assertTrue(name + " listed", pos >= 0);
        return rowAt(list, pos);
    }

    private static String size(ExpandableListView list, String name) {
        // This view holds either an item count or a byte size, depending on the row.
        return ((TextView) row(list, name).findViewById(R.id.installed_list_file_info_view)).getText().toString();
    }

    private static CheckBox rowCheck(ExpandableListView list, String name) {
        return row(list, name).findViewById(R.id.installed_app_app_name_checkbox);
    }

    private static CheckBox groupCheck(ExpandableListView list, int group) {
        int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // The group's checkbox lives on its header row, so that row is scrolled into view first.
        return rowAt(list, pos).findViewById(R.id.installed_app_list_group_checkbox);
    }
}
