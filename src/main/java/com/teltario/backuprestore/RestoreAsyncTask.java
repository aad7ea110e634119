/*
 * Restores selected apps and their data from a backup, running as a background task whose
 * behaviour depends on the state number the caller passes in. State 20 only parses the backup
 * header through an extractor. Other states build the list of checked apps. A single archive is
 * copied to internal storage if needed, stripped of its header, and decrypted and decompressed
 * into a temp folder; each apk is then installed and the app's data copied back. A folder backup,
 * recognised by its header file name, instead extracts and restores one per-package archive at a
 * time. Per-package outcomes collect in mRestoreResult and reach the task manager in
 * onPostExecute, while mCurState and mStateMsg pass state from the worker thread to the progress
 * callbacks.
 */
package com.teltario.backuprestore;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.teltario.backuprestore.AppDataCopyHelper.AgentCopyInfo;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyBackupsFragment;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter.AppListItem;
import com.teltario.backuprestore.calendar.VCalendarUtils;
import com.teltario.backuprestore.restore.AbstractDecompressDecrypt;
import com.teltario.backuprestore.restore.DataExtractFactory;
import com.teltario.backuprestore.utils.CallLogInfo;
import com.teltario.backuprestore.utils.Contact.ContactUtils;
import com.teltario.backuprestore.utils.EmptyService;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.HeaderFile;
import com.teltario.backuprestore.utils.LauncherInfo;
import com.teltario.backuprestore.utils.MmsInfo;
import com.teltario.backuprestore.utils.SmsInfo;
import com.teltario.backuprestore.utils.WifiInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Several paths cast mProgressTracker to TaskManager, so a restore run other than a plain header
 * parse needs the tracker to be a TaskManager. onPreExecute also dereferences it unconditionally
 * in state 20.
 */
public class RestoreAsyncTask extends GeneralAsyncTask {
    private final static String TAG = "RestoreAsyncTask";

    /**
     * Set by updateState and read only in onProgressUpdate for state 23, where element 0 is the
     * app name put into the progress text; null falls back to the generic restoring message.
     */
    private String[] mStateMsg = null;
    /**
     * Folder that a single archive is extracted into. It is set either in onPreExecute for state
     * 23 or by decrypAndDecompress, and realRestore looks for a subfolder per package under it.
     */
    String mRestorePath;
    /**
     * The chosen backup file, or for a backup directory its ".fullheader.abu" entry. Whether the
     * name starts with ".fullheader.abu" decides between archive mode and per-package folder mode
     * throughout doInBackground.
     */
    String mOriginalPath;
    /**
     * Folder-mode counterpart of mRestorePath. decrypAndDecompress2 rewrites it for every package,
     * so it only points at the package currently being restored.
     */
    String mRestorePath2;
    /**
     * File the payload is actually read from: the original path, or the internal temp copy made by
     * copyToInternalIfNecessary.
     */
    String mRestoreRawDataPath;
    String mRestoreRawDataPath2;
    /**
     * Apps the user checked, in the task manager's list order. onPostExecute reuses it and trims
     * it down to the packages whose restore failed.
     */
    ArrayList<AppListItem> mRestoreList;
    /**
     * One-item list holding only the package currently being restored, passed to the extractor in
     * folder mode.
     */
    ArrayList<AppListItem> mRestoreList2;
    /**
     * Package name to success flag. A fresh map is created at the start of each realRestore call,
     * and every package that is processed gets exactly one entry.
     */
    HashMap<String, Boolean> mRestoreResult;
    /**
     * Number of leading bytes decrypAndDecompress discards before copying the encrypted payload.
     */
    int mHeaderLength;
    /**
     * Header length of the current per-package archive, written by parseHeader2 and consumed by
     * decrypAndDecompress2 for that same package.
     */
    int mHeaderLength2 = 0;
    Context mContext = null;
    /**
     * Kept in a field only while a copy runs, so that cleanupOnCancel can interrupt it; the copy
     * helpers reset it to null when they finish.
     */
    FileUtils mFileUtils;
    /**
     * The extractor currently in use, replaced at every parse or extraction, so that
     * cleanupOnCancel can cancel whichever one is running.
     */
    AbstractDecompressDecrypt mExtractMethod;
    String mPassword;
    /**
     * Header version handed to the extractor as "header_version" for payload extraction; the
     * header parse itself always passes 1 instead.
     */
    int mHeaderVersion;

    /**
     * fg.getRestoreFile() supplies the backup path. A directory is turned into its header file,
     * for example "/sdcard/b/Backup1" becomes "/sdcard/b/Backup1/.fullheader.abu", which makes
     * later code choose folder mode.
     */
    public RestoreAsyncTask(Context context, int state, String psw, MyBackupsFragment fg) {
        super(context);
        mContext = context;
        this.mCurState = state;
        mPassword = psw;
        mOriginalPath = fg.getRestoreFile();
        File testfile = new File(mOriginalPath);
        if (testfile.isDirectory()) {
            mOriginalPath = mOriginalPath + "/" + ".fullheader.abu";
        }
    }

    /**
     * Takes the last path segment and drops its final four characters. For example
     * "/x/MyBackup.abu" gives "MyBackup", and the header file ".fullheader.abu" gives
     * ".fullheader". The result names every temp file and folder for an archive.
     */
    String stripRestoreFileNameFromPath() {
        int index = mOriginalPath.lastIndexOf("/");
        return mOriginalPath.substring(index + 1, mOriginalPath.length() - ".abu".length());
    }

    /**
     * Same as above but drops five characters for ".abu1". For example "/x/Backup1/pkg.name.abu1"
     * gives "pkg.name", which names the per-package temp files.
     */
    String stripRestoreFileNameFromPath2(String path) {
        int index = path.lastIndexOf("/");
        return path.substring(index + 1, path.length() - ".abu1".length());
    }

    /**
     * Both paths are made canonical, so ".." segments and symlinks are resolved before comparing.
     * Requiring the base plus a separator as the prefix rejects the base itself and sibling
     * folders that share a prefix. For example base "/r" with name "../etc" resolves to "/etc",
     * which does not start with "/r/", so the result is false. An IOException from
     * canonicalisation also gives false.
     */
    private static boolean isChildOf(String base, String name) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String childPath = new File(base, name).getCanonicalPath();
            return childPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks in mRestorePath/pkg and returns the first entry ending in ".apk" in the order
     * File.list reports them. It returns null when the package folder does not exist or holds no
     * apk.
     */
    private File getApkFromPkg(String pkg) {
        File appFolder = new File(mRestorePath + "/" + pkg);
        File apkFile = null;
        if (appFolder.exists()) {
            String[] files = appFolder.list();
            String file;
            for (int j = 0; j < files.length; j++) {
                file = files[j];
                if (GeneralUtils.DEBUG) {
                    Log.d(TAG, "Second level file: " + file);
                }
                if (file.endsWith(".apk")) {
                    apkFile = new File(appFolder.getAbsolutePath() + "/" + file);
                    break;
                }
            }
            return apkFile;
        }
        return null;
    }

