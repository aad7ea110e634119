/*
 * Drives restores end to end under Robolectric. Each test makes or hand-builds a backup, removes
 * the app data, files or provider rows the restore should bring back, then walks the numbered
 * dialogs through the Phone and Backups helpers and checks what came back. The dialog path depends
 * on the backup. A default-password backup goes from warning 12 straight to the item list 14,
 * while a password backup passes dialog 11 first. Confirming 14 leads to 15, or to 16 when APKs
 * are included, and then to result 27.
 */
package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.backup.CompressEncryptV2;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.device.DeviceFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import static com.teltario.backuprestore.activity.Backups.dialogId;
import static com.teltario.backuprestore.activity.Backups.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreFlowTest {
    /** Default password: warning 12 → dialog 14 directly; some items chosen → 15 → result 27; data back. */
    @Test
    public void restoresChosenItemsOfADefaultPasswordBackup() throws Exception {
        MainActivity2 main = Phone.launchToMain();
        // The backup is made before the deletions below, so it still holds the notepad and weather
        // data the restore must put back.
        Backups.make(main, "daily", null, false, false);
        Backups.toRestoreTab(main);
        // Removing the notepad folders and the weather database sets up two checks. Notepad must
        // come back because it is chosen, and the weather database must stay missing because its
        // item is left unchosen.
        File notepad = DeviceFolders.appDataDir("com.example.notepad");
        Backups.deleteTree(new File(notepad, "files"));
        Backups.deleteTree(new File(notepad, "databases"));
        File weatherDb = new File(DeviceFolders.appDataDir("com.example.weather"), "databases/weather.db");
        weatherDb.delete();

        Backups.pick(main, "daily");
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d14 = shown(main, 14);
        RestoreAppListAdapter items = Backups.items(d14);
        // A helper-made backup lists nine items in dialog 14; the other tests that open 14 on such
        // a backup see the same nine.
        assertEquals(9, items.getCount());
        TextView notepadRow = (TextView) Backups.itemRow(d14, "Notepad").findViewById(R.id.asus_restore_app_item_versionTv);
        assertEquals("1.2", notepadRow.getText().toString());
        assertNotNull(((android.widget.ImageView) Backups.itemRow(d14, "Notepad")
                .findViewById(R.id.asus_restore_app_item_iconIv)).getDrawable());
        // The "all items" box starts checked. Unchecking it drops the selection from 9 to 0, and
        // checking the Notepad row then gives 1 while the box stays unchecked.
        CheckBox all = d14.findViewById(R.id.asus_restore_app_all_items_cb);
        assertTrue(all.isChecked());
        Phone.click(all);
        assertEquals(0, items.getRestoreSelectedCount());
        Phone.click(Backups.itemRow(d14, "Notepad"));
        assertEquals(1, items.getRestoreSelectedCount());
        assertFalse(all.isChecked());

        Phone.click(d14, DialogInterface.BUTTON_POSITIVE);
        Phone.click(shown(main, 15), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d27 = shown(main, 27);
        // One chosen item gives one success. The notepad text must match exactly, non-ASCII
        // characters included, and the database's length of 3000 bytes shows it came back too.
        assertEquals("Succeeded: 1", ((TextView) d27.findViewById(R.id.result_success_count)).getText().toString());
        assertEquals("Notepad data: äöü ✓\n",
                new String(Files.readAllBytes(new File(notepad, "files/notepad.txt").toPath()), "UTF-8"));
        assertEquals(3000, new File(notepad, "databases/notepad.db").length());
        assertFalse(weatherDb.exists());
    }

    /**
     * Own password: 12 → 11, a wrong password asks again, the right one opens 14; with APKs → 16 → the removed app is
     * installed again with its data, and the message is back in its provider.
     */
    @Test
    public void ownPasswordBackupWithApksInstallsAndRestoresEverything() throws Exception {
        MainActivity2 main = Phone.launchToMain();
        // The message is inserted before the backup and deleted after it, so finding it at the end
        // proves the restore wrote it back.
        android.content.ContentValues sms = new android.content.ContentValues();
        sms.put("address", "+15550100");
        sms.put("body", "see you at 8");
        sms.put("date", 1700000000000L);
        sms.put("type", 1);
        android.content.ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        cr.insert(android.net.Uri.parse("content://sms"), sms);
        // The backup uses its own password "s3cret", which dialog 11 must be given below; the
        // test's description says it also carries APKs.
        Backups.make(main, "full", "s3cret", true, false);
        Backups.toRestoreTab(main);

        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With the package removed from the shadow package manager and its data folder deleted,
        // the restore has to install the app again. The versionCode 7 checked below is read from
        // that new install.
        shadowOf(pm).removePackage("com.example.puzzle");
        Backups.deleteTree(DeviceFolders.appDataDir("com.example.puzzle"));
        cr.delete(android.net.Uri.parse("content://sms"), null, null);

        Backups.pick(main, "full");
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d11 = shown(main, 11);
        ((EditText) d11.findViewById(R.id.restore_password_edit)).setText("wrong");
        Phone.click(d11, DialogInterface.BUTTON_POSITIVE);
        d11 = shown(main, 11);
        ((EditText) d11.findViewById(R.id.restore_password_edit)).setText("s3cret");
        Phone.click(d11, DialogInterface.BUTTON_POSITIVE);
        AlertDialog d14 = shown(main, 14);
        // All 9 items start selected here, so the result must count 9 successes.
        assertEquals(9, Backups.items(d14).getRestoreSelectedCount());

        Phone.click(d14, DialogInterface.BUTTON_POSITIVE);
        // Dialog 16 rather than 15 follows the confirm step, since this backup carries APKs.
        Phone.click(shown(main, 16), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d27 = shown(main, 27);
        assertEquals("Succeeded: 9", ((TextView) d27.findViewById(R.id.result_success_count)).getText().toString());
        assertEquals(7, pm.getPackageInfo("com.example.puzzle", 0).versionCode);
        assertEquals(3000, new File(DeviceFolders.appDataDir("com.example.puzzle"), "databases/puzzle.db").length());
        android.database.Cursor c = cr.query(android.net.Uri.parse("content://sms"), new String[] {"body"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("see you at 8", c.getString(0));
        c.close();
    }

    /**
     * A single-file backup of an earlier version: header version 3 before entries that the program's CompressEncryptV2
     * writes. 12 → 11 → 14 (both apps) → 15 → result 27, and the apps' files come back byte for byte.
     */
    @Test
    public void restoresASingleFileBackupOfHeaderVersion3() throws Exception {
        MainActivity2 main = Phone.launchToMain();
        // Two apps are packed by hand. Their data folders are copied under the temporary meta
        // path, and a minimal appInfo.info naming each package goes under the header path, before
        // CompressEncryptV2 runs.
        String[] pkgs = {"com.example.notepad", "com.example.weather"};
        File notepadTxt = new File(DeviceFolders.appDataDir(pkgs[0]), "files/notepad.txt");
        File weatherDb = new File(DeviceFolders.appDataDir(pkgs[1]), "databases/weather.db");
        // The original bytes are kept so the restored files can be compared byte for byte at the
        // end.
        byte[] txt = Files.readAllBytes(notepadTxt.toPath());
        byte[] db = Files.readAllBytes(weatherDb.toPath());
        for (String pkg : pkgs) {
            new FileUtils().copy(DeviceFolders.appDataDir(pkg), GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkg + "/");
            File info = new File(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkg, "appInfo.info");
            info.getParentFile().mkdirs();
            Files.write(info.toPath(), ("<app_info><app_name>" + pkg + "</app_name></app_info>").getBytes());
        }
        new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH).mkdirs();
        // The progress callbacks are left empty because only the written file matters.
        // execute("old") leaves old.abu1 in the backup location, which is renamed to old.abu so
        // the restore tab lists it.
        new CompressEncryptV2(main, false, "s3cret", new IProgressTransport() {
            public void updateProgress(int pos, int size) {
            }

            public void updateState(int stateId, String[] scVals) {
            }
        }).execute("old");
        File abu = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH, "old.abu");
        assertTrue(new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH, "old.abu1").renameTo(abu));
        // The seek skips the 8 characters of the header's marker string. writeInt then overwrites
        // the next four bytes, big-endian, with version 3.
        RandomAccessFile version = new RandomAccessFile(abu, "rw");
        version.seek("A_Bak_HB".length());
        version.writeInt(3);
        version.close();
        // Both files are deleted after the backup, so their return can only come from the restore.
        notepadTxt.delete();
        weatherDb.delete();

        Backups.toRestoreTab(main);
        Backups.pick(main, "old");
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d11 = shown(main, 11);
        ((EditText) d11.findViewById(R.id.restore_password_edit)).setText("s3cret");
        Phone.click(d11, DialogInterface.BUTTON_POSITIVE);
        AlertDialog d14 = shown(main, 14);
        // Both packed apps are listed and preselected, so 2 successes are expected.
        assertEquals(2, Backups.items(d14).getRestoreSelectedCount());
        Phone.click(d14, DialogInterface.BUTTON_POSITIVE);
        Phone.click(shown(main, 15), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d27 = shown(main, 27);
        assertEquals("Succeeded: 2", ((TextView) d27.findViewById(R.id.result_success_count)).getText().toString());
        assertArrayEquals(txt, Files.readAllBytes(notepadTxt.toPath()));
        assertArrayEquals(db, Files.readAllBytes(weatherDb.toPath()));
    }

    /** An item that fails is listed in result 27; Retry restores the failed item again. */
    @Test
    public void retryRestoresTheFailedItemsAgain() throws Exception {
        MainActivity2 main = Phone.launchToMain();
        // make returns the backup folder, and each item is a separate .abu1 file inside it.
        File backup = Backups.make(main, "partial", null, false, false);
        Backups.toRestoreTab(main);
        // Moving the notepad item out of the folder, rather than deleting it, makes it fail now
        // and lets it be put back for the retry.
        File notepadAbu = new File(backup, "com.example.notepad.abu1");
        File aside = new File(backup.getParentFile(), "notepad.aside");
        Files.move(notepadAbu.toPath(), aside.toPath());

        Backups.pick(main, "partial");
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        Phone.click(shown(main, 14), DialogInterface.BUTTON_POSITIVE);
        Phone.click(shown(main, 15), DialogInterface.BUTTON_POSITIVE);
        AlertDialog d27 = shown(main, 27);
        assertEquals("Failed: 1", ((TextView) d27.findViewById(R.id.result_fail_count)).getText().toString());

        // With the item back and notepad's files folder deleted, the retry can succeed, and the
        // file's return proves it ran.
        Files.move(aside.toPath(), notepadAbu.toPath());
        File notepad = DeviceFolders.appDataDir("com.example.notepad");
        Backups.deleteTree(new File(notepad, "files"));
        // The positive button of result 27 is Retry. It reopens 27 with counts for the retried
        // item alone: 1 succeeded, 0 failed.
        Phone.click(d27, DialogInterface.BUTTON_POSITIVE);
        d27 = shown(main, 27);
        assertEquals("Succeeded: 1", ((TextView) d27.findViewById(R.id.result_success_count)).getText().toString());
        assertEquals("Failed: 0", ((TextView) d27.findViewById(R.id.result_fail_count)).getText().toString());
        assertTrue(new File(notepad, "files/notepad.txt").isFile());
    }

    /** A backup needs three times its size free on the phone's storage to be restored, else dialog 21. */
    @Test
    public void tooLittleFreeSpaceGivesDialog21() {
        MainActivity2 main = Phone.launchToMain();
        File backup = Backups.make(main, "big", null, false, false);
        Backups.toRestoreTab(main);
        // ShadowStatFs counts 4096-byte blocks, so 2 * size / 4096 available blocks give about
        // twice the backup's size, with no free blocks. For a 10,000-byte backup that is 20,000 /
        // 4096 = 4 blocks, or 16,384 bytes, below the 30,000 bytes that three times the size
        // needs.
        long size = com.teltario.backuprestore.utils.FileUtils.getFileSize(backup);
        org.robolectric.shadows.ShadowStatFs.registerStats(com.teltario.device.Device.storage(),
                com.teltario.device.Device.STORAGE_BLOCKS, 0, (int) (2 * size / 4096));
        Backups.pick(main, "big");
        // Picking the backup alone must raise dialog 21, before any warning 12 is clicked.
        shown(main, 21);
    }

    /** With the items of dialog 14 listed, the main screen's saved state can be parcelled and read back. */
    @Test
    public void savedStateWithListedItemsParcels() {
        MainActivity2 main = Phone.launchToMain();
        Backups.make(main, "kept", null, false, false);
        Backups.toRestoreTab(main);
        Backups.pick(main, "kept");
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        shown(main, 14);

        // The saved state is written to a Parcel and read back with the activity's class loader.
        // This checks that the listed items survive real parcelling, and all 9 must return under
        // "restoreAppList".
        android.os.Bundle state = new android.os.Bundle();
        main.onSaveInstanceState(state);
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle back = parcel.readBundle(MainActivity2.class.getClassLoader());
        assertEquals(9, back.getParcelableArrayList("restoreAppList").size());
        parcel.recycle();
    }
}
