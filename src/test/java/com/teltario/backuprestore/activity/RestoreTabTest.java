/*
 * Covers the restore tab's file list and its actions under Robolectric. The tests list backups
 * grouped by storage and sort them by the three header columns. They also delete several backups
 * in edit mode, rename one and show its details from a row's popup menu, and open a backup that
 * arrives from a file manager or a VIEW intent. Each test makes its backups with Backups.make,
 * switches to the tab, acts through Phone clicks and reads the list back as row texts. In those
 * texts, lines starting with "#" are storage headers.
 */
package com.teltario.backuprestore.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.utils.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;

import static com.teltario.backuprestore.activity.Backups.rows;
import static com.teltario.backuprestore.activity.Backups.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RestoreTabTest {
    /** Backups per storage, newest first, with size and date; the header, labels whole, sorts by name, size and date. */
    @Test
    @Config(qualifiers = "w360dp-h800dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsBackupsPerStorageNewestFirstAndSorts() {
        MainActivity2 main = Phone.launchToMain();
        // beta is the only backup made with the last flag true and the only one listed under the
        // MicroSD header.
        File beta = Backups.make(main, "beta", null, false, true);
        File gamma = Backups.make(main, "gamma", null, false, false);
        File alpha = Backups.make(main, "alpha", null, true, false);
        // The fixed times make gamma newer than alpha, so the default newest-first order is gamma,
        // then alpha.
        alpha.setLastModified(1500000000000L);
        gamma.setLastModified(1600000000000L);
        Backups.toRestoreTab(main);
        // A 360dp-wide screen with native graphics runs real layout, so each label's left and
        // right edges can be checked against its column's width.
        for (int id : new int[] {R.id.sort_pkg_name, R.id.sort_program_size, R.id.sort_backup_time}) {
            ViewGroup column = main.findViewById(id);
            View label = column.getChildAt(0);
            assertTrue("label inside its column", label.getLeft() >= 0 && label.getRight() <= column.getWidth());
        }

        // beta stays under its own header in every order below, because sorting moves rows only
        // within a storage group.
        assertEquals(Arrays.asList("# Internal storage", "gamma", "alpha", "# MicroSD", "beta"), rows(main));
        View row = Backups.row(main, "alpha");
        assertEquals(GeneralUtils.getSizeStr(main, com.teltario.backuprestore.utils.FileUtils.getFileSize(alpha)),
                ((TextView) row.findViewById(R.id.list_file_info_view)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.list_file_time_view)).getText().toString()
                .startsWith(android.text.format.DateFormat.getDateFormat(main).format(new java.util.Date(1500000000000L))));

        // The first name click puts alpha before gamma, and the second reverses it. The two size
        // clicks likewise give opposite orders, and the time click then lists the older alpha
        // first.
        Phone.click(main.findViewById(R.id.sort_pkg_name));
        assertEquals(Arrays.asList("# Internal storage", "alpha", "gamma", "# MicroSD", "beta"), rows(main));
        Phone.click(main.findViewById(R.id.sort_pkg_name));
        assertEquals(Arrays.asList("# Internal storage", "gamma", "alpha", "# MicroSD", "beta"), rows(main));
        Phone.click(main.findViewById(R.id.sort_program_size));
        assertEquals(Arrays.asList("# Internal storage", "gamma", "alpha", "# MicroSD", "beta"), rows(main));
        Phone.click(main.findViewById(R.id.sort_program_size));
        assertEquals(Arrays.asList("# Internal storage", "alpha", "gamma", "# MicroSD", "beta"), rows(main));
        Phone.click(main.findViewById(R.id.sort_backup_time));
        assertEquals(Arrays.asList("# Internal storage", "alpha", "gamma", "# MicroSD", "beta"), rows(main));
        assertTrue(beta.isDirectory());
    }

    /** Edit mode from the overflow, two backups checked, dialog 33: both gone from storage and list. */
    @Test
    public void deletesSeveralBackups() {
        MainActivity2 main = Phone.launchToMain();
        File one = Backups.make(main, "one", null, false, false);
        File two = Backups.make(main, "two", null, false, false);
        File three = Backups.make(main, "three", null, false, false);
        Backups.toRestoreTab(main);

        // Edit mode comes from the overflow item, and settling lets its layout changes run before
        // the checkboxes are read.
        shadowOf(main).clickMenuItem(R.id.menu_action_editdeletefile);
        Phone.settle();
        // Edit mode shows the checkboxes with the newest backup, three, already checked. One click
        // on "one" then makes two backups checked and leaves "two" alone.
        CheckBox newest = Backups.row(main, "three").findViewById(R.id.restore_file_checkbox);
        assertTrue(newest.getVisibility() == View.VISIBLE && newest.isChecked());
        Phone.click(Backups.row(main, "one").findViewById(R.id.restore_file_checkbox));
        // The remove action sits on the action bar, so it is found through the window's decor
        // view.
        Phone.click(main.getWindow().getDecorView().findViewById(R.id.actionbar_remove));
        Phone.click(shown(main, 33), DialogInterface.BUTTON_POSITIVE);

        // Deletion removes the backups from storage as well as from the list.
        assertFalse(one.exists());
        assertFalse(three.exists());
        assertTrue(two.isDirectory());
        assertEquals(Arrays.asList("# Internal storage", "two"), rows(main));
    }

    /** The row menu renames a backup (dialog 34), and shows its details (dialog 35). */
    @Test
    public void renamesABackupAndShowsItsDetails() {
        MainActivity2 main = Phone.launchToMain();
        File backup = Backups.make(main, "weekly", null, false, false);
        Backups.toRestoreTab(main);

        // Each row's action button opens a popup menu, and Robolectric's latest popup is used to
        // trigger its items by id.
        Phone.click(Backups.row(main, "weekly").findViewById(R.id.backup_files_action_button));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.backup_file_rename, 0);
        Phone.settle();
        AlertDialog d34 = shown(main, 34);
        EditText name = d34.findViewById(R.id.rename_edit);
        // The rename field is prefilled without the .abu ending, and the new name gets the ending
        // back: "holiday" becomes holiday.abu, with the header file inside it.
        assertEquals("weekly", name.getText().toString());
        name.setText("holiday");
        Phone.click(d34, DialogInterface.BUTTON_POSITIVE);
        assertFalse(backup.exists());
        File renamed = new File(backup.getParentFile(), "holiday.abu");
        assertTrue(new File(renamed, ".fullheader.abu").isFile());
        assertEquals(Arrays.asList("# Internal storage", "holiday"), rows(main));

        Phone.click(Backups.row(main, "holiday").findViewById(R.id.backup_files_action_button));
        // Here the menu item with id backup_file_delete opens details dialog 35, whose name and
        // size are compared with the renamed folder.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.backup_file_delete, 0);
        Phone.settle();
        AlertDialog d35 = shown(main, 35);
        assertEquals("holiday.abu", ((TextView) d35.findViewById(R.id.info_name)).getText().toString());
        assertEquals(GeneralUtils.getSizeStr(main, com.teltario.backuprestore.utils.FileUtils.getFileSize(renamed)),
                ((TextView) d35.findViewById(R.id.backup_info_size)).getText().toString());
    }

    /** The browse button asks any file manager for a file; a file it returns, or a VIEW of it, opens its restore. */
    @Test
    public void opensABackupFromAFileManager() {
        MainActivity2 main = Phone.launchToMain();
        File backup = Backups.make(main, "picked", null, false, false);
        Backups.toRestoreTab(main);
        // The URI points at the header file inside the backup folder, and that is all the restore
        // is given.
        Uri file = Uri.fromFile(new File(backup, ".fullheader.abu"));

        Phone.click(main.findViewById(R.id.delete_item_file_manager));
        // The browse button starts a GET_CONTENT request for any type, and the result is fed back
        // as if a file manager had returned the URI.
        Intent browse = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, browse.getAction());
        assertEquals("*/*", browse.getType());
        shadowOf(main).receiveResult(browse, Activity.RESULT_OK, new Intent().setData(file));
        Phone.settle();
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, Backups.items(shown(main, 14)).getCount());
        // Cancelling 14 closes this restore so the same backup can be opened a second way.
        Phone.click(shown(main, 14), DialogInterface.BUTTON_NEGATIVE);

        // A VIEW of the file goes to the front door activity, which forwards an intent with the
        // same data. Passing that intent to onNewIntent opens the restore in the running screen.
        BackupRestoreFrontDoor door = Robolectric.buildActivity(BackupRestoreFrontDoor.class,
                new Intent(Intent.ACTION_VIEW, file)).setup().get();
        Phone.settle();
        Intent forwarded = shadowOf(door).getNextStartedActivity();
        assertEquals(file, forwarded.getData());
        main.setIntent(forwarded);
        main.onNewIntent(forwarded);
        Phone.settle();
        Phone.click(shown(main, 12), DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, Backups.items(shown(main, 14)).getCount());

        // Started fresh with the forwarded intent, the main screen shows warning 12 on launch.
        MainActivity2 fresh = Robolectric.buildActivity(MainActivity2.class, forwarded).setup().get();
        Phone.settle();
        assertEquals(12, Backups.dialogId(fresh));
    }
}