    /**
     * Same search as getApkFromPkg, but under mRestorePath2, the extraction folder of the package
     * currently restored in folder mode.
     */
    private File getApkFromPkg2(String pkg) {
        File appFolder = new File(mRestorePath2 + "/" + pkg);
        File apkFile = null;
        if (appFolder.exists()) {
            String[] files = appFolder.list();
            String file;
            for (int j = 0; j < files.length; j++) {
                file = files[j];
                if (GeneralUtils.DEBUG) {
                    Log.d(TAG, "Second level file: " + file);
                }
                if (file.endsWith(".apk")) {
                    apkFile = new File(appFolder.getAbsolutePath() + "/" + file);
                    break;
                }
            }
            return apkFile;
        }
        return null;
    }

    /**
     * Installs the backed-up apk and waits for the result. Returns false when the install call
     * throws, or for a failure the callback reports that is not recovered; a skipped install
     * counts as success.
     */
    private boolean installApk(File apkToInstall, String pkgName, int restoreVersion) {
        boolean res = true;
        PackageInstallObserver observer = new PackageInstallObserver();
        int installFlags = 0;
        // The replace-existing flag lets an already installed, older or equal version be
        // reinstalled in place.
        installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
        PackageManager packageManager = mContext.getPackageManager();


        try {

            PackageInfo pkgInfo = packageManager.getPackageInfo(pkgName, 0);

            // A strictly newer installed version skips the install. For example, installed 30
            // against backup 25 returns true without installing, while equal versions go on to
            // reinstall.
            if (pkgInfo.versionCode > restoreVersion) {
                Log.i(TAG, "restore version too old");
                return res;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "not installed yet, we try to install");
        }
        try {
            // The install runs asynchronously. Its outcome arrives later on another thread through
            // observer.packageInstalled, which the block below waits for.
            com.teltario.device.pm.LegacyPackageManager.installPackage(mContext.getPackageManager(), Uri.fromFile(apkToInstall), observer, installFlags, pkgName);
        } catch (Exception e) {
            Log.i(TAG, "getPackageManager().installPackage catch");
            return false;
        }

        // The loop tests finished under the observer's monitor. This covers a callback that
        // arrives before wait is entered, as well as spurious wake-ups. Interrupts are swallowed,
        // so the thread blocks until the callback fires.
        synchronized (observer) {
            while (!observer.finished) {
                try {
                    observer.wait();
                } catch (InterruptedException e) {
                    // keep waiting for the install callback
                }
            }
            if (observer.result != PackageManager.INSTALL_SUCCEEDED) {
                // For result -25 the code follows its log message: the package exists for another
                // user, so installExistingPackage makes it available here. Only a
                // NameNotFoundException from that call counts as failure.
                if (observer.result == -25) {
                    Log.i(TAG, "new version is installed by other user");
                    try {
                        mContext.getPackageManager().installExistingPackage(pkgName);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        res = false;
                    }

                } else {
                    Log.e(TAG, "Install fail with result: " + observer.result);
                    res = false;
                }
            }
        }
        return res;
    }

    /**
     * finished and result are written under the observer's own lock, and notifyAll wakes the
     * thread waiting in installApk. The callback can therefore run on a binder thread while the
     * task's worker thread blocks.
     */
    private class PackageInstallObserver extends IPackageInstallObserver.Stub {
        boolean finished;
        int result;

        public void packageInstalled(String name, int status) {
            synchronized (this) {
                finished = true;
                result = status;
                notifyAll();
            }
        }
    }

