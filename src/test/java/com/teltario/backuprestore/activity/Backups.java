package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.adapter.BackupFilesListAdapter;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.utils.DialogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Test steps of the restore tests: making backups through the program's own backup flow, and the restore screens. */
final class Backups {
    private Backups() {
    }

    /** The id of the dialog the main screen shows, or -1. */
    static int dialogId(MainActivity2 main) {
        Fragment f = main.getFragmentManager().findFragmentByTag("dialog");
        return f == null || f.isRemoving() ? -1 : ((DialogUtils.MyBackupDialogFragment) f).getCurDialogId();
    }

    static AlertDialog shown(MainActivity2 main, int id) {
        assertEquals(id, dialogId(main));
        return (AlertDialog) Phone.dialog();
    }

    /** Backs up everything from the Backup tab, as {@link #run} does. Returns the backup folder. */
    static File make(MainActivity2 main, String name, String password, boolean withApks, boolean copyToCard) {
        if (withApks) {
            ((Spinner) main.findViewById(R.id.spinner_data_type)).setSelection(2);
            Phone.settle();
        }
        Phone.click(main.findViewById(R.id.check_all_check));
        return run(main, name, password, copyToCard);
    }

    /**
     * Backs up what is selected on the Backup tab: start → dialog 3 (name; copy to the card or not) → 4 (default or
     * own password) → 5 → result 26 → OK, staying on the Backup tab. Returns the backup folder.
     */
    static File run(MainActivity2 main, String name, String password, boolean copyToCard) {
        Phone.click(main.findViewById(R.id.start_btn));
        AlertDialog d = shown(main, 3);
        ((EditText) d.findViewById(R.id.savedfilename_edittext)).setText(name);
        ((CheckBox) d.findViewById(R.id.copy_backupfile_to_storage)).setChecked(copyToCard);
        Phone.click(d, DialogInterface.BUTTON_POSITIVE);
        d = shown(main, 4);
        if (password != null) {
            Phone.click(d.findViewById(R.id.password_own_radio));
            ((EditText) d.findViewById(R.id.edit1_password)).setText(password);
            ((EditText) d.findViewById(R.id.edit2_password)).setText(password);
        }
        Phone.click(d, DialogInterface.BUTTON_POSITIVE);
        Phone.click(shown(main, 5), DialogInterface.BUTTON_POSITIVE);
        Phone.click(shown(main, 26), DialogInterface.BUTTON_NEGATIVE);
        if (dialogId(main) == 42) {
            Phone.dialog().onBackPressed();
            Phone.settle();
        }
        File folder = new File(copyToCard ? com.teltario.device.Device.sdCard() + "/ASUSBackup"
                : com.teltario.device.Device.storage() + "/ASUS/ASUSBackup", name);
        assertEquals(true, new File(folder, ".fullheader.abu").isFile());
        return folder;
    }

    /** The Restore tab, by its tab button. */
    static void toRestoreTab(MainActivity2 main) {
        Phone.click(main.findViewById(R.id.right_camera));
    }

    static BackupFilesListAdapter list(MainActivity2 main) {
        return main.getMyBackupsFragm().getBackupFilesListAdapter();
    }

    /** The rows of the Restore tab: "# header" or "name", in order. */
    static List<String> rows(MainActivity2 main) {
        List<String> rows = new ArrayList<String>();
        BackupFilesListAdapter a = list(main);
        for (int i = 0; i < a.getCount(); i++) {
            rows.add(a.getItem(i).isHeader ? "# " + a.getItem(i).fileName : a.getItem(i).fileName);
        }
        return rows;
    }

    static int position(MainActivity2 main, String name) {
        BackupFilesListAdapter a = list(main);
        for (int i = 0; i < a.getCount(); i++) {
            if (!a.getItem(i).isHeader && a.getItem(i).fileName.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed: " + rows(main));
    }

    /** A row of the Restore tab as the list shows it. */
    static android.view.View row(MainActivity2 main, String name) {
        ListView lv = main.findViewById(android.R.id.list);
        return list(main).getView(position(main, name), null, lv);
    }

    /** Picks a backup by its radio button and presses the start button: dialog 12 (or 21) follows. */
    static void pick(MainActivity2 main, String name) {
        Phone.click(row(main, name).findViewById(R.id.restore_file_radiobtn));
        Phone.click(main.findViewById(R.id.start_btn));
    }

    /** Dialog 14's list adapter. */
    static RestoreAppListAdapter items(AlertDialog d14) {
        return (RestoreAppListAdapter) ((ListView) d14.findViewById(R.id.restore_detail_list)).getAdapter();
    }

    /** The row of dialog 14 that shows {@code label}, as the list binds it. */
    static android.view.View itemRow(AlertDialog d14, String label) {
        ListView lv = d14.findViewById(R.id.restore_detail_list);
        RestoreAppListAdapter a = items(d14);
        for (int i = 0; i < a.getCount(); i++) {
            android.view.View v = a.getView(i, null, lv);
            if (Phone.texts(v).startsWith(label + "\n")) {
                return v;
            }
        }
        throw new AssertionError(label + " not in dialog 14");
    }

    static void deleteTree(File f) {
        File[] c = f.listFiles();
        if (c != null) {
            for (File x : c) {
                deleteTree(x);
            }
        }
        f.delete();
    }
}
