// Stand-in for the maker's BackupManagerService: the backup service behind IBackupManager with the added calls that
// copy an app's data and apk over pipes, in the record format AppDataCopyHelper reads:
//   directory: int 2, int len, path bytes, int mode;  file: int 1, int len, path bytes, int mode, long size, bytes;
//   end: int 0;  apk: int len, path bytes, int mode, long size, bytes (one record, no type, no end).
// Paths are absolute destination paths, String.getBytes(), big-endian (DataOutputStream).
// Under Robolectric a pipe is a file and ParcelFileDescriptor.dup copies it, so a backup's records are all written
// before the call returns, and the service speaks the older framework for restore: it has no hasNewRestoreMethod
// (nor appBackupDataRestore), so the app restores through appBackupDataCopy(..., false, ...), which copies the files
// itself. Device paths it is given (such as /data/misc/wifi/wpa_supplicant.conf) resolve through DeviceFolders.
package com.teltario.device.backup;

import android.content.pm.PackageInfo;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.device.DeviceFolders;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BackupManagerService extends IBackupManager.Stub {
    private static final String TAG = "BackupManagerService";
    private static final int TYPE_END = 0;
    private static final int TYPE_FILE = 1;
    private static final int TYPE_DIR = 2;
    private static final int MODE_DIR = 040771;
    private static final int MODE_FILE = 0100660;

    private volatile boolean mDataCopyResult = true;

    @Override
    public boolean appBackupApkCopy(String sourceDir, String destPath, ParcelFileDescriptor[] pipes) {
        mDataCopyResult = true;
        File apk = new File(DeviceFolders.resolve(sourceDir));
        if (!apk.isFile()) {
            Log.e(TAG, "no apk at " + sourceDir);
            mDataCopyResult = false;
            return false;
        }
        try {
            DataOutputStream out = new DataOutputStream(new FileOutputStream(pipes[1].getFileDescriptor()));
            writeHeader(out, -1, destPath, MODE_FILE, apk.length());
            writeContent(out, apk);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "apk copy of " + sourceDir + " failed", e);
            mDataCopyResult = false;
            return false;
        }
    }

    @Override
    public boolean appBackupDataCopy(PackageInfo pkg, String srcPath, String destPath, boolean isBackup,
            ParcelFileDescriptor[] pipes) {
        mDataCopyResult = true;
        File src = new File(DeviceFolders.resolve(srcPath));
        if (!src.exists()) {
            Log.e(TAG, "nothing to copy at " + srcPath);
            mDataCopyResult = false;
            return false;
        }
        // An app's data folder goes to <dest>/<package>, a single file to <dest>/<its name>.
        String name = src.isDirectory() ? pkg.packageName : src.getName();
        try {
            if (isBackup) {
                DataOutputStream out = new DataOutputStream(new FileOutputStream(pipes[1].getFileDescriptor()));
                sendTree(out, src, destPath + "/" + name);
                out.writeInt(TYPE_END);
                out.flush();
            } else {
                copyTree(src, new File(DeviceFolders.resolve(destPath), name));
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, (isBackup ? "backup" : "restore") + " of " + srcPath + " failed", e);
            mDataCopyResult = false;
            return false;
        }
    }

    /** The older framework lacks this call; AppDataCopyHelper never reaches it once hasNewRestoreMethod is missing. */
    @Override
    public boolean appBackupDataRestore(PackageInfo pkg, ParcelFileDescriptor[] pipes) {
        throw new NoSuchMethodError("appBackupDataRestore");
    }

    @Override
    public void appBackupTearDown(PackageInfo pkg) {
        // Nothing stays open between calls: the copy is complete when a call returns. The status is kept.
    }

    @Override
    public boolean getDataCopyResult() {
        return mDataCopyResult;
    }

    /** The older framework lacks this call, so the app restores through appBackupDataCopy(..., false, ...). */
    @Override
    public boolean hasNewRestoreMethod() {
        throw new NoSuchMethodError("hasNewRestoreMethod");
    }

    private void sendTree(DataOutputStream out, File src, String destPath) throws IOException {
        if (src.isDirectory()) {
            writeHeader(out, TYPE_DIR, destPath, MODE_DIR, -1);
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    sendTree(out, child, destPath + "/" + child.getName());
                }
            }
        } else if (src.isFile()) {
            writeHeader(out, TYPE_FILE, destPath, MODE_FILE, src.length());
            writeContent(out, src);
        }
    }

    /** One record header in one write: [type,] path length, path, mode[, size]. */
    private static void writeHeader(DataOutputStream out, int type, String path, int mode, long size)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream header = new DataOutputStream(bytes);
        if (type >= 0) {
            header.writeInt(type);
        }
        byte[] pathBytes = path.getBytes();
        header.writeInt(pathBytes.length);
        header.write(pathBytes);
        header.writeInt(mode);
        if (size >= 0) {
            header.writeLong(size);
        }
        out.write(bytes.toByteArray());
        out.flush();
    }

    private static void writeContent(OutputStream out, File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }

    private static void copyTree(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("cannot create " + dest);
            }
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(dest, child.getName()));
                }
            }
        } else {
            File parent = dest.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            OutputStream out = new FileOutputStream(dest);
            try {
                writeContent(out, src);
            } finally {
                out.close();
            }
        }
    }
}