    /**
     * Stops the service started in onPreExecute, interrupts any running file copy, and cancels the
     * current extractor. It then waits for the task manager's background clean before removing
     * restore leftovers; exceptions from that last step are ignored.
     */
    @Override
    public void cleanupOnCancel() {
        Log.i(TAG, "task cancelled");
        mContext.stopService(new Intent(mContext, EmptyService.class));
        if (mFileUtils != null) {
            mFileUtils.interruptCopy();
        }
        if (mExtractMethod != null) {
            mExtractMethod.cancel();
        }
        try {
            if (mProgressTracker != null) {
                ((TaskManager) mProgressTracker).waitBackgroundClean();
                GeneralUtils.cleanRestoringTrash((TaskManager)mProgressTracker);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Removes restore leftovers after a failed header parse or a failed restore, as decided in
     * onPostExecute.
     */
    private void cleanData() {
        GeneralUtils.cleanRestoringTrash((TaskManager)mProgressTracker);
    }

    /**
     * State 20 only parses the header and starts no service. In other states EmptyService runs for
     * the whole restore and is stopped in onPostExecute or cleanupOnCancel. State 23 reuses the
     * folder an archive was extracted to earlier, and doInBackground returns 503 if it is gone; a
     * folder backup extracts its items again.
     */
    @Override
    protected void onPreExecute() {
        if (mCurState == 20) {
            mProgressTracker.OnRestoreParsingHeader(true);
        } else {
            mContext.startService(new Intent(mContext, EmptyService.class));

            if (mCurState == 23) {
                // Same name formula that decrypAndDecompress uses, so this points at the folder an
                // earlier extraction of this archive produced.
                mRestorePath = GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH + "."
                        + stripRestoreFileNameFromPath() + "_abutemp";
            }
        }
    }

    /**
     * Returns 404 if the backup file is missing, 403 on IOException and 400 on any other
     * exception. It returns 402 (after a 2 s pause) if HeaderFile cannot parse a header, and 401
     * if the fixed header source file is absent. Otherwise it returns the extractor's code, with
     * 103 mapped to 101.
     */
    private int parseHeader() {
        int result;
        DataInputStream headerIs = null;
        try {
            headerIs = new DataInputStream(new FileInputStream(mOriginalPath));
            HeaderFile header;
            header = HeaderFile.parseHeader(headerIs);

            if (header != null) {
                // The header extractor reads from this fixed path, not from the backup file
                // itself, writing into a ".header_abutemp" folder named after the backup.
                File headerSrcFile = new File(GeneralUtils.RESTORE_HEADER_TO_BE_PARSE_PATH);
                if (headerSrcFile.exists()) {

                    // Header length and version go to the tracker rather than to this task's
                    // fields, so a later restore task gets them from there.
                    mProgressTracker.updateHeaderLength(header.getHeaderLength());
                    mProgressTracker.updateHeaderVersion(header.getHeaderVersion());

                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The header is always extracted with version 1 and in header mode (init's
                    // first argument true), whatever version the header reports.
                    params.put("header_version", 0x00000001);
                    mExtractMethod = DataExtractFactory.createExtractMethod(params);
                    mExtractMethod.init(true, this, mPassword);

                    result = mExtractMethod.execute(headerSrcFile.getAbsolutePath(),
                            GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH
                                    + "." + stripRestoreFileNameFromPath() + ".header_abutemp");
                } else {
                    return 401;
                }
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return 402;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 404;
        } catch (IOException e) {
            e.printStackTrace();
            return 403;
        } catch (Exception e) {
            e.printStackTrace();
            return 400;
        } finally {
            FileUtils.closeStream(headerIs);
        }

        // A 2 s pause on the worker thread after extraction, before the result is mapped and
        // returned.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (result == 103) {
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "return PARSE_HEADER_COMPLETE after parsing header");
            }
            return 101;
        }

        if (GeneralUtils.DEBUG) {
            Log.d(TAG, "Parsing header failed, return " + result);
        }
        return result;
    }

    /**
     * Per-package header check for folder mode. Returns 0 on success and records the header length
     * in mHeaderLength2; otherwise it returns the same 40x codes as parseHeader. It runs no
     * extractor, and realRestore2 requires 0 before going on.
     */
    private int parseHeader2(String filePath) {
        int result = 0;
        DataInputStream headerIs = null;
        try {
            headerIs = new DataInputStream(new FileInputStream(filePath));
            HeaderFile header;
            header = HeaderFile.parseHeader(headerIs);

            if (header != null) {
                File headerSrcFile = new File(GeneralUtils.RESTORE_HEADER_TO_BE_PARSE_PATH);
                if (headerSrcFile.exists()) {
                    mHeaderLength2 = header.getHeaderLength();

                } else {
                    result = 401;
                }
            } else {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                result = 402;
            }
        } catch (FileNotFoundException e) {
            result = 404;
            e.printStackTrace();
        } catch (IOException e) {
            result = 403;
            e.printStackTrace();
        } catch (Exception e) {
            result = 400;
            e.printStackTrace();
        } finally {
            FileUtils.closeStream(headerIs);
        }

        return result;
    }

    /**
     * Backups outside GeneralUtils.INTERNAL_PATH are copied to a hidden "_temp_temp" file in the
     * restore location, named after the backup, and read from there. An existing temp copy is
     * reused without copying again. Returns 99 on success, and 502 if the copy reports failure, is
     * interrupted or throws IOException.
     */
    private int copyToInternalIfNecessary() {
        int result = 502;
        mRestoreRawDataPath = mOriginalPath;
        if (!mOriginalPath.startsWith(GeneralUtils.INTERNAL_PATH)) {
            File tempForFileFromExternal = new File(GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH + "."
                    + stripRestoreFileNameFromPath() + "_temp_temp");

            if (!tempForFileFromExternal.exists()) {
                try {
                    mFileUtils = new FileUtils();
                    if (mFileUtils.copy(mOriginalPath, tempForFileFromExternal.getAbsolutePath())) {
                        result = 99;
                    } else {
                        result = 502;
                        Log.e(TAG, "Copy temp file to Internal failed");
                    }
                } catch (InterruptedException e) {
                    result = 502;
                    Log.w(TAG, "copy to internal is interrupted");
                } catch (IOException e) {
                    result = 502;

                    Log.w(TAG, "failed to copy temp file to internal due to IOException", e);
                } finally {
                    mFileUtils = null;
                }

                if (result != 99) {
                    return result;
                }

            }

            // Progress reaches 4 of 100 whether the temp copy was just made or reused.
            publishProgress(4, 100);
            mRestoreRawDataPath = tempForFileFromExternal.getAbsolutePath();

        }

        return 99;
    }

    /**
     * Writes the raw file, minus its first mHeaderLength bytes, to a "_temp" file, then lets the
     * extractor (payload mode) decrypt and decompress it into mRestorePath. Returns 504 if the
     * copy throws, -1 if cancelled, or else the extractor's code; doInBackground treats only 103
     * as success.
     */
    private int decrypAndDecompress() {
        int decryptAndDecompressResult;

        FileInputStream isForRaw = null;
        FileOutputStream osForTemp = null;
        String tempFileToBeDecrypt = GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH + "."
                + stripRestoreFileNameFromPath() + "_temp";

        try {
            File raw = new File(mRestoreRawDataPath);
            isForRaw = new FileInputStream(raw);
            osForTemp = new FileOutputStream(tempFileToBeDecrypt);

            byte[] buffer1 = new byte[mHeaderLength];
            // One read call into a buffer of header size; the bytes are discarded so that only the
            // payload reaches the temp file.
            isForRaw.read(buffer1, 0, buffer1.length); // skip header

            // Held as a double so the progress ratio below is a floating division, not an integer
            // division.
            double dataSize = raw.length() - mHeaderLength;

            byte[] barray = new byte[2048];
            int readSize = 0;
            int writeSize = 0;
            // The loop also stops when the task is cancelled; the partial temp file is then left
            // behind and the method returns -1 further down.
            while ((readSize = isForRaw.read(barray)) != -1 && !isCancelled()) {
                osForTemp.write(barray, 0, readSize);
                writeSize += readSize;
                // Maps the copied fraction onto progress 5 to 10. For example 6144 of 12288 bytes
                // gives 0.5 * 5 + 5 = 7.5, truncated to 7.
                publishProgress((int) (writeSize / dataSize * 5 + 5), 100);
            }


            FileUtils.closeStream(osForTemp);
            FileUtils.closeStream(isForRaw);

        } catch (Exception e) {
            e.printStackTrace();
            return 504;
        } finally {
            FileUtils.closeStream(osForTemp);
            FileUtils.closeStream(isForRaw);
        }


        File tempFileToDecryptDataAndApk = new File(tempFileToBeDecrypt);

        if (GeneralUtils.DEBUG) {
            Log.d(TAG, "tempFileToDecryptDataAndApk: " + tempFileToDecryptDataAndApk);
            Log.d(TAG, "size of tempFileToDecryptDataAndApk: " + tempFileToDecryptDataAndApk.length());
        }

        if (isCancelled()) {
            return -1;
        }

        publishProgress(10, 100);

        // Same folder name that onPreExecute builds for state 23, so a later run in state 23 can
        // find this output.
        mRestorePath = GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH + "."
                + stripRestoreFileNameFromPath() + "_abutemp";

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("header_version", mHeaderVersion);
        // The checked list is handed to the extractor together with the header version taken from
        // mHeaderVersion.
        params.put("restore_list", mRestoreList);

        mExtractMethod = DataExtractFactory.createExtractMethod(params);
        mExtractMethod.init(false, this, mPassword);
        decryptAndDecompressResult = mExtractMethod.execute(tempFileToDecryptDataAndApk.getAbsolutePath(),
                mRestorePath);

        return decryptAndDecompressResult;
    }

    /**
     * Find the corresponding AppListItem from checked items.
     */
    private void setRestoreAppList() {
        HashMap<String, Boolean> checkedMap = ((TaskManager) mProgressTracker).getRestoreCheckMap();
        List<AppListItem> appList = ((TaskManager) mProgressTracker).getAppsList();
        mRestoreList = new ArrayList<AppListItem>();
        for (int i = 0; i < appList.size(); i++) {
            AppListItem app = appList.get(i);
            String appPkg = app.getPackage();
            // The Boolean is unboxed, so every package in the app list must have an entry in the
            // check map. One missing would throw, and doInBackground would then return 399.
            if (checkedMap.get(appPkg)) {
                mRestoreList.add(app);
                Log.i("restore_dev", "setRestoreAppList appPkg =" + appPkg + " ischecked = true");
                ((MainActivity2) mContext).GaSendEvents("RestoreButton", appPkg, "Checked", (long) 1);
            } else {
                Log.i("restore_dev", "setRestoreAppList appPkg =" + appPkg + " ischecked = false");
                ((MainActivity2) mContext).GaSendEvents("RestoreButton", appPkg, "UnChecked", (long) 1);

            }
        }
    }

    /**
     * Archive mode. Each checked app in turn has its package name validated, its apk installed if
     * it was backed up, its installed package looked up, and its data restored. Every exit for a
     * package records one result and advances progress by one step between 70 and 100. For
     * example, the 2nd of 4 packages gives 2 / 4 * 30 + 70 = 85. Cancellation returns at once,
     * leaving later packages without entries.
     */
    private void realRestore() {

        mRestoreResult = new HashMap<String, Boolean>();
        int j = 0;

        AppDataCopyHelper copyHelper = new AppDataCopyHelper();
        for (int i = 0; i < mRestoreList.size(); i++) {
            if (isCancelled()) {
                return;
            }
            boolean restore_result = true;
            String appPkg = mRestoreList.get(i).getPackage();
            // Names that would leave mRestorePath, such as ones containing "..", are recorded as
            // failed and never used to build paths. A null package is stored under a null key.
            if (appPkg == null || !isChildOf(mRestorePath, appPkg)) {
                Log.e(TAG, "Invalid package name in backup: " + appPkg);
                mRestoreResult.put(appPkg, false);
                publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                j++;
                continue;
            }
            updateState(23, new String[]{mRestoreList.get(i).getAppName()});
            // A backup marked as including its apk but with no apk file counts as a failure, and
            // the data is not restored.
            if (mRestoreList.get(i).getIsApkIncluded()) {
                Log.d(TAG, "Start to restore " + appPkg + " apk");

                File apkFile = getApkFromPkg(appPkg);

                if (apkFile == null) {
                    restore_result = false;
                    mRestoreResult.put(appPkg, false);
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                    j++;
                    continue;
                }

                // The backup's versionCode is passed so that installApk can skip the install when
                // a newer version is already installed.
                boolean returnResult = installApk(apkFile, appPkg, mRestoreList.get(i).getVersionCode());

                if (!returnResult) {
                    Log.e(TAG, "Install apk failed");
                    restore_result = false;
                    mRestoreResult.put(appPkg, false);
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                    j++;
                    continue;
                }
            }

            if (isCancelled()) {
                return;
            }

            PackageInfo pkgInfo = null;
            try {
                // The data copy needs the installed package's PackageInfo. An app that is still
                // not installed, because it had no apk or the install was skipped, gets a failed
                // result.
                pkgInfo = mContext.getPackageManager().getPackageInfo(appPkg, 0);

                if (pkgInfo == null) {
                    Log.e(TAG, "without pkg info, can't restore data");
                    mRestoreResult.put(appPkg, false);
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                    j++;
                    continue;
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "app not installed, can't restore data");
                mRestoreResult.put(appPkg, false);
                publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                j++;
                continue;
            }

            int uid = pkgInfo.applicationInfo.uid;
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "Uid for " + appPkg + ": " + uid);
            }
            Log.d(TAG, "Start to restore " + appPkg + " data");

            StringBuilder sb1 = new StringBuilder();

            // Walks from this app's cache folder up two levels to the folder that holds every
            // app's data folder, for example "/data/data/<own pkg>/cache" becomes "/data/data".
            // Each package's data is copied beneath it.
            String destPath = mContext.getCacheDir().getParentFile().getParent();
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, " restore destPath: " + destPath);
            }

