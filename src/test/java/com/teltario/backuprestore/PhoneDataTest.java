/*
 * Seeds the phone's providers with SMS, MMS, calls, contacts, calendar events with reminders and
 * launcher favorites, and appends two networks to the wpa_supplicant file. The tests then drive
 * the main screen: backUp checks the first list group and confirms its dialogs, emptyProviders
 * wipes the data, and restore answers the restore dialogs. snapshot turns each kind into sorted
 * text without provider ids, so content can be compared before and after. seed must run after
 * Device.setUp and before the launch, so the first list load already sees the data.
 */
package com.teltario.backuprestore;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.calendar.VCalendarUtils;
import com.teltario.backuprestore.utils.LauncherInfo;
import com.teltario.device.Device;
import com.teltario.device.DeviceFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The phone's data (messages, call log, contacts, calendar, launcher with wallpaper, wifi), seeded into the device
 * stand-in's providers, backed up and restored through the program's screens.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataTest {
    private static final Uri SMS = Uri.parse("content://sms");
    private static final Uri MMS = Uri.parse("content://mms");
    /**
     * The shared part URI serves two uses: queries filtered by mid, and reading one attachment's
     * bytes by its part id.
     */
    private static final Uri MMS_PART = Uri.parse("content://mms/part");
    /**
     * Only these SMS columns are compared. _id is left out, so restored rows with new ids still
     * match.
     */
    private static final String[] SMS_COLUMNS = {"address", "body", "date", "date_sent", "type", "read",
            "reply_path_present"};
    /**
     * These are the call-log columns compared, including the cached name and number type that
     * call() fills in.
     */
    private static final String[] CALL_COLUMNS = {CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.TYPE, CallLog.Calls.NEW, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.COUNTRY_ISO, CallLog.Calls.IS_READ};
    /**
     * Only the mime type and the first three data columns are compared, the only ones data()
     * fills.
     */
    private static final String[] DATA_COLUMNS = {Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3};
    /**
     * _id comes first because snapshot reads it to find the event's reminders and then skips it
     * with row(c, 1).
     */
    private static final String[] EVENT_COLUMNS = {"_id", CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.EVENT_TIMEZONE};
    /**
     * Two network blocks go after the file's existing header. emptyProviders cuts back to the
     * first "network=", and snapshot keeps only the text from there, so the header is never
     * compared.
     */
    private static final String NETWORKS = "network={\n\tssid=\"Heimnetz\"\n\tpsk=\"geheim123\"\n"
            + "\tkey_mgmt=WPA-PSK\n\tpriority=2\n}\n\nnetwork={\n\tssid=436166c3a920e29c93\n\tkey_mgmt=NONE\n"
            + "\tid_str=\"Büro\"\n}\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = app.getContentResolver();

    @Test
    public void phoneDataComesBackAfterBackupAndRestore() throws Exception {
        MainActivity2 main = launchSeeded();
        // The saved wallpaper uses its own colour and blue is set before the restore, so the final
        // byte check passes only if the restore replaced the image.
        byte[] wallpaper = png(Color.rgb(200, 40, 90));
        setWallpaper(wallpaper);
        Map<String, List<String>> before = snapshot();

        backUp(main);
        // Providers and the network list are emptied, so whatever the snapshot finds afterwards
        // came from the backup.
        emptyProviders();
        setWallpaper(png(Color.BLUE));
        restore(main, true);

        Map<String, List<String>> after = snapshot();
        // The loop runs over the kinds in before, so a kind missing after the restore reads as
        // null and fails under its own name.
        for (String kind : before.keySet()) {
            assertEquals(kind, before.get(kind), after.get(kind));
        }
        assertArrayEquals(wallpaper, wallpaper());

        // A second restore adds nothing where the code checks for duplicates (all but the calendar).
        restore(main, false);
        Map<String, List<String>> again = snapshot();
        again.remove("calendar");
        for (String kind : again.keySet()) {
            assertEquals(kind + " after a second restore", before.get(kind), again.get(kind));
        }
    }

    @Test
    public void backupListCountsThePhoneData() throws Exception {
        MainActivity2 main = launchSeeded();
        ExpandableListView list = main.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        Map<String, Long> counts = new HashMap<>();
        // Sizes arrive asynchronously. The loop settles and re-reads group 0 up to 200 times until
        // five packages report a size, and it rebuilds counts on each pass so stale values drop
        // out.
        for (int wait = 0; wait < 200 && counts.size() < 5; wait++) {
            Phone.settle();
            counts.clear();
            for (int i = 0; i < adapter.getChildrenCount(0); i++) {
                AppEntry entry = (AppEntry) adapter.getChild(0, i);
                if (entry.showingSize > 0) {
                    counts.put(entry.pkgName, entry.showingSize);
                }
            }
            Thread.sleep(20);
        }
        // Three SMS plus two MMS give 5 messages. There are 3 calls, 2 raw contacts and 2 events,
        // and settings shows 2, matching the two network blocks in NETWORKS.
        assertEquals(Long.valueOf(3 + 2), counts.get("com.teltario.message"));
        assertEquals(Long.valueOf(3), counts.get("com.android.phone"));
        assertEquals(Long.valueOf(2), counts.get("com.teltario.contacts"));
        assertEquals(Long.valueOf(2), counts.get("com.teltario.calendar"));
        assertEquals(Long.valueOf(2), counts.get("com.android.settings"));
    }

    // ---------------------------------------------------------------------------------------- the program's screens

    /** A fresh phone seeded with data, the EULA accepted: the main screen with its list loaded. */
    private MainActivity2 launchSeeded() throws IOException {
        // Seeding between Device.setUp and the launch means the list loads with the data already
        // in the providers.
        Device.setUp();
        seed();
        return Phone.acceptEula(Phone.launchAgain());
    }

    /** Checks the phone-data group (what its check box does), then start, name, default password, warning. */
    private void backUp(MainActivity2 main) {
        MyInstalledAppsFragment frag = main.getMyInstallAppsFragm();
        frag.setCheck(0, true);
        frag.selectGroupAll(0);
        frag.setAllDataCheckState(0, true, false);
        // The check-state changes must take effect before start is pressed.
        Phone.settle();
        Phone.click(main.findViewById(R.id.start_btn));
        // Three positive answers follow, one each for the name, the default password and the
        // warning, each taken from the dialog shown last.
        for (int i = 0; i < 3; i++) {
            Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        }
        // If the result never shows, result holds whatever the last dialog showed, and the
        // assertion prints it.
        String result = awaitDialog("Backup result");
        assertTrue(result, result.contains("Succeeded: 6") && result.contains("Failed: 0"));
        Phone.dialog().dismiss();
    }

    /** Restore tab (on the first visit), start, warning, all items, confirm: the result shows six restored. */
    private void restore(MainActivity2 main, boolean firstTime) {
        // The restore tab is opened only on the first call. A later call starts from the tab the
        // first one left open.
        if (firstTime) {
            Phone.click(main.findViewById(R.id.right_camera));
        }
        Phone.click(main.findViewById(R.id.start_btn));
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog items = (AlertDialog) Phone.dialog();
        Phone.click(items, DialogInterface.BUTTON_POSITIVE);
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        String result = awaitDialog("Restore result");
        assertTrue(result, result.contains("Succeeded: 6") && result.contains("Failed: 0"));
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Waits (up to a minute) for the task's result dialog and returns its texts. */
    private static String awaitDialog(String title) {
        String texts = "";
        // Up to 60 rounds, each a full settle. A dialog that is no longer showing yields empty
        // text, so an earlier closed result is not taken for the new one.
        for (int i = 0; i < 60 && !texts.startsWith(title); i++) {
            Phone.settle();
            Dialog d = Phone.dialog();
            texts = d.isShowing() ? Phone.texts(d.getWindow().getDecorView()) : "";
        }
        return texts;
    }

    // --------------------------------------------------------------------------------------------------- seed data

    private void seed() throws IOException {
        // One sender appears twice, and the messages carry an apostrophe in an address, a
        // semicolon and a line break in a body, and non-Latin text, all of which must come back
        // unchanged.
        sms("+49 151 2345678", "Grüße aus München ✓", 1700000000000L, 1699999990000L, 1, 1, 0);
        sms("O'Neil", "李雷; line\nbreak", 1700000100000L, 1700000100000L, 2, 1, 1);
        sms("+49 151 2345678", "Bis morgen", 1700000200000L, 1700000195000L, 1, 0, 0);
        // MMS dates are given in seconds (10 digits), unlike the SMS dates in milliseconds (13
        // digits).
        mms(1700000300L, "+49 151 2345678", "Fotos ✓", "Hallo Welt ✓", "photo.png", new byte[] {1, 2, 3, 4, 5});
        mms(1700000400L, "+33 6 1234", "Été", "À bientôt", "photo.png", new byte[] {9, 8, 7}); // same name, other data

        call("+49 151 2345678", 1700001000000L, 65, CallLog.Calls.INCOMING_TYPE, "Zoë Ñandú");
        call("+33 6 1234", 1700002000000L, 0, CallLog.Calls.MISSED_TYPE, "Amélie");
        // A null cached name is stored as null and appears as "null" in the text that row builds.
        call("110", 1700003000000L, 300, CallLog.Calls.OUTGOING_TYPE, null);

        // Raw contacts are inserted empty, and their data rows link to them through
        // RAW_CONTACT_ID.
        long zoe = rawContact();
        data(zoe, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "Zoë Ñandú", "Zoë", "Ñandú");
        data(zoe, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+49 151 2345678", "2", null);
        data(zoe, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+49 30 123456", "3", null);
        data(zoe, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "zoe@example.org", "1", null);
        data(zoe, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "zoë@beispiel.de", "2", null);
        data(zoe, CommonDataKinds.Relation.CONTENT_ITEM_TYPE, "Anna", "0", "Kumpel ✓");
        data(zoe, CommonDataKinds.Event.CONTENT_ITEM_TYPE, "1990-05-17", "3", null);
        long lei = rawContact();
        data(lei, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "李雷", "雷", "李");
        data(lei, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+86 10 5555", "1", null);
        data(lei, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "lei@example.cn", "1", null);

        ContentValues cal = new ContentValues();
        cal.put(CalendarContract.Calendars.ACCOUNT_NAME, VCalendarUtils.LOCAL_ACCOUNT_NAME);
        cal.put(CalendarContract.Calendars.ACCOUNT_TYPE, VCalendarUtils.LOCAL_ACCOUNT_TYPE);
        cal.put(CalendarContract.Calendars.NAME, VCalendarUtils.LOCAL_ACCOUNT_NAME);
        // A local calendar account is created first, so the events can point at its id.
        long calendarId = ContentUris.parseId(cr.insert(CalendarContract.Calendars.CONTENT_URI, cal));
        long dentist = event(calendarId, "Zahnarzt ✓ Müller", "Bitte 10 Min früher", "北京 Praxis",
                1700000000000L, 1700003600000L, 0, "Europe/Berlin");
        reminder(dentist, 10, CalendarContract.Reminders.METHOD_ALERT);
        reminder(dentist, 60, CalendarContract.Reminders.METHOD_EMAIL);
        // This title contains vCalendar keyword text and the event has no description or location,
        // so both must survive the export and import unchanged.
        long holiday = event(calendarId, "Ferien: BEGIN:VEVENT?", null, null,
                1699920000000L, 1700006400000L, 1, "UTC");
        reminder(holiday, 1440, CalendarContract.Reminders.METHOD_ALERT);
        reminder(holiday, 30, CalendarContract.Reminders.METHOD_DEFAULT);

        // Favorites carry fixed ids, which the launcher comparison includes, and the second one
        // has an icon blob.
        favorite(1, "Ordner ✓", null, -100, 0, 1, 2, 2, null);
        favorite(2, "Notepad", "#Intent;component=com.example.notepad/.MainActivity;end", 1, 0, 0, 0, 0,
                new byte[] {7, 7, 7});
        favorite(3, "Wetter", "#Intent;component=com.example.weather/.MainActivity;end", -101, 0, 2, 0, 0, null);

        File conf = wpaSupplicant();
        // The file's existing text is kept as the header, and the networks are appended after a
        // blank line.
        String header = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        Files.write(conf.toPath(), (header + "\n" + NETWORKS).getBytes(StandardCharsets.UTF_8));
    }

    private void sms(String address, String body, long date, long dateSent, int type, int read, int replyPath) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("body", body);
        v.put("date", date);
        v.put("date_sent", dateSent);
        v.put("type", type);
        v.put("read", read);
        v.put("reply_path_present", replyPath);
        cr.insert(SMS, v);
    }

    /** An incoming MMS: smil, text and one attachment; the subject stored as the provider stores it. */
    private void mms(long dateSeconds, String from, String subject, String text, String name, byte[] attachment)
            throws IOException {
        ContentValues v = new ContentValues();
        v.put("date", dateSeconds);
        v.put("msg_box", 1);
        v.put("read", 1);
        // The UTF-8 bytes become a string of one char per byte, so "ü" turns into two chars.
        // snapshot reads the column back as stored, so the restore must reproduce these exact
        // chars.
        v.put("sub", new String(subject.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1));
        v.put("sub_cs", 106);
        v.put("ct_t", "application/vnd.wap.multipart.related");
        v.put("m_type", 132);
        v.put("v", 18);
        v.put("m_id", "mid" + dateSeconds);
        // The new message's id is used to build its addr and part URIs.
        long id = ContentUris.parseId(cr.insert(MMS, v));
        addr(id, from, 137);
        addr(id, "+49 170 0000000", 151);
        part(id, "application/smil", "<smil><body/></smil>", "smil.xml");
        part(id, "text/plain", text, "text_0.txt");
        // The image part gets no text. Its bytes are written afterwards through the URI the insert
        // returned.
        Uri image = part(id, "image/png", null, name);
        OutputStream out = cr.openOutputStream(image);
        out.write(attachment);
        out.close();
    }

    private void addr(long mmsId, String address, int type) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("type", type);
        cr.insert(Uri.parse("content://mms/" + mmsId + "/addr"), v);
    }

    private Uri part(long mmsId, String ct, String text, String cl) {
        ContentValues v = new ContentValues();
        v.put("ct", ct);
        v.put("text", text);
        v.put("cl", cl);
        // Only the text part gets a charset, so chset is null on the others when snapshot reads
        // it.
        if ("text/plain".equals(ct)) {
            v.put("chset", 106);
        }
        return cr.insert(Uri.parse("content://mms/" + mmsId + "/part"), v);
    }

    private void call(String number, long date, long duration, int type, String name) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.NEW, 1);
        v.put(CallLog.Calls.CACHED_NAME, name);
        v.put(CallLog.Calls.CACHED_NUMBER_TYPE, 2);
        v.put(CallLog.Calls.COUNTRY_ISO, "DE");
        v.put(CallLog.Calls.IS_READ, 0);
        cr.insert(CallLog.Calls.CONTENT_URI, v);
    }

    private long rawContact() {
        return ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));
    }

    private void data(long rawContactId, String mimetype, String data1, String data2, String data3) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimetype);
        v.put(Data.DATA1, data1);
        v.put(Data.DATA2, data2);
        v.put(Data.DATA3, data3);
        cr.insert(Data.CONTENT_URI, v);
    }

    private long event(long calendarId, String title, String description, String location, long start, long end,
            int allDay, String timezone) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        v.put(CalendarContract.Events.TITLE, title);
        v.put(CalendarContract.Events.DESCRIPTION, description);
        v.put(CalendarContract.Events.EVENT_LOCATION, location);
        v.put(CalendarContract.Events.DTSTART, start);
        v.put(CalendarContract.Events.DTEND, end);
        v.put(CalendarContract.Events.ALL_DAY, allDay);
        v.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);
        return ContentUris.parseId(cr.insert(CalendarContract.Events.CONTENT_URI, v));
    }

    private void reminder(long eventId, int minutes, int method) {
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Reminders.EVENT_ID, eventId);
        v.put(CalendarContract.Reminders.MINUTES, minutes);
        v.put(CalendarContract.Reminders.METHOD, method);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, v);
    }

    private void favorite(long id, String title, String intent, int container, int screen, int cellX, int cellY,
            int itemType, byte[] icon) {
        ContentValues v = new ContentValues();
        // _id is set explicitly here, unlike in the other inserts.
        v.put("_id", id);
        v.put("title", title);
        v.put("intent", intent);
        v.put("container", container);
        v.put("screen", screen);
        v.put("cellX", cellX);
        v.put("cellY", cellY);
        v.put("spanX", 1);
        v.put("spanY", 1);
        v.put("itemType", itemType);
        v.put("icon", icon);
        cr.insert(LauncherInfo.FAVORITES_URI, v);
    }

    private static File wpaSupplicant() {
        return new File(DeviceFolders.root(), "data/misc/wifi/wpa_supplicant.conf");
    }

    private static byte[] png(int color) {
        // A 4x3 image filled with one colour and encoded as PNG. These bytes are what the restored
        // wallpaper file is compared against.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private void setWallpaper(byte[] image) throws IOException {
        WallpaperManager.getInstance(app).setStream(new ByteArrayInputStream(image));
    }

    private byte[] wallpaper() throws IOException {
        // FLAG_SYSTEM reads the system wallpaper file that setStream wrote.
        ParcelFileDescriptor pfd = WallpaperManager.getInstance(app).getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // read returns -1 at the end of the stream. The > 0 test stops on that and also on a
        // zero-length read.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void emptyProviders() throws IOException {
        cr.delete(SMS, null, null);
        cr.delete(MMS, null, null);
        cr.delete(CallLog.Calls.CONTENT_URI, null, null);
        // Only raw contacts are deleted here. snapshot reaches data rows only through raw contacts
        // with deleted=0.
        cr.delete(RawContacts.CONTENT_URI, null, null);
        cr.delete(CalendarContract.Events.CONTENT_URI, null, null);
        cr.delete(CalendarContract.Calendars.CONTENT_URI, null, null);
        cr.delete(LauncherInfo.FAVORITES_URI, null, null);
        File conf = wpaSupplicant();
        String text = new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8);
        // The file is cut at the first "network=", keeping the header. It must contain a network
        // block here, or indexOf gives -1 and substring throws.
        Files.write(conf.toPath(), text.substring(0, text.indexOf("network=")).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------------- what the phone holds

    /** Each kind's rows as sorted text, without the ids the providers assign. */
    private Map<String, List<String>> snapshot() throws IOException {
        Map<String, List<String>> kinds = new HashMap<>();
        kinds.put("sms", rows(SMS, SMS_COLUMNS, null));
        List<String> mms = new ArrayList<>();
        // _id is read for the per-message queries, and row(c, 1) leaves it out of the text.
        try (Cursor c = cr.query(MMS, new String[] {"_id", "date", "msg_box", "read", "sub", "ct_t", "m_type"},
                null, null, null)) {
            while (c.moveToNext()) {
                String id = c.getString(0);
                StringBuilder sb = new StringBuilder(row(c, 1));
                sb.append(rows(Uri.parse("content://mms/" + id + "/addr"), new String[] {"address", "type"}, null));
                // Parts are selected by mid on the shared part URI, and their text columns are
                // compared sorted.
                sb.append(rows(MMS_PART, new String[] {"ct", "text", "cl", "chset"}, "mid=" + id));
                // Only image parts have their bytes read, so the two attachments both named
                // photo.png are told apart by content.
                try (Cursor p = cr.query(MMS_PART, new String[] {"_id"}, "mid=" + id + " AND ct='image/png'",
                        null, null)) {
                    while (p.moveToNext()) {
                        try (InputStream in = cr.openInputStream(ContentUris.withAppendedId(MMS_PART,
                                p.getLong(0)))) {
                            sb.append(Arrays.toString(readAll(in)));
                        }
                    }
                }
                mms.add(sb.toString());
            }
        }
        // Sorting makes the comparison independent of the order the provider returns messages in.
        Collections.sort(mms);
        kinds.put("mms", mms);
        kinds.put("call log", rows(CallLog.Calls.CONTENT_URI, CALL_COLUMNS, null));
        List<String> contacts = new ArrayList<>();
        // Only rows with deleted=0 are read, so a raw contact that is only flagged as deleted
        // stays out of the snapshot.
        try (Cursor c = cr.query(RawContacts.CONTENT_URI, new String[] {"_id"}, "deleted=0", null, null)) {
            while (c.moveToNext()) {
                // Each contact becomes one string of its sorted data rows, limited to the five
                // seeded mime types, so rows of any other type do not count.
                contacts.add(rows(Data.CONTENT_URI, DATA_COLUMNS, Data.RAW_CONTACT_ID + "=" + c.getLong(0)
                        + " AND " + Data.MIMETYPE + " IN ('" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                        + "','" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "','"
                        + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "','"
                        + CommonDataKinds.Relation.CONTENT_ITEM_TYPE + "','"
                        + CommonDataKinds.Event.CONTENT_ITEM_TYPE + "')").toString());
            }
        }
        Collections.sort(contacts);
        kinds.put("contacts", contacts);
        List<String> events = new ArrayList<>();
        try (Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_COLUMNS, null, null, null)) {
            while (c.moveToNext()) {
                // Reminders are looked up by the event's current id, so events that get new ids
                // after the restore still compare equal.
                events.add(row(c, 1) + rows(CalendarContract.Reminders.CONTENT_URI, new String[] {
                        CalendarContract.Reminders.MINUTES, CalendarContract.Reminders.METHOD},
                        CalendarContract.Reminders.EVENT_ID + "=" + c.getLong(0)));
            }
        }
        Collections.sort(events);
        kinds.put("calendar", events);
        // A null projection takes every column, so the fixed ids that favorite() sets are compared
        // too.
        kinds.put("launcher", rows(LauncherInfo.FAVORITES_URI, null, null));
        String conf = new String(Files.readAllBytes(wpaSupplicant().toPath()), StandardCharsets.UTF_8);
        // The text from the first "network=" onward is exactly the part that emptyProviders
        // removes.
        kinds.put("wifi", Collections.singletonList(conf.substring(conf.indexOf("network="))));
        return kinds;
    }

    private List<String> rows(Uri uri, String[] columns, String selection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = cr.query(uri, columns, selection, null, null)) {
            while (c.moveToNext()) {
                rows.add(row(c, 0));
            }
        }
        // Sorted so that the provider's row order does not matter.
        Collections.sort(rows);
        return rows;
    }

    private static String row(Cursor c, int from) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = from; i < c.getColumnCount(); i++) {
            // Blob columns are written as byte lists, so an icon of {7, 7, 7} reads "icon=[7, 7,
            // 7]". Other columns go through getString, where null shows as "null".
            Object value = c.getType(i) == Cursor.FIELD_TYPE_BLOB ? Arrays.toString(c.getBlob(i)) : c.getString(i);
            // Commas separate the columns and a brace closes the last one, so two columns give
            // "{address=110, type=2}".
            sb.append(c.getColumnName(i)).append('=').append(value).append(i + 1 < c.getColumnCount() ? ", " : "}");
        }
        return sb.toString();
    }
}
