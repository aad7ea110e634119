/*
 * Checks that an app's data folder survives a round trip through AppDataCopyHelper. The test
 * records every path and byte under the folder, copies it out to the backup temp area, wipes the
 * folder, copies the backup back in and compares both records. One helper does both copies, first
 * with a true flag and then with false. The cache folder is dropped from the record because the
 * backup must leave it out.
 */
package com.teltario.backuprestore;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.device.Device;
import com.teltario.device.DeviceFolders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** An app's data folder goes out through the backup service and comes back, as the backup and restore tasks do it. */
@RunWith(RobolectricTestRunner.class)
public class AppDataCopyHelperTest {
    @Test
    public void backsUpAnAppsDataFolderAndRestoresItIntoAnEmptiedOne() throws Exception {
        Device.setUp();
        Context ctx = RuntimeEnvironment.getApplication();
        String pkg = "com.example.notepad";
        File data = DeviceFolders.appDataDir(pkg);
        assertTrue(new File(data, "cache").isDirectory());
        Map<String, byte[]> before = contents(data);
        // Folder keys end in "/", so the "cache/" prefix removes the cache folder's own key and
        // everything inside it.
        before.keySet().removeIf(path -> path.startsWith("cache/") || path.equals("cache"));

        // BackupAsyncTask.doDataAndApkBackupDetail: data folder -> <temp meta>/<pkg>, landing in <pkg>/<pkg>.
        GeneralUtils.initBackupTempMetaFullPath(ctx);
        // The nested <pkg>/<pkg> folder must exist before the copy runs, so the test fails here if
        // it cannot be made.
        assertTrue(GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkg + "/" + pkg));
        PackageInfo info = ctx.getPackageManager().getPackageInfo(pkg, 0);
        AppDataCopyHelper helper = new AppDataCopyHelper();
        assertTrue(helper.copy(new AppDataCopyHelper.AgentCopyInfo(info, info.applicationInfo.dataDir,
                GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkg, true)));
        File backup = new File(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkg + "/" + pkg);
        assertFalse(new File(backup, "cache").exists());
        assertEquals(before.keySet(), contents(backup).keySet());

        for (File child : data.listFiles()) {
            delete(child);
        }
        assertEquals(0, data.list().length);

        // RestoreAsyncTask.realRestore: <restore path>/<pkg>/<pkg> -> the folder above this app's data folder.
        String destPath = ctx.getCacheDir().getParentFile().getParent();
        assertTrue(helper.copy(new AppDataCopyHelper.AgentCopyInfo(info, backup.getPath(), destPath, false)));
        Map<String, byte[]> after = contents(data);
        // The key sets match only if the restore also leaves cache out, since the trimmed record
        // has no cache entries.
        assertEquals(before.keySet(), after.keySet());
        for (Map.Entry<String, byte[]> e : before.entrySet()) {
            assertArrayEquals(e.getKey(), e.getValue(), after.get(e.getKey()));
        }
    }

    /** Every file and folder under dir by relative path; a folder maps to an empty array. */
    private static Map<String, byte[]> contents(File dir) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        collect(dir, "", out);
        return out;
    }

    /**
     * Each listing is sorted so walks run in a fixed order. The prefix carries the relative path,
     * so file b in folder a is stored as "a/b" and folder a as "a/".
     */
    private static void collect(File dir, String prefix, Map<String, byte[]> out) throws IOException {
        File[] children = dir.listFiles();
        Arrays.sort(children);
        for (File f : children) {
            String path = prefix + f.getName();
            if (f.isDirectory()) {
                out.put(path + "/", new byte[0]);
                collect(f, path + "/", out);
            } else {
                out.put(path, Files.readAllBytes(f.toPath()));
            }
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty folder. listFiles gives null for
     * a plain file, which ends the recursion.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        assertTrue(f.delete());
    }
}
