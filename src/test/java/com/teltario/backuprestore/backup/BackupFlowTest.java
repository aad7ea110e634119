/*
 * Runs backups end to end under Robolectric through the BackupSteps helpers. A test selects items,
 * names the backup, answers password dialog 4 (or 8 when it asks again) and warning 5. It then
 * checks result dialog 26, the notifications, the files written under the backup root or on the
 * card, and what extract opens with which password. A full backup writes a folder with a
 * .fullheader.abu file and one .abu1 file per item, ten files for the nine items here.
 * SlowBackupService, set to a package, lets a test wait with awaitReached until the task gets
 * there. The task stays held until release is counted down, so a test can inspect or cancel it
 * mid-run.
 */
package com.teltario.backuprestore.backup;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;
import android.widget.CheckBox;
import android.widget.EditText;
import android.content.DialogInterface;
import android.widget.TextView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.TaskManager;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.database.AppBackup;
import com.teltario.device.Device;
import com.teltario.device.DeviceFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.teltario.backuprestore.backup.BackupSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupFlowTest {

    @Test
    public void backupWithOwnPasswordWritesOneEncryptedFilePerItem() throws Exception {
        MainActivity2 main = mainWithAllSelected();
        // The task pauses at notepad, so the progress dialog and the "backuping" notification can
        // be checked while it runs.
        SlowBackupService service = SlowBackupService.install("com.example.notepad");
        startAndName(main, "holiday", false);
        ownPassword(main, 4, "s3cret!", "s3cret!");
        shown(main, 5).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the task stays in its copy

        service.awaitReached();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof TaskManager.ProgressDialogNoBack);
        assertTrue(progress.isShowing());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(R.string.backuping) != null);
        // Releasing the service and settling lets the task finish and show result 26.
        service.release.countDown();
        Phone.settle();

        shown(main, 26);
        TextView last = main.findViewById(R.id.last_backup_time); // on the same screen, at once
        assertTrue(last.isShown());
        // The time must read as four year digits, then a two-digit month and day separated by
        // slashes, a space, and two-digit hour, minute and second separated by colons.
        assertTrue(last.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // When the backup ends, the completion notification is present and the progress
        // notification is gone.
        assertTrue(shadowOf(nm).getNotification(R.string.backup_complete) != null);
        assertTrue(shadowOf(nm).getNotification(R.string.backuping) == null);

        File folder = new File(backupRoot(), "holiday");
        // The nine item files plus the header file give ten names, listed in sorted order.
        assertEquals(List.of(".fullheader.abu", "com.android.phone.abu1", "com.android.settings.abu1",
                "com.example.notepad.abu1", "com.example.puzzle.abu1", "com.example.weather.abu1",
                "com.teltario.calendar.abu1", "com.teltario.contacts.abu1", "com.teltario.launcher.abu1",
                "com.teltario.message.abu1"), files(folder));
        File out = new File(main.getCacheDir(), "check");
        for (String f : files(folder)) {
            if (f.endsWith(".abu1")) {
                // Cutting the five characters of ".abu1" gives the package name that extract
                // needs: com.example.notepad.abu1 becomes com.example.notepad.
                String pkg = f.substring(0, f.length() - 5);
                assertEquals(pkg, 103, extract(new File(folder, f), pkg, "s3cret!", out));
            }
        }
        // The unpacked notepad item holds the APK under its own file name and the app's data in a
        // folder named after the package.
        File apk = DeviceFolders.apkFile("com.example.notepad");
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(out, "com.example.notepad/" + apk.getName()).toPath()));
        File data = DeviceFolders.appDataDir("com.example.notepad");
        assertArrayEquals(Files.readAllBytes(new File(data, "databases/notepad.db").toPath()),
                Files.readAllBytes(new File(out, "com.example.notepad/com.example.notepad/databases/notepad.db").toPath()));
        assertTrue(files(new File(out, "com.example.notepad")).contains(
                "com.example.notepad/shared_prefs/com.example.notepad_preferences.xml"));
        // The phone and message items must each unpack a non-empty file, calllogfile and smsfile
        // respectively.
        assertTrue(new File(out, "com.android.phone/calllogfile").length() > 0);
        assertTrue(new File(out, "com.teltario.message/smsfile").length() > 0);
        // another password does not open it
        assertNotEquals(103, extract(new File(folder, "com.example.weather.abu1"), "com.example.weather", "123",
                new File(main.getCacheDir(), "wrong")));

        assertTrue(!shown(main, 26).getButton(DialogInterface.BUTTON_POSITIVE).isShown()); // no Retry
        Phone.click(shown(main, 26), DialogInterface.BUTTON_NEGATIVE); // OK
        // a card is present but nothing was copied there: 42 claims no copy
        assertTrue(!Phone.texts(shown(main, 42).getWindow().getDecorView()).contains("copy of the backup is on"));
        ok(main, 42);
    }

    @Test
    public void passwordEntryErrorsShowTheirToastAndAskAgain() {
        // The first attempt fails on a mismatch and the later ones on length. Each refusal shows
        // its toast and asks again with dialog 8.
        MainActivity2 main = mainWithAllSelected();
        startAndName(main, "pw", false);
        ownPassword(main, 4, "abcd1", "abcd2");
        assertEquals(main.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        shown(main, 8);
        // Resetting the toast record lets each check see only the toast from its own attempt,
        // which is why the valid entry leaves null.
        ShadowToast.reset();
        // "abc" (3 characters) and "abcdefghijklm" (13) are refused for length, while
        // "abcdefghijkl" (12) passes to warning 5. So 12 is allowed and 13 is not.
        ownPassword(main, 8, "abc", "abc");
        assertEquals(main.getString(R.string.password_length_invalid), ShadowToast.getTextOfLatestToast());
        shown(main, 8);
        ShadowToast.reset();
        ownPassword(main, 8, "abcdefghijklm", "abcdefghijklm");
        assertEquals(main.getString(R.string.password_length_invalid), ShadowToast.getTextOfLatestToast());
        shown(main, 8);
        ShadowToast.reset();
        ownPassword(main, 8, "abcdefghijkl", "abcdefghijkl");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shown(main, 5);
    }

    @Test
    public void savedPasswordIsOfferedNextTimeAndSentByMail() throws Exception {
        MainActivity2 main = mainWithAllSelected();
        startAndName(main, "first", false);
        AlertDialog d4 = shown(main, 4);
        // The own-password radio, saving the password as default and mailing it are all set in one
        // dialog before confirming.
        Phone.click(d4.findViewById(OWN_PASSWORD_RADIO));
        ((EditText) d4.findViewById(PASSWORD_FIELD_1)).setText("keep4me");
        ((EditText) d4.findViewById(PASSWORD_FIELD_2)).setText("keep4me");
        Phone.click(d4.findViewById(SAVE_DEFAULT_CHECKBOX));
        Phone.click(d4.findViewById(EMAIL_CHECKBOX));
        ((EditText) d4.findViewById(EMAIL_FIELD)).setText("me@example.org");
        Phone.click(d4, DialogInterface.BUTTON_POSITIVE);

        // The mail goes out as a SENDTO intent to the mailto address and carries the password in
        // its text.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:me@example.org", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("keep4me"));
        // The saved password is stored under the "user_password" key in the Secure provider.
        Cursor c = main.getContentResolver().query(AppBackup.Secure.CONTENT_URI, null, "key=?",
                new String[] {"user_password"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("keep4me", c.getString(c.getColumnIndexOrThrow("value")));
        c.close();
        ok(main, 5);
        shown(main, 26);

        // the next backup, the app opened again: its password dialog offers the saved password
        main = Phone.follow(Phone.launchAgain(), MainActivity2.class);
        selectAllDataAndApps(main);
        startAndName(main, "second", false);
        d4 = shown(main, 4);
        assertEquals("keep4me", ((EditText) d4.findViewById(PASSWORD_FIELD_1)).getText().toString());
        assertEquals("keep4me", ((EditText) d4.findViewById(PASSWORD_FIELD_2)).getText().toString());
        assertTrue(((CheckBox) d4.findViewById(SAVE_DEFAULT_CHECKBOX)).isChecked());
        // ... but "use the default password" stays chosen and is what the backup uses
        Phone.click(d4, DialogInterface.BUTTON_POSITIVE);
        ok(main, 5);
        shown(main, 26);
        File out = new File(main.getCacheDir(), "check");
        // The second backup opens with "123" and the first with "keep4me", which shows the
        // password each one used.
        assertEquals(103, extract(new File(backupRoot(), "second/com.example.puzzle.abu1"), "com.example.puzzle",
                "123", out));
        assertEquals(103, extract(new File(backupRoot(), "first/com.example.puzzle.abu1"), "com.example.puzzle",
                "keep4me", out));
    }

    @Test
    public void takenNameIsRefusedAndQuickBackupAsksBeforeOverwriting() {
        MainActivity2 main = mainWithAllSelected();
        // A folder with the typed name already exists, so naming is refused with a toast and
        // dialog 3 is shown again.
        new File(backupRoot(), "taken").mkdirs();
        startAndName(main, "taken", false);
        assertEquals(main.getString(R.string.file_name_exists), ShadowToast.getTextOfLatestToast());
        shown(main, 3);
        Phone.click(shown(main, 3), DialogInterface.BUTTON_NEGATIVE);

        // a quick backup's dated name that is taken already
        Time t = new Time();
        long now = System.currentTimeMillis();
        for (int s = -5; s < 120; s++) {
            t.set(now + s * 1000L);
            new File(backupRoot(), t.format("backup_%Y%m%d_%H%M%S")).mkdirs();
        }
        Phone.click(main.findViewById(R.id.quick_backup));
        ok(main, 7);
        shown(main, 4);
    }

    @Test
    public void quickBackupSelectsEverythingUnderADatedName() {
        // Nothing is selected first, so the quick backup must select every item by itself.
        MainActivity2 main = Phone.launchToMain();
        Phone.click(main.findViewById(R.id.quick_backup));
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        ok(main, 5);
        shown(main, 26);
        // with a card in, a quick backup goes to the card
        File[] made = new File(Device.sdCard(), "ASUSBackup").listFiles();
        assertEquals(1, made.length);
        // The name is backup_ followed by 8 date digits, an underscore and 6 time digits, and the
        // folder holds all ten files.
        assertTrue(made[0].getName().matches("backup_\\d{8}_\\d{6}"));
        assertEquals(10, files(made[0]).size());
    }

    @Test
    public void quickBackupTooLargeForTheCardStops() {
        MainActivity2 main = launchToMainWithMessages(3);
        // One available 4096-byte block leaves the card 4096 bytes, so dialog 37 appears. Its
        // negative button ends the flow with no dialog left (dialogId -1) and nothing in the
        // backup root.
        ShadowStatFs.registerStats(Device.sdCard(), Device.STORAGE_BLOCKS, 1, 1);
        Phone.click(main.findViewById(R.id.quick_backup));
        AlertDialog d37 = shown(main, 37);
        Phone.click(d37, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(-1, dialogId(main));
        assertEquals(0, files(backupRoot()).size());
    }

    @Test
    public void copyToCardMovesTheBackupThere() {
        MainActivity2 main = mainWithAllSelected();
        // The true flag asks for the card, and the backup data then carries the card's backup
        // folder as its copy path.
        startAndName(main, "oncard", true);
        assertEquals(new File(Device.sdCard(), "ASUSBackup").getPath(),
                new File(main.backupGetBackupData().getCopyPath()).getPath());
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        ok(main, 5);
        shown(main, 26);
        // The finished backup exists only on the card, so it was moved rather than copied.
        assertEquals(10, files(new File(Device.sdCard(), "ASUSBackup/oncard")).size());
        assertTrue(!new File(backupRoot(), "oncard").exists());
    }

    @Test
    public void cardTooSmallOffersBackupWithoutCopy() {
        MainActivity2 main = launchToMainWithMessages(3);
        selectAllDataAndApps(main);
        ShadowStatFs.registerStats(Device.sdCard(), Device.STORAGE_BLOCKS, 1, 1);
        startAndName(main, "nocopy", true);
        // The card is too small, so dialog 28 is answered before the password dialog, and the
        // backup is written to internal storage only.
        ok(main, 28);
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        ok(main, 5);
        shown(main, 26);
        assertEquals(10, files(new File(backupRoot(), "nocopy")).size());
        assertTrue(!new File(Device.sdCard(), "ASUSBackup/nocopy").exists());
    }

    @Test
    public void warningNotShownAgainOnceTheUserSaysSo() {
        MainActivity2 main = mainWithAllSelected();
        startAndName(main, "one", false);
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        // Ticking the warning's don't-show box is remembered across a new launch, so the second
        // backup goes from 4 straight to 26.
        Phone.click(shown(main, 5).findViewById(DONT_SHOW_CHECKBOX));
        ok(main, 5);
        shown(main, 26);

        main = Phone.follow(Phone.launchAgain(), MainActivity2.class);
        selectAllDataAndApps(main);
        startAndName(main, "two", false);
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        shown(main, 26);
        assertEquals(10, files(new File(backupRoot(), "two")).size());
    }

    @Test
    public void failedItemIsListedAndRetriedUnderANumberedName() throws Exception {
        MainActivity2 main = mainWithAllSelected();
        File data = DeviceFolders.appDataDir("com.example.puzzle");
        File moved = new File(data.getParentFile(), "puzzle.away");
        // Moving puzzle's data folder away makes that item fail while the others succeed.
        assertTrue(data.renameTo(moved)); // its data cannot be read
        startAndName(main, "trip", false);
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        ok(main, 5);

        AlertDialog result = shown(main, 26);
        // The result names one failure, lists nine rows including "Puzzle 0.7" and shows Retry.
        // The folder holds nine files, the header and eight items, with no puzzle item.
        assertTrue(Phone.texts(result.getWindow().getDecorView()).contains(main.getString(2131165485, 1)));
        List<String> listed = rows(result, 2131755283);
        System.out.println(listed);
        assertEquals(9, listed.size());
        assertTrue(listed.contains("Puzzle 0.7"));
        assertTrue(result.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertTrue(!new File(backupRoot(), "trip/com.example.puzzle.abu1").exists());
        assertEquals(9, files(new File(backupRoot(), "trip")).size());

        // The data is put back before Retry so the retried item can succeed.
        assertTrue(moved.renameTo(data));
        Phone.click(result, DialogInterface.BUTTON_POSITIVE); // Retry
        // Retry opens dialog 32, which names the new backup trip(1) and lists only the failed
        // item.
        AlertDialog retry = shown(main, 32);
        assertTrue(Phone.texts(retry.getWindow().getDecorView()).contains("trip(1)"));
        assertEquals(List.of("Puzzle 0.7"), rows(retry, 2131755276));
        Phone.click(retry, DialogInterface.BUTTON_POSITIVE);
        shown(main, 26);
        // The retry folder holds just the header and the puzzle item, which opens with "123".
        assertEquals(List.of(".fullheader.abu", "com.example.puzzle.abu1"), files(new File(backupRoot(), "trip(1)")));
        assertEquals(103, extract(new File(backupRoot(), "trip(1)/com.example.puzzle.abu1"), "com.example.puzzle",
                "123", new File(main.getCacheDir(), "check")));
    }

    @Test
    public void cancelStopsTheTaskAndLeavesNoTempFiles() throws Exception {
        MainActivity2 main = mainWithAllSelected();
        // The task pauses at weather, so it can be cancelled while the partly written "stopped"
        // folder exists.
        SlowBackupService service = SlowBackupService.install("com.example.weather");
        startAndName(main, "stopped", false);
        Phone.click(shown(main, 4), DialogInterface.BUTTON_POSITIVE);
        shown(main, 5).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // the task stays in its copy
        service.awaitReached();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof TaskManager.ProgressDialogNoBack);
        assertTrue(new File(backupRoot(), "stopped").exists()); // the items backed up so far
        // The progress dialog's negative button cancels, and the service is released afterwards so
        // the held task can go on past the pause.
        Phone.click(progress, DialogInterface.BUTTON_NEGATIVE);
        service.release.countDown();
        Phone.settle();
        assertEquals(main.getString(R.string.backup_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(!progress.isShowing());
        assertTrue(!main.isTaskOngoing());
        assertEquals(-1, dialogId(main));
        // After a cancel, the cache and the backup root are both empty, so neither temporary files
        // nor the partial folder remain.
        assertEquals(List.of(), files(main.getCacheDir()));
        assertEquals(List.of(), files(backupRoot()));
        assertTrue(!new File(backupRoot(), "stopped").exists());
    }
}
