package com.teltario.backuprestore.backup;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.restore.AbstractDecompressDecrypt;
import com.teltario.backuprestore.restore.DataExtractFactory;
import com.teltario.backuprestore.utils.DialogUtils;
import com.teltario.backuprestore.utils.HeaderFile;
import com.teltario.device.Device;
import com.teltario.device.backup.BackupManagerService;
import com.teltario.device.backup.IBackupManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's steps of a backup, done through the program's own screens, and a reader of what it wrote. */
final class BackupSteps {
    // ids the dialogs' code looks its views up by (res/values/public.xml)
    static final int NAME_FIELD = 2131755290;
    static final int COPY_CHECKBOX = 2131755293;
    static final int COPY_PATH_FIELD = 2131755295;
    static final int OWN_PASSWORD_RADIO = 2131755124;
    static final int PASSWORD_FIELD_1 = 2131755127;
    static final int PASSWORD_FIELD_2 = 2131755129;
    static final int SAVE_DEFAULT_CHECKBOX = 2131755130;
    static final int EMAIL_CHECKBOX = 2131755131;
    static final int EMAIL_FIELD = 2131755132;
    static final int DONT_SHOW_CHECKBOX = 2131755385;

    private BackupSteps() {
    }

    /** The main screen with every app and phone-data item selected, type "data and apps". */
    static MainActivity2 mainWithAllSelected() {
        MainActivity2 main = Phone.launchToMain();
        selectAllDataAndApps(main);
        return main;
    }