            // Packages in GeneralUtils.mSpecialApps are restored through dealWithSpecialApps plus
            // the copies below. Neither outcome is checked, so these packages are always marked
            // successful unless cancelled.
            if (GeneralUtils.mSpecialApps.containsKey(appPkg)) {
                dealWithSpecialApps(appPkg);
                // The launcher package on API 19 or later, and the message package on every level,
                // also get their data folder copied. The launcher copy passes an extra true flag
                // to AgentCopyInfo.
                if ((appPkg.equals("com.teltario.launcher") && Build.VERSION.SDK_INT >= 19)) {
                    AgentCopyInfo copyInfo_mask = new AgentCopyInfo(pkgInfo, mRestorePath + "/" + appPkg + "/" + appPkg, destPath, false, true);
                    copyHelper.copy(copyInfo_mask);
                }
                if (appPkg.equals("com.teltario.message")) {
                    AgentCopyInfo copyInfo_sms = new AgentCopyInfo(pkgInfo, mRestorePath + "/" + appPkg + "/" + appPkg, destPath, false);
                    copyHelper.copy(copyInfo_sms);
                }
            } else {

                try {
                    // For two named packages, extra folders found in the backup are moved (copied,
                    // then deleted) to GeneralUtils.INTERNAL_PATH. Any exception here is only
                    // logged and does not fail the package.
                    if (appPkg.equals("com.teltario.supernote")) {
                        String foldername = ".AsusSuperNote";
                        String srcpath = mRestorePath + "/" + appPkg + "/" + foldername;
                        File specfolder = new File(srcpath);
                        if (specfolder.exists()) {
                            String despath = GeneralUtils.INTERNAL_PATH;
                            if (mFileUtils == null) {
                                mFileUtils = new FileUtils();
                            }
                            mFileUtils.copy(srcpath, despath);
                            mFileUtils.del(srcpath);
                        }
                    }
                    if (appPkg.equals("com.teltario.quickmemo")) {

                        String foldername2 = "quickmemo";
                        String srcpath2 = mRestorePath + "/" + appPkg + "/" + foldername2;
                        File specfolder2 = new File(srcpath2);
                        if (specfolder2.exists()) {
                            String despath = GeneralUtils.INTERNAL_PATH;
                            if (mFileUtils == null) {
                                mFileUtils = new FileUtils();
                            }
                            mFileUtils.copy(srcpath2, despath);
                            mFileUtils.del(srcpath2);
                        }
                        String foldername = ".ASUS_QuickMemo";
                        String srcpath = mRestorePath + "/" + appPkg + "/" + foldername;
                        File specfolder = new File(srcpath);
                        if (specfolder.exists()) {
                            String despath = GeneralUtils.INTERNAL_PATH;
                            if (mFileUtils == null) {
                                mFileUtils = new FileUtils();
                            }
                            mFileUtils.copy(srcpath, despath);
                            mFileUtils.del(srcpath);
                        }
                    }

                    // An "androiddata/<pkg>" folder in the backup is moved to
                    // GeneralUtils.ANDROID_DATA_PATH. This is the external app-data counterpart of
                    // the private data copied next.
                    String foldername = "androiddata/" + appPkg;
                    String srcDataPath = mRestorePath + "/" + appPkg + "/" + foldername;
                    File specAppData = new File(srcDataPath);
                    if (specAppData.exists()) {
                        String despath = GeneralUtils.ANDROID_DATA_PATH;
                        if (mFileUtils == null) {
                            mFileUtils = new FileUtils();
                        }
                        mFileUtils.copy(srcDataPath, despath);
                        mFileUtils.del(srcDataPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The package's private data lives at <restore folder>/<pkg>/<pkg>. The helper's
                // boolean result decides between a failure entry and continuing to the success
                // path.
                AgentCopyInfo copyInfo = new AgentCopyInfo(pkgInfo, mRestorePath + "/" + appPkg + "/" + appPkg, destPath, false);
                if (restore_result) {
                    restore_result = copyHelper.copy(copyInfo);

                }
                if (!restore_result) {
                    mRestoreResult.put(appPkg, false);
                    Log.e(TAG, "Copy " + appPkg + " to data/data failed");
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);

                    sb1.delete(0, sb1.length());
                    j++;
                    continue;
                }
            }
            if (isCancelled()) {
                return;
            }

            Log.d(TAG, "successfully restore " + appPkg);
            mRestoreResult.put(appPkg, true);
            publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);

            j++;
            if (isCancelled()) {
                return;
            }
        }
    }

    /**
     * Folder-mode version of copyToInternalIfNecessary. The temp copy goes into a
     * ".single_header_temp" subfolder, is named after the package archive, and its path is stored
     * in mRestoreRawDataPath2. Return codes are the same: 99 or 502.
     */
    private int copyToInternalIfNecessary2(String orgPath) {
        int result = 502;
        mRestoreRawDataPath2 = orgPath;

        if (!orgPath.startsWith(GeneralUtils.INTERNAL_PATH)) {
            GeneralUtils.ensureFolderExist(GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH
                    + ".single_header_temp/");
            File tempForFileFromExternal = new File(GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH
                    + ".single_header_temp/."
                    + stripRestoreFileNameFromPath2(orgPath) + "_temp_temp");

            if (!tempForFileFromExternal.exists()) {
                try {
                    mFileUtils = new FileUtils();
                    if (mFileUtils.copy(orgPath, tempForFileFromExternal.getAbsolutePath())) {
                        result = 99;
                    } else {
                        result = 502;
                        Log.e(TAG, "Copy temp file to Internal failed");
                    }
                } catch (InterruptedException e) {
                    result = 502;
                    Log.w(TAG, "copy to internal is interrupted");
                } catch (IOException e) {
                    result = 502;

                    Log.w(TAG, "failed to copy temp file to internal due to IOException", e);
                } finally {
                    mFileUtils = null;
                }

                if (result != 99) {
                    return result;
                }

            }

            publishProgress(4, 100);
            mRestoreRawDataPath2 = tempForFileFromExternal.getAbsolutePath();

        }

        return 99;
    }

    /**
     * Folder-mode version of decrypAndDecompress. It skips mHeaderLength2 bytes and extracts only
     * this package, via mRestoreList2, into a per-package "_abutemp" folder that becomes
     * mRestorePath2. Return codes are the same.
     */
    private int decrypAndDecompress2(String orgPath) {
        int decryptAndDecompressResult;

        FileInputStream isForRaw = null;
        FileOutputStream osForTemp = null;

        GeneralUtils.ensureFolderExist(GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH
                + ".single_header_temp/");
        String tempFileToBeDecrypt = GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH
                + ".single_header_temp/."
                + stripRestoreFileNameFromPath2(orgPath) + "_temp";

        try {
            File raw = new File(mRestoreRawDataPath2);
            isForRaw = new FileInputStream(raw);
            osForTemp = new FileOutputStream(tempFileToBeDecrypt);

            byte[] buffer1 = new byte[mHeaderLength2];
            isForRaw.read(buffer1, 0, buffer1.length); // skip header

            double dataSize = raw.length() - mHeaderLength2;

            byte[] barray = new byte[2048];
            int readSize = 0;
            int writeSize = 0;
            while ((readSize = isForRaw.read(barray)) != -1 && !isCancelled()) {
                osForTemp.write(barray, 0, readSize);
                writeSize += readSize;
                // Same 5 to 10 mapping as decrypAndDecompress, repeated for each package archive
                // in folder mode.
                publishProgress((int) (writeSize / dataSize * 5 + 5), 100);
            }


            FileUtils.closeStream(osForTemp);
            FileUtils.closeStream(isForRaw);

        } catch (Exception e) {
            e.printStackTrace();
            return 504;
        } finally {
            FileUtils.closeStream(osForTemp);
            FileUtils.closeStream(isForRaw);
        }


        File tempFileToDecryptDataAndApk = new File(tempFileToBeDecrypt);

        if (GeneralUtils.DEBUG) {
            Log.d(TAG, "tempFileToDecryptDataAndApk: " + tempFileToDecryptDataAndApk);
            Log.d(TAG, "size of tempFileToDecryptDataAndApk: " + tempFileToDecryptDataAndApk.length());
        }

        if (isCancelled()) {
            return -1;
        }

        publishProgress(10, 100);

        // Because this path is rebuilt from the package archive name, getApkFromPkg2 and the data
        // copies in realRestore2 read this package's extraction.
        mRestorePath2 = GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH
                + ".single_header_temp/."
                + stripRestoreFileNameFromPath2(orgPath) + "_abutemp";

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("header_version", mHeaderVersion);
        params.put("restore_list", mRestoreList2);

        mExtractMethod = DataExtractFactory.createExtractMethod(params);
        mExtractMethod.init(false, this, mPassword);
        decryptAndDecompressResult = mExtractMethod.execute(tempFileToDecryptDataAndApk.getAbsolutePath(),
                mRestorePath2);

        return decryptAndDecompressResult;
    }

    /**
     * Folder mode. The header file's parent folder holds one "<pkg>.abu1" archive per app. For
     * example ".../Backup1/.fullheader.abu" gives the folder ".../Backup1/", which is searched for
     * "pkg.name.abu1". Each archive is parsed, copied if needed and extracted on its own before
     * the same install and data steps as realRestore run, using mRestorePath2 in place of
     * mRestorePath.
     */
    private void realRestore2() {

        mRestoreResult = new HashMap<String, Boolean>();
        int j = 0;

        AppDataCopyHelper copyHelper = new AppDataCopyHelper();

        File fileO = new File(mOriginalPath);
        String tempname = fileO.getName();
        String folder = mOriginalPath.substring(0, mOriginalPath.length() - tempname.length());
        for (int i = 0; i < mRestoreList.size(); i++) {
            if (isCancelled()) {
                return;
            }
            // Runs before each package, ahead of that package's own header parse and extraction.
            GeneralUtils.cleanSingleRestoreTrash();
            boolean restore_result = true;
            String appPkg = mRestoreList.get(i).getPackage();
            // The archive name built from the package must stay inside the backup folder, for the
            // same reason as in realRestore; a missing archive is recorded as failed as well.
            if (appPkg == null || !isChildOf(folder, appPkg + ".abu1")) {
                Log.e(TAG, "Invalid package name in backup: " + appPkg);
                mRestoreResult.put(appPkg, false);
                publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                j++;
                continue;
            }
            String singleAbuFilePath = folder + appPkg + ".abu1";
            if (!new File(singleAbuFilePath).exists()) {
                mRestoreResult.put(appPkg, false);
                publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                j++;
                continue;
            }
            AppListItem appItem = mRestoreList.get(i);
            mRestoreList2 = new ArrayList<AppListItem>();
            mRestoreList2.add(appItem);
            updateState(23, new String[]{mRestoreList.get(i).getAppName()});
            // Order matters and the checks short-circuit. parseHeader2 sets mHeaderLength2 and
            // copyToInternalIfNecessary2 sets mRestoreRawDataPath2, and decrypAndDecompress2 reads
            // both. Any step returning something other than 0, 99 or 103 respectively fails only
            // this package.
            if (parseHeader2(singleAbuFilePath) != 0
                    || copyToInternalIfNecessary2(singleAbuFilePath) != 99
                    || decrypAndDecompress2(singleAbuFilePath) != 103) {
                mRestoreResult.put(appPkg, false);
                publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                j++;
                continue;
            }

            if (mRestoreList.get(i).getIsApkIncluded()) {
                Log.d(TAG, "Start to restore " + appPkg + " apk");

                File apkFile = getApkFromPkg2(appPkg);
                if (apkFile == null) {
                    restore_result = false;
                    mRestoreResult.put(appPkg, false);
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                    j++;
                    continue;
                }

                boolean returnResult = installApk(apkFile, appPkg, mRestoreList.get(i).getVersionCode());

                if (!returnResult) {
                    Log.e(TAG, "Install apk failed");
                    restore_result = false;
                    mRestoreResult.put(appPkg, false);
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                    j++;
                    continue;
                }
            }

            if (isCancelled()) {
                return;
            }

            PackageInfo pkgInfo = null;
            try {
                pkgInfo = mContext.getPackageManager().getPackageInfo(appPkg, 0);

                if (pkgInfo == null) {
                    Log.e(TAG, "without pkg info, can't restore data");
                    mRestoreResult.put(appPkg, false);
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                    j++;
                    continue;
                }

            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "app not installed, can't restore data");
                mRestoreResult.put(appPkg, false);
                publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);
                j++;
                continue;
            }

            int uid = pkgInfo.applicationInfo.uid;
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "Uid for " + appPkg + ": " + uid);
            }
            Log.d(TAG, "Start to restore " + appPkg + " data");

            StringBuilder sb1 = new StringBuilder();

            String destPath = mContext.getCacheDir().getParentFile().getParent();
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, " restore destPath: " + destPath);
            }

            // As in realRestore, special packages are marked successful whatever
            // dealWithSpecialApps2 and the two extra copies achieve.
            if (GeneralUtils.mSpecialApps.containsKey(appPkg)) {
                dealWithSpecialApps2(appPkg);
                if ((appPkg.equals("com.teltario.launcher") && Build.VERSION.SDK_INT >= 19)) {
                    AgentCopyInfo copyInfo_mask = new AgentCopyInfo(pkgInfo, mRestorePath2 + "/" + appPkg + "/" + appPkg, destPath, false, true);
                    copyHelper.copy(copyInfo_mask);
                }
                if (appPkg.equals("com.teltario.message")) {
                    AgentCopyInfo copyInfo_sms = new AgentCopyInfo(pkgInfo, mRestorePath2 + "/" + appPkg + "/" + appPkg, destPath, false);
                    copyHelper.copy(copyInfo_sms);
                }
            } else {

                try {
                    if (appPkg.equals("com.teltario.supernote")) {
                        String foldername = ".AsusSuperNote";
                        String srcpath = mRestorePath2 + "/" + appPkg + "/" + foldername;
                        File specfolder = new File(srcpath);
                        if (specfolder.exists()) {
                            String despath = GeneralUtils.INTERNAL_PATH;
                            if (mFileUtils == null) {
                                mFileUtils = new FileUtils();
                            }
                            mFileUtils.copy(srcpath, despath);
                            mFileUtils.del(srcpath);
                        }
                    }
                    if (appPkg.equals("com.teltario.quickmemo")) {

                        String foldername2 = "quickmemo";
                        String srcpath2 = mRestorePath2 + "/" + appPkg + "/" + foldername2;
                        File specfolder2 = new File(srcpath2);
                        if (specfolder2.exists()) {
                            String despath = GeneralUtils.INTERNAL_PATH;
                            if (mFileUtils == null) {
                                mFileUtils = new FileUtils();
                            }
                            mFileUtils.copy(srcpath2, despath);
                            mFileUtils.del(srcpath2);
                        }
                        String foldername = ".ASUS_QuickMemo";
                        String srcpath = mRestorePath2 + "/" + appPkg + "/" + foldername;
                        File specfolder = new File(srcpath);
                        if (specfolder.exists()) {
                            String despath = GeneralUtils.INTERNAL_PATH;
                            if (mFileUtils == null) {
                                mFileUtils = new FileUtils();
                            }
                            mFileUtils.copy(srcpath, despath);
                            mFileUtils.del(srcpath);
                        }
                    }
                    String foldername = "androiddata/" + appPkg;
                    String srcDataPath = mRestorePath2 + "/" + appPkg + "/" + foldername;
                    File specAppData = new File(srcDataPath);
                    if (specAppData.exists()) {
                        String despath = GeneralUtils.ANDROID_DATA_PATH;
                        if (mFileUtils == null) {
                            mFileUtils = new FileUtils();
                        }
                        mFileUtils.copy(srcDataPath, despath);
                        mFileUtils.del(srcDataPath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AgentCopyInfo copyInfo = new AgentCopyInfo(pkgInfo, mRestorePath2 + "/" + appPkg + "/" + appPkg, destPath, false);
                if (restore_result) {
                    restore_result = copyHelper.copy(copyInfo);

                }
                if (!restore_result) {
                    mRestoreResult.put(appPkg, false);
                    Log.e(TAG, "Copy " + appPkg + " to data/data failed");
                    publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);

                    sb1.delete(0, sb1.length());
                    j++;
                    continue;
                }
            }
            if (isCancelled()) {
                return;
            }

            Log.d(TAG, "successfully restore " + appPkg);
            mRestoreResult.put(appPkg, true);
            publishProgress((int) ((float) (j + 1) / (float) mRestoreList.size() * 30 + 70), 100);

            j++;
            if (isCancelled()) {
                return;
            }
        }
    }

    /**
     * Chooses the restore routine from the package's category in GeneralUtils.mSpecialApps. Each
     * routine reads its files from mRestorePath/<pkg>. Any exception, including one from a missing
     * map entry, is swallowed, and the calendar result code is discarded, so the caller sees no
     * failure from here.
     */
    private void dealWithSpecialApps(String appPkg) {
        try {
            switch (GeneralUtils.mSpecialApps.get(appPkg)) {
                // SMS and MMS are restored together from the same package folder. The MMS restore
                // also gets the folder itself, besides its data file.
                case SMS:
                    SmsInfo si = new SmsInfo(mContext);
                    String smsfile = mRestorePath + "/" + appPkg + "/" + SmsInfo.SMS_FILENAME;
                    si.restoreSms(smsfile);
                    MmsInfo mi = new MmsInfo(mContext);
                    String mmspath = mRestorePath + "/" + appPkg;
                    String mmsfile = mRestorePath + "/" + appPkg + "/" + MmsInfo.MMS_FILENAME;
                    mi.restoreMms(mmsfile, mmspath);
                    break;
                case CALLLOG:
                    CallLogInfo cli = new CallLogInfo(mContext);
                    String calllogfile = mRestorePath + "/" + appPkg + "/" + CallLogInfo.CALLLOG_FILEMANE;
                    cli.restoreCalllog(calllogfile);
                    break;
                case CONTACT:
                    ContactUtils cUtils = new ContactUtils(mContext);
                    cUtils.RestoreContacts(mRestorePath + "/" + appPkg + "/" + "contacts");
                    break;
                // The wallpaper is set from the package folder before the launcher layout file is
                // restored.
                case LAUNCHER:
                    LauncherInfo li = new LauncherInfo(mContext);
                    String lunfile = mRestorePath + "/" + appPkg + "/" + LauncherInfo.LAUNCHER_FILENAME;
                    li.setwallpaper(mRestorePath + "/" + appPkg + "/" + "wallpaper");
                    li.restoreLauncher(lunfile);
                    break;
                case CALENDAR:
                    String path = mRestorePath + "/" + appPkg;
                    doCalendarRestore(path);
                    break;
                case WIFI:
                    WifiInfo wi = new WifiInfo(mContext);
                    String wifiPath = mRestorePath + "/" + appPkg;
                    wi.restoreWifi(wifiPath);
                    break;
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Identical dispatch to dealWithSpecialApps, but reading from mRestorePath2, the current
     * package's folder-mode extraction.
     */
    private void dealWithSpecialApps2(String appPkg) {
        try {
            switch (GeneralUtils.mSpecialApps.get(appPkg)) {
                case SMS:
                    SmsInfo si = new SmsInfo(mContext);
                    String smsfile = mRestorePath2 + "/" + appPkg + "/" + SmsInfo.SMS_FILENAME;
                    si.restoreSms(smsfile);
                    MmsInfo mi = new MmsInfo(mContext);
                    String mmspath = mRestorePath2 + "/" + appPkg;
                    String mmsfile = mRestorePath2 + "/" + appPkg + "/" + MmsInfo.MMS_FILENAME;
                    mi.restoreMms(mmsfile, mmspath);
                    break;
                case CALLLOG:
                    CallLogInfo cli = new CallLogInfo(mContext);
                    String calllogfile = mRestorePath2 + "/" + appPkg + "/" + CallLogInfo.CALLLOG_FILEMANE;
                    cli.restoreCalllog(calllogfile);
                    break;
                case CONTACT:
                    ContactUtils cUtils = new ContactUtils(mContext);
                    cUtils.RestoreContacts(mRestorePath2 + "/" + appPkg + "/" + "contacts");
                    break;
                case LAUNCHER:
                    LauncherInfo li = new LauncherInfo(mContext);
                    String lunfile = mRestorePath2 + "/" + appPkg + "/" + LauncherInfo.LAUNCHER_FILENAME;
                    li.setwallpaper(mRestorePath2 + "/" + appPkg + "/" + "wallpaper");
                    li.restoreLauncher(lunfile);
                    break;
                case CALENDAR:
                    String path = mRestorePath2 + "/" + appPkg;
                    doCalendarRestore(path);
                    break;
                case WIFI:
                    WifiInfo wi = new WifiInfo(mContext);
                    String wifiPath = mRestorePath2 + "/" + appPkg;
                    wi.restoreWifi(wifiPath);
                    break;
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Imports "calendar.vcs" from path into the calendar set up by VCalendarUtils.prepareCalendar.
     * Returns -100 or -200 when that preparation fails, -500 when the file is absent, 10 when it
     * is empty or holds no event markers, and -10 when GeneralUtils.bCancelled is set. It returns
     * -400 when fewer or more events were parsed than markers counted, and 0 otherwise.
     */
    private int doCalendarRestore(String path) {
        int mTotalCount = 0;
        int result = 0;

        long calendarId = VCalendarUtils.prepareCalendar(mContext);
        if (calendarId == -100L) {
            result = -100;
            return result;
        } else if (calendarId == -200L) {
            result = -200;
            return result;
        }
        File vcsFile = new File(path, "calendar.vcs");
        if (vcsFile != null && vcsFile.exists() && vcsFile.isFile()) {

            String vcalStr = null;
            FileInputStream fis = null;
            try {
                // The whole file is read with a single read call into a buffer of its exact
                // length, then decoded with the platform default charset.
                byte[] buffer = new byte[(int) vcsFile.length()];
                fis = new FileInputStream(vcsFile);
                fis.read(buffer);
                vcalStr = new String(buffer);
                fis.close();

                if (TextUtils.isEmpty(vcalStr)) {
                    result = 10;
                    return result;
                }

                // Counts occurrences of the event marker by how much the text shrinks when every
                // one is removed. For example 3 markers of 12 characters shrink it by 36, and 36 /
                // 12 = 3.
                mTotalCount = (vcalStr.length() - vcalStr.replace("BEGIN:VEVENT", "").length()) / "BEGIN:VEVENT".length();

            } catch (FileNotFoundException ignored) {
                Toast.makeText(mContext, R.string.cal_backup_err_no_cal_file, Toast.LENGTH_SHORT).show();
                result = -500;
            } catch (IOException e) {
                Toast.makeText(mContext, R.string.operation_fail, Toast.LENGTH_SHORT).show();
                result = -300;
            } finally {
                FileUtils.closeStream(fis);
            }
            if (mTotalCount == 0) {
                result = 10;
            } else {
                if (result == 0) {
                    boolean isPartialParsed = false;
                    if (GeneralUtils.bCancelled) {
                        return -10;
                    } else {
                        Log.d(TAG, "pathUri = " + vcsFile.getAbsolutePath());
                        ArrayList<android.content.Entity> vCalEntities = VCalendarUtils.parseVCS(mContext, vcalStr, calendarId);
                        if (GeneralUtils.bCancelled) {
                            return -10;
                        }
                        if (vCalEntities.size() > 0) {
                            Log.d(TAG, "prepare to insert " + vCalEntities.size() + " event(s)");
                            // Each event is applied in its own batch: the event insert first, then
                            // its reminders. The batch is cleared after each apply, so the
                            // back-reference index is always 0 and every reminder links to the
                            // event inserted just before it in that batch.
                            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                            for (android.content.Entity entity : vCalEntities) {
                                if (GeneralUtils.bCancelled) {
                                    return -10;
                                }
                                ContentProviderOperation.Builder insertEventBuilder = ContentProviderOperation.newInsert(CalendarContract.Events.CONTENT_URI);
                                insertEventBuilder.withValues(entity.getEntityValues());
                                ops.add(insertEventBuilder.build());

                                int backRefEventId = ops.size() - 1;
                                ArrayList<Entity.NamedContentValues> subValues = entity.getSubValues();
                                for (Entity.NamedContentValues sub : subValues) {
                                    // Only sub-values aimed at the Reminders URI are inserted;
                                    // other sub-entries of an event are dropped.
                                    if (CalendarContract.Reminders.CONTENT_URI.equals(sub.uri)) {
                                        ContentProviderOperation.Builder insertReminderBuilder = ContentProviderOperation.newInsert(CalendarContract.Reminders.CONTENT_URI);
                                        insertReminderBuilder.withValues(sub.values);
                                        insertReminderBuilder.withValueBackReference(CalendarContract.Reminders.EVENT_ID, backRefEventId);
                                        ops.add(insertReminderBuilder.build());
                                    }
                                }
                                VCalendarUtils.applyBatch(mContext, ops);
                                ops.clear();
                            }
                        }

                        // A count mismatch is reported as -400 even though every parsed event has
                        // already been inserted.
                        if (mTotalCount != vCalEntities.size()) {
                            isPartialParsed = true;
                        }
                        if (isPartialParsed) {
                            result = -400;
                            return result;
                        } else {
                            result = 0;
                            return result;
                        }
                    }
                } else {
                    return result;
                }
            }

            return result;
        }
        result = -500;
        return result;
    }

    /**
     * First blocks on the task manager's delete lock, rechecking after each wake-up, until its
     * background deletion is done. State 20 then parses the header. Otherwise it prepares the
     * payload (state 24) or checks for an earlier extraction, switches to state 23 and restores.
     * Returns 100 when the restore loop finishes, -1 on cancel, a step's error code, or 399 on any
     * exception.
     */
    @Override
    public Integer doInBackground(Void... params) {

        try {
            Object lock = ((TaskManager) mProgressTracker).getDeleteLock();

            synchronized (lock) {
                while (!((TaskManager) mProgressTracker).isBgDeletionFinish()) {
                    if (GeneralUtils.DEBUG) {
                        Log.i(TAG, "background deletion is not finished yet");
                    }
                    try {
                        lock.wait();

                    } catch (InterruptedException e) {
                        Log.w(TAG, "", e);
                    }
                }
            }
            int result;

            if (mCurState == 20) {

                // Restore leftovers are cleared before a header parse, with no tracker passed.
                GeneralUtils.cleanRestoringTrash(null);

                // Returns the header parse code directly; onPostExecute cleans up unless it is
                // 101.
                result = isCancelled() ? -1 : parseHeader();
                return result;
            } else {
                publishProgress(0, 100);

                setRestoreAppList();

                // Archives go through the internal copy (must return 99) and the extraction (must
                // return 103), with a cancel check after each step. A folder backup only clears
                // leftovers, because realRestore2 extracts each package later.
                if (mCurState == 24) {
                    File restoreFiletemp = new File(mOriginalPath);
                    if (restoreFiletemp != null && restoreFiletemp.getName().startsWith(".fullheader.abu")) {
                        GeneralUtils.cleanRestoringTrash(null);
                    } else {


                        result = copyToInternalIfNecessary();
                        if (isCancelled()) {
                            return -1;
                        }
                        if (result != 99) {
                            return result;
                        }

                        result = decrypAndDecompress();
                        if (isCancelled()) {
                            return -1;
                        }
                        if (result != 103) {
                            if (GeneralUtils.DEBUG) {
                                Log.e(TAG, "decryptAndDecompressResult: " + result);
                            }
                            return result;
                        }
                    }

                } else {
                    File restoreFile = new File(mRestorePath);
                    // A folder backup is extracted item by item in realRestore2, so only an
                    // archive needs its earlier extraction folder.
                    if (!restoreFile.exists() && !new File(mOriginalPath).getName().startsWith(".fullheader.abu")) {
                        return 503;
                    }

                }

                // Moving to state 23 makes onProgressUpdate show per-app messages from here on.
                mCurState = 23;
                File restoreFiletemp = new File(mOriginalPath);
                if (restoreFiletemp != null && restoreFiletemp.getName().startsWith(".fullheader.abu")) {

                    GeneralUtils.cleanRestoringTrash(null);
                    realRestore2();
                    // Folder mode sets 100 without checking isCancelled. Per-package failures show
                    // only in mRestoreResult.
                    result = 100;

                } else {
                    // Jumps to 70 because realRestore's per-package steps fill the range from 70
                    // to 100.
                    publishProgress(70, 100);

                    realRestore();
                    Log.d(TAG, "restore result: " + mRestoreResult);
                    result = isCancelled() ? -1 : 100;
                }

            }

            return result;

        } catch (Exception io) {
            Log.i(TAG, "RestoreAsyncTask doInBackground Exception " + io.getMessage());
        }

        return 399;

    }

    /**
     * realRestore and realRestore2 call this with 23 and the app name. The task is also handed to
     * each extractor through init, so the extractor can call it as well.
     */
    @Override
    public void updateState(int state, String[] msg) {
        this.mCurState = state;
        this.mStateMsg = msg;
    }

    /**
     * Lets callers that hold this task, such as the extractor given it in init, report progress
     * through publishProgress, which delivers it on the UI thread.
     */
    @Override
    public void updateProgress(int p, int r) {
        publishProgress(p, r);
    }

    /**
     * progress[0] is the current value and progress[1] the maximum; every publishProgress call in
     * this class passes both. The message shown depends on mCurState at delivery time, not when
     * the progress was published.
     */
    @Override
    public void onProgressUpdate(Integer... progress) {
        if (mProgressTracker != null) {
            switch (mCurState) {
                case 21:
                    mProgressTracker.onProgress(progress[0], progress[1],
                            mContext.getString(R.string.dialog_parsing_backupfile));
                    break;
                case 22:
                    mProgressTracker.onProgress(progress[0], progress[1],
                            mContext.getString(R.string.dialog_restoring));
                    break;
                case 23:
                    if (mStateMsg != null) {
                        mProgressTracker.onProgress(progress[0], progress[1],
                                mContext.getString(R.string.dialog_restoring_appname,
                                        mStateMsg[0]));
                    } else {
                        mProgressTracker.onProgress(progress[0], progress[1],
                                mContext.getString(R.string.dialog_restoring_msg_restore));
                    }
                    break;
                case 24:
                    mProgressTracker.onProgress(progress[0], progress[1],
                            mContext.getString(R.string.dialog_restoring_msg_restore));
                    break;
                default:
                    mProgressTracker.onProgress(progress[0], progress[1],
                            mContext.getString(R.string.dialog_restoring));
            }
        }
    }

    @Override
    public void onPostExecute(Integer result) {
        Log.d(TAG, "restore result code: " + result);

        if (mCurState == 20) {
            if (result != 101) {
                cleanData();
            }
        } else {
            if (result == 100) {
                // Rebuilds mRestoreList to keep only packages whose result is false. The tracker
                // therefore gets the full result map plus the list of apps left unrestored.
                ArrayList<AppListItem> temp = new ArrayList<AppListItem>();
                temp.addAll(mRestoreList);
                mRestoreList.clear();
                Log.d(TAG, "temp size: " + temp.size());
                for (int i = 0; i < temp.size(); i++) {
                    AppListItem app = temp.get(i);
                    Log.d(TAG, "i " + i + "temp: " + temp.size() + " left: " + mRestoreList.size());
                    if (!mRestoreResult.get(app.getPackage())) {
                        mRestoreList.add(app);
                    }
                }

                temp.clear();
                ((TaskManager) mProgressTracker).updateRestoreResult(mRestoreResult, mRestoreList);
            } else {
                cleanData();
            }
        }

        if (mProgressTracker != null) {
            mProgressTracker.onCompleted(result);
        }

        // Matches the startService in onPreExecute; in state 20 no service was started, and
        // stopping a service that is not running does nothing.
        mContext.stopService(new Intent(mContext, EmptyService.class));

    }

}
