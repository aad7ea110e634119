package com.teltario.backuprestore.backup;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.TaskManager;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.device.DeviceFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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
        SlowBackupService service = SlowBackupService.install("com.example.notepad");
        startAndName(main, "holiday", false);
        ownPassword(main, 4, "s3cret!", "s3cret!");
        ok(main, 5);

        service.awaitReached();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof TaskManager.ProgressDialogNoBack);
        assertTrue(progress.isShowing());
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getNotification(R.string.backuping) != null);
        service.release.countDown();
        Phone.settle();

        shown(main, 26);
        assertTrue(shadowOf(nm).getNotification(R.string.backup_complete) != null);
        assertTrue(shadowOf(nm).getNotification(R.string.backuping) == null);

        File folder = new File(backupRoot(), "holiday");
        assertEquals(List.of(".fullheader.abu", "com.android.phone.abu1", "com.android.settings.abu1",
                "com.example.notepad.abu1", "com.example.puzzle.abu1", "com.example.weather.abu1",
                "com.teltario.calendar.abu1", "com.teltario.contacts.abu1", "com.teltario.launcher.abu1",
                "com.teltario.message.abu1"), files(folder));
        File out = new File(main.getCacheDir(), "check");
        for (String f : files(folder)) {
            if (f.endsWith(".abu1")) {
                String pkg = f.substring(0, f.length() - 5);
                assertEquals(pkg, 103, extract(new File(folder, f), pkg, "s3cret!", out));
            }
        }
        File apk = DeviceFolders.apkFile("com.example.notepad");
        assertArrayEquals(Files.readAllBytes(apk.toPath()),
                Files.readAllBytes(new File(out, "com.example.notepad/" + apk.getName()).toPath()));
        File data = DeviceFolders.appDataDir("com.example.notepad");
        assertArrayEquals(Files.readAllBytes(new File(data, "databases/notepad.db").toPath()),
                Files.readAllBytes(new File(out, "com.example.notepad/com.example.notepad/databases/notepad.db").toPath()));
        assertTrue(files(new File(out, "com.example.notepad")).contains(
                "com.example.notepad/shared_prefs/com.example.notepad_preferences.xml"));
        assertTrue(new File(out, "com.android.phone/calllogfile").length() > 0);
        assertTrue(new File(out, "com.teltario.message/smsfile").length() > 0);
        // another password does not open it
        assertNotEquals(103, extract(new File(folder, "com.example.weather.abu1"), "com.example.weather", "123",
                new File(main.getCacheDir(), "wrong")));

        assertTrue(!shown(main, 26).getButton(DialogInterface.BUTTON_POSITIVE).isShown()); // no Retry
        Phone.click(shown(main, 26), DialogInterface.BUTTON_NEGATIVE); // OK
        ok(main, 42);
        TextView last = main.findViewById(R.id.last_backup_time);
        assertTrue(last.isShown());
        assertTrue(last.getText().toString().matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