    /** A fresh phone holding {@code n} text messages, the app started and its EULA accepted: the main screen. */
    static MainActivity2 launchToMainWithMessages(int n) {
        Device.setUp();
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < n; i++) {
            ContentValues v = new ContentValues();
            v.put("address", "+4930123456" + i);
            v.put("body", "message " + i);
            v.put("date", 1700000000000L + i);
            v.put("type", 1);
            cr.insert(Uri.parse("content://sms"), v);
        }
        return Phone.acceptEula(Phone.launchAgain());
    }

    static void selectAllDataAndApps(MainActivity2 main) {
        Spinner type = main.findViewById(R.id.spinner_data_type);
        type.setSelection(2);
        Phone.settle();
        Phone.click(main.findViewById(R.id.check_all_check));
    }

    /** Start button → dialog 3 with the given name; the copy checkbox set as asked. */
    static void startAndName(MainActivity2 main, String name, boolean copy) {
        Phone.click(main.findViewById(R.id.start_btn));
        AlertDialog d3 = shown(main, 3);
        ((EditText) d3.findViewById(NAME_FIELD)).setText(name);
        CheckBox box = d3.findViewById(COPY_CHECKBOX);
        if (box.isChecked() != copy) {
            Phone.click(box);
        }
        Phone.click(d3, DialogInterface.BUTTON_POSITIVE);
    }

    /** Dialog 4/8: "set my own password", typed twice. */
    static void ownPassword(MainActivity2 main, int dialogId, String first, String second) {
        AlertDialog d = shown(main, dialogId);
        Phone.click(d.findViewById(OWN_PASSWORD_RADIO));
        ((EditText) d.findViewById(PASSWORD_FIELD_1)).setText(first);
        ((EditText) d.findViewById(PASSWORD_FIELD_2)).setText(second);
        Phone.click(d, DialogInterface.BUTTON_POSITIVE);
    }

    /** The id of the dialog the main screen shows now (-1 if none). */
    static int dialogId(MainActivity2 main) {
        Fragment f = main.getFragmentManager().findFragmentByTag("dialog");
        return f == null ? -1 : ((DialogUtils.MyBackupDialogFragment) f).getCurDialogId();
    }

    /** Asserts the main screen shows dialog {@code id} and returns it. */
    static AlertDialog shown(MainActivity2 main, int id) {
        assertEquals("dialog shown", id, dialogId(main));
        AlertDialog d = (AlertDialog) ((DialogUtils.MyBackupDialogFragment) main.getFragmentManager()
                .findFragmentByTag("dialog")).getDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    static void ok(MainActivity2 main, int id) {
        Phone.click(shown(main, id), DialogInterface.BUTTON_POSITIVE);
    }

    /** The texts of every row of the list {@code listId} in dialog {@code d}, one row a line. */
    static List<String> rows(AlertDialog d, int listId) {
        ListView list = d.findViewById(listId);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(Phone.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
        }
        return out;
    }

    static File backupRoot() {
        return new File(Device.storage(), "ASUS/ASUSBackup");
    }

    /**
     * Reads {@code <pkg>.abu1} as the restore does: HeaderFile (version 4), then the entries through
     * DataExtractFactory's version-4 extractor, into {@code out/<pkg>/}. Returns the extractor's result (103 = ok).
     */
    static int extract(File abu1, String pkg, String password, File out) throws IOException {
        File payload = new File(out, "." + pkg + ".payload");
        out.mkdirs();
        DataInputStream in = new DataInputStream(new FileInputStream(abu1));
        try {
            HeaderFile header = HeaderFile.parseHeader(in);
            assertNotNull("header of " + abu1, header);
            assertEquals(4, header.getHeaderVersion());
            copy(in, payload);
        } finally {
            in.close();
        }
        HashMap<String, Object> par = new HashMap<String, Object>();
        par.put("header_version", 4);
        ArrayList<RestoreAppListAdapter.AppListItem> list = new ArrayList<RestoreAppListAdapter.AppListItem>();
        list.add(item(pkg));
        par.put("restore_list", list);
        AbstractDecompressDecrypt extractor = DataExtractFactory.createExtractMethod(par);
        extractor.init(false, NO_PROGRESS, password);
        int result = extractor.execute(payload.getPath(), out.getPath());
        payload.delete();
        return result;
    }

    private static RestoreAppListAdapter.AppListItem item(String pkg) {
        Parcel p = Parcel.obtain();
        p.writeString(pkg);
        p.writeString(null);
        p.writeString(pkg);
        p.writeString("");
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(0);
        p.writeString("0");
        p.writeLong(0);
        p.setDataPosition(0);
        RestoreAppListAdapter.AppListItem item = RestoreAppListAdapter.AppListItem.CREATOR.createFromParcel(p);
        p.recycle();
        return item;
    }

    private static final IProgressTransport NO_PROGRESS = new IProgressTransport() {
        @Override
        public void updateProgress(int pos, int size) {
        }

        @Override
        public void updateState(int stateId, String[] scVals) {
        }
    };

    static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** All files under {@code dir}, as relative paths. */
    static ArrayList<String> files(File dir) {
        ArrayList<String> out = new ArrayList<String>();
        collect(dir, "", out);
        java.util.Collections.sort(out);
        return out;
    }

    private static void collect(File f, String prefix, ArrayList<String> out) {
        File[] children = f.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.isDirectory()) {
                collect(c, prefix + c.getName() + "/", out);
            } else {
                out.add(prefix + c.getName());
            }
        }
    }

    /**
     * The phone's backup service, holding the data copy of one package until the test lets it go (an app whose
     * data takes long to read).
     */
    static final class SlowBackupService extends BackupManagerService {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        private final String mPackage;

        SlowBackupService(String pkg) {
            mPackage = pkg;
        }

        static SlowBackupService install(String pkg) {
            SlowBackupService s = new SlowBackupService(pkg);
            ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class, s);
            return s;
        }

        @Override
        public boolean appBackupDataCopy(PackageInfo pkg, String srcPath, String destPath, boolean isBackup,
                ParcelFileDescriptor[] pipes) {
            if (isBackup && pkg.packageName.equals(mPackage)) {
                reached.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            return super.appBackupDataCopy(pkg, srcPath, destPath, isBackup, pipes);
        }

        /** Runs the main thread until the task is in this package's copy. */
        void awaitReached() throws InterruptedException {
            for (int i = 0; i < 3000 && !reached.await(10, TimeUnit.MILLISECONDS); i++) {
                shadowOf(Looper.getMainLooper()).idle(); // what the task asks of the main thread on its way
            }
            assertTrue("backup reached " + mPackage, reached.getCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
