package com.teltario.backuprestore.activity;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Bundle;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.SortUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the backups on each storage: internal storage first (GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH),
 * then every other volume of GeneralUtils.mStorageVolumeList (its "ASUSBackup" folder, where backups
 * are copied to). Each storage that holds backups gives a header row titled with the volume's
 * description, followed by its backups sorted with the "sort" code of the arguments. A backup is
 * either a folder holding ".fullheader.abu" and one ".abu1" file per item, or a single ".abu" file.
 * Dot-prefixed entries are the temp files and folders of running or broken tasks and are skipped.
 */
public class BackupFilesLoader extends AsyncTaskLoader<ArrayList<BackupFile>> {
    private static final String TAG = "BackupFilesLoader";

    private static final String FULL_HEADER_NAME = ".fullheader.abu";
    private static final String BACKUP_FILE_SUFFIX = ".abu";
    private static final String EXTERNAL_BACKUP_FOLDER = "/ASUSBackup/";

    ArrayList<BackupFile> mBackupFiles;
    int mSortType;

    /**
     * Indexes of the header rows in the list last delivered.
     */
    private int[] mHeaderPos = new int[0];

    public BackupFilesLoader(Context context, Bundle args) {
        super(context);
        // args must not be null; a missing "sort" reads as 0.
        mSortType = args.getInt("sort");
    }

    @Override
    public ArrayList<BackupFile> loadInBackground() {
        ArrayList<BackupFile> entries = new ArrayList<BackupFile>();

        addStorageSection(entries, GeneralUtils.INTERNAL_PATH,
                GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);

        if (GeneralUtils.mStorageVolumeList != null) {
            for (StorageVolume volume : GeneralUtils.mStorageVolumeList) {
                String path = volume.getPath();
                if (path.equalsIgnoreCase(GeneralUtils.INTERNAL_PATH)) {
                    continue;
                }
                addStorageSection(entries, path, path + EXTERNAL_BACKUP_FOLDER);
            }
        }
        return entries;
    }

    /**
     * Appends the header and the sorted backups of one storage. A storage without backups adds
     * nothing, so a list without any backup is empty.
     */
    private void addStorageSection(ArrayList<BackupFile> entries, String storagePath,
            String backupFolder) {
        File[] files = new File(backupFolder).listFiles();
        if (files == null) {
            return;
        }
        ArrayList<BackupFile> section = new ArrayList<BackupFile>();
        for (File f : files) {
            String name = f.getName();
            if (name.startsWith(".")) {
                continue;
            }
            String displayName;
            if (f.isDirectory()) {
                if (!new File(f, FULL_HEADER_NAME).isFile()) {
                    continue;
                }
                // A renamed folder gets the ".abu" suffix (DialogUtils' rename dialog), shown without it.
                displayName = name.endsWith(BACKUP_FILE_SUFFIX)
                        ? name.substring(0, name.length() - BACKUP_FILE_SUFFIX.length()) : name;
            } else if (name.endsWith(BACKUP_FILE_SUFFIX)) {
                displayName = name.substring(0, name.length() - BACKUP_FILE_SUFFIX.length());
            } else {
                continue;
            }

            BackupFile item = new BackupFile(false, displayName);
            item.filePath = f.getAbsolutePath();
            item.fileTimeStamp = f.lastModified();
            item.fileSize = FileUtils.getFileSize(f);
            try {
                item.fileId = GeneralUtils.getFileID(getContext(), f);
            } catch (IOException e) {
                Log.w(TAG, "getFileID failed: " + f, e);
            }
            section.add(item);
        }
        if (section.isEmpty()) {
            return;
        }
        Collections.sort(section, SortUtils.getBackupFileComparator(mSortType));

        entries.add(new BackupFile(true, getStorageTitle(storagePath)));
        entries.addAll(section);
    }

    /**
     * The volume's own description ("Internal shared storage", "SD card", ...), or the storage
     * path when the volume is not in the list.
     */
    private String getStorageTitle(String storagePath) {
        if (GeneralUtils.mStorageVolumeList != null) {
            for (StorageVolume volume : GeneralUtils.mStorageVolumeList) {
                if (storagePath.equalsIgnoreCase(volume.getPath())) {
                    return volume.getDescription(getContext());
                }
            }
        }
        return storagePath;
    }

    /**
     * Indexes of the header rows in the list last delivered, in ascending order.
     */
    public int[] getHeaderPos() {
        return mHeaderPos;
    }

    @Override
    public void deliverResult(ArrayList<BackupFile> files) {
        if (isReset()) {
            if (files != null) {
                onReleaseResources(files);
            }
        }
        ArrayList<BackupFile> oldFiles = mBackupFiles;
        mBackupFiles = files;
        mHeaderPos = findHeaderPos(files);

        if (isStarted()) {
            super.deliverResult(files);
        }

        if (oldFiles != null) {
            onReleaseResources(oldFiles);
        }
    }

    private static int[] findHeaderPos(List<BackupFile> files) {
        if (files == null) {
            return new int[0];
        }
        int count = 0;
        for (BackupFile f : files) {
            if (f.isHeader) {
                count++;
            }
        }
        int[] pos = new int[count];
        int n = 0;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).isHeader) {
                pos[n++] = i;
            }
        }
        return pos;
    }

    @Override
    protected void onStartLoading() {
        if (mBackupFiles != null) {
            deliverResult(mBackupFiles);
        }

        if (takeContentChanged() || mBackupFiles == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(ArrayList<BackupFile> files) {
        super.onCanceled(files);

        onReleaseResources(files);
    }

    @Override
    protected void onReset() {
        super.onReset();

        if (GeneralUtils.DEBUG) {
            Log.d(TAG, "onReset");
        }

        // Ensure the loader is stopped
        onStopLoading();

        if (mBackupFiles != null) {
            onReleaseResources(mBackupFiles);
            mBackupFiles = null;
        }
        mHeaderPos = new int[0];
    }

    /**
     * The rows hold no resources; the list itself stays with the client, which may still show it.
     */
    protected void onReleaseResources(ArrayList<BackupFile> files) {
    }
}
