/*
 * Holds the backup file list shown by the My Backups fragment and keeps it in step with storage.
 * Loader id 0 fills the list: it is started in onActivityCreated and restarted on every start,
 * after deleting from a non-empty list, and when a media scan completes (through handler message
 * 2). Each load result replaces the list, and check states carry over by file path. Selection,
 * deletion, rename and the restore space check all walk this one list. The list and the chosen
 * file names survive recreation through the saved instance state.
 */
package com.teltario.backuprestore.activity.controler.mybackupsfragment;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.Loader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.backuprestore.activity.BackupFile;
import com.teltario.backuprestore.activity.BackupFilesLoader;
import com.teltario.backuprestore.activity.MyBackupsFragment;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;
import com.teltario.backuprestore.utils.SortUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

public class ListControler extends AbstractMyBackupsFragmentControler implements
        LoaderManager.LoaderCallbacks<ArrayList<BackupFile>>,
        MediaScannerConnection.MediaScannerConnectionClient,
        IRestoreListControler {

    private static final String TAG = "MyBackupsFragmentListControler";
    /**
     * Path of the backup a dialog is about, set through setViewBackupFile; renameRefresh matches
     * entries against it by filePath.
     */
    private String mViewBackupFile;
    /**
     * Size measured by the last setFileToRestore call; 0 until that method has measured a file.
     */
    private long mCurRestoreFileSize = 0;
    /**
     * {@link BackupFile} list, keeping all {@link BackupFile} elements and
     * header element.
     */
    private final ArrayList<BackupFile> mBackupFilesList = new ArrayList<BackupFile>();
    /**
     * File name (not path) of the first checked entry found by restoreGetToBeDeleteFile; cleared
     * after a delete that reloads the list.
     */
    private String mFileToDelete;
    /**
     * Set by setFileToRestore before its space check, so it holds the name even when that check
     * fails; getRestoreFile throws while it is null.
     */
    private String mFileToRestore;

    /**
     * Handler() binds to the looper of the constructing thread, so reloads posted from the scan
     * callback run there.
     */
    MainHandler mHandler = new MainHandler();

    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            // Message 1 only redraws the list; message 2 reloads it from storage using the sort
            // type currently shown in the sort view.
            switch (msg.what) {
                case 1:
                    getFragment().refresh();
                    break;
                case 2:
                    int type = getISortViewGroup().getSortType();
                    restartLoader(type);
                    break;
                default:
            }
        }
    }

    public ListControler(MyBackupsFragment fragment) {
        super(fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The whole list is saved, header entries included; onCreated reads it back under the same
        // key.
        outState.putParcelableArrayList("fileListState",
                getBackupFilesList());
        if (mFileToDelete != null) {
            outState.putString("fileToDelete", mFileToDelete);
        }
        if (mViewBackupFile != null) {
            outState.putString("fileToView", mViewBackupFile);
        }
        // Written even when null; getString then returns null just as it would for a missing key,
        // so onCreated sees the same result.
        outState.putString("fileToRestore", mFileToRestore);

    }

    @Override
    public void onCreated(Bundle savedInstanceState) {
        /*
         * Restore data from savedInstanceState.
         */
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes fileListState, which matters because
            // initBackupFilesList asserts the list is non-null.
            initBackupFilesList(savedInstanceState
                    .getParcelableArrayList("fileListState"));
            mFileToDelete = savedInstanceState
                    .getString("fileToDelete");
            mViewBackupFile = savedInstanceState
                    .getString("fileToView");
            mFileToRestore = savedInstanceState.
                    getString("fileToRestore");
        }
    }

    @Override
    @Deprecated
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initLoader reuses loader 0 if the LoaderManager already holds it, such as after a
        // configuration change, and creates one only otherwise.
        initLoader(getISortViewGroup().getSortType());
    }

    @Override
    public void onStart() {
        // restartLoader drops any existing loader 0 and loads again, so files added or removed
        // while stopped appear on each start.
        restartLoader(getISortViewGroup().getSortType());
    }

    @Override
    @Deprecated
    public void onStop() {
    }

    @Override
    public Loader<ArrayList<BackupFile>> onCreateLoader(int id, Bundle args) {
        LogUtils.onCreateLoader(TAG, id, args);
        // The progress bar stays on for the whole load, and onLoadFinished turns it off. args
        // carries the sort type under "sort".
        getIUIControler().turnOnHeaderParsingProgress(true);
        return new BackupFilesLoader(getFragment().getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<BackupFile>> loader, ArrayList<BackupFile> data) {
        LogUtils.onLoadFinished(TAG, loader, data);
        // Check states carry over by file path. The old non-header entries are recorded, the list
        // is replaced with data, and matching new entries take the recorded state. Example: if
        // a.abu was checked before a reload that returns a.abu and b.abu, a.abu stays checked and
        // b.abu keeps whatever the loader gave it. The snapshot is skipped when the held list is
        // empty or is the same object as data.
        HashMap<String, Boolean> selectedStateMap = null;
        List<BackupFile> backupFileList = getBackupFilesList();
        if (backupFileList != null
                && backupFileList.size() > 0
                && backupFileList != data) {
            selectedStateMap = new HashMap<String, Boolean>();
            for (BackupFile backupFile : backupFileList) {
                if (!backupFile.isHeader) {
                    selectedStateMap.put(backupFile.filePath, backupFile.isChecked);
                }
            }
            clearBackupFilesList();
        }
        initBackupFilesList(data);
        if (selectedStateMap != null) {
            for (BackupFile f : getBackupFilesList()) {
                if (!f.isHeader) {
                    if (selectedStateMap.containsKey(f.filePath)) {
                        f.isChecked = selectedStateMap.get(f.filePath);
                    }
                }
            }

        }
        // data.size() counts header entries too, so the empty view appears only when the loader
        // returns nothing at all.
        getIUIControler().displayEmptyViewIfNeeded(data.size());
        getIUIControler().turnOnHeaderParsingProgress(false);
        getFragment().refresh();
        getFragment().setDefaultSelected();
    }

    @Override
    @Deprecated
    public void onLoaderReset(Loader<ArrayList<BackupFile>> loader) {
        LogUtils.onLoaderReset(TAG, loader);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        LogUtils.showLog(TAG, "onScanCompleted");
        // Sent through the handler so the reload runs on the handler's thread rather than the one
        // delivering the scan result; renameRefresh starts these scans.
        mHandler.sendEmptyMessage(2);
    }

    @Deprecated
    @Override
    public void onMediaScannerConnected() {
        LogUtils.showLog(TAG, "onMediaScannerConnected");
    }

    @Override
    public void deSelectGroupAll(int groupPosition) {
    }

    @Override
    public void selectGroupAll(int groupPosition) {
    }

    @Override
    public boolean isGroupFullCheck(int groupPosition) {
        return false;
    }

    @Override
    public void selectAll() {
        // Headers are skipped, so only file entries become checked.
        if (getBackupFilesList() != null) {
            for (BackupFile info : getBackupFilesList()) {
                if (info.isHeader) {
                    continue;
                } else {
                    info.isChecked = true;
                }
            }
        }
    }

    @Override
    public void deSelectAll() {
        if (getBackupFilesList() != null) {
            for (BackupFile info : getBackupFilesList()) {
                // Clears every entry, headers included; restoreGetSelectedCount and
                // restoreGetToBeDeleteFile ignore header check states anyway.
                info.isChecked = false;
            }
        }
    }

    @Override
    public boolean isHavingItems() {
        return getListCount() > 0;
    }

    @Override
    public int restoreGetSelectedCount() {
        int count = 0;
        if (getBackupFilesList() != null) {
            for (BackupFile info : getBackupFilesList()) {
                if (info.isHeader) {
                    continue;
                }
                if (info.isChecked) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public String restoreGetToBeDeleteFile() {
        // Takes the first checked non-header entry in list order, and if several are checked the
        // rest are ignored. If none is checked, null comes back and mFileToDelete keeps its
        // previous value.
        if (getBackupFilesList() != null) {
            for (BackupFile info : getBackupFilesList()) {
                if (info.isHeader) {
                    continue;
                }
                if (info.isChecked) {
                    mFileToDelete = info.fileName;
                    return mFileToDelete;
                }
            }
        }
        return null;
    }

    @Override
    public String restoreGetViewBackupFile() {
        return mViewBackupFile;
    }

    @Override
    public long restoreGetRestoreFileSize() {
        return mCurRestoreFileSize;
    }

    @Override
    public boolean setFileToRestore(String fileName) {
        // Returns true only when free space under GeneralUtils.INTERNAL_PATH covers the restore;
        // any exception while measuring ends in false with no dialog.
        try {
            mFileToRestore = fileName;
            long freeSpace = 0;
            File fileToEstimate = new File(fileName);
            freeSpace = GeneralUtils.getStorageFreeSpace(GeneralUtils.INTERNAL_PATH);

            // A folder backup counts the sum of its files; a missing file counts 0 and passes the
            // space check.
            long decryptionTgtSize = FileUtils.getFileSize(fileToEstimate);
            mCurRestoreFileSize = decryptionTgtSize;

            LogUtils.showLog(TAG,
                    "FileNameToRestore: " + fileName + "\n"
                            + "getInternalFreeSpace(): "
                            + Formatter.formatFileSize(getContext(), freeSpace) + "\n"
                            + "File size to decrypt and decompress: " + decryptionTgtSize);

            // Restoring requires free internal space of three times the file size
            if (freeSpace < 3 * decryptionTgtSize) {
                // Example: a 200 MB backup needs at least 600 MB free, so 599 MB lands here and
                // 600 MB passes.
                LogUtils.showLog(TAG, "Insufficient space");
                try {
                    // Shown only on the shortage path; if showing dialog 21 throws, the result is
                    // still false.
                    getActivity().showDialogs(21);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getRestoreFile() {
        if (mFileToRestore == null) {
            throw new IllegalStateException(
                    "FileToRestore must be set before calling this function");
        }
        return mFileToRestore;
    }

    /**
     * Deletes the file of every checked entry that still exists on disk, then reloads the list
     * instead of editing it, so the view follows the disk.
     */
    @Override
    public void deleteSelectedFiles() {
        if (getBackupFilesList() != null) {
            ArrayList<Long> fileIdList = new ArrayList<Long>();
            ArrayList<String> fileStringList = new ArrayList<String>();
            for (BackupFile info : getBackupFilesList()) {
                if (info.isChecked) {
                    File file = new File(info.filePath);
                    if (file.exists()) {
                        GeneralUtils.deleteFile(file);
                    }
                }
            }
        }

        // getListCount still counts the pre-delete list here, so the reload and the reset of
        // mFileToDelete happen whenever that list had any file entries.
        if (getListCount() > 0) {
            int type = getISortViewGroup().getSortType();
            restartLoader(type);
            mFileToDelete = null;
        }
    }

    /**
     * Updates the entry whose path equals the file picked for the dialog. Its old MediaStore row
     * is deleted by fileId, and the new path is scanned so onScanCompleted later reloads the list.
     * Name, path and timestamp are then rewritten in place. Only the first match changes, and with
     * no match nothing happens.
     */
    @Override
    public void renameRefresh(String newFilePath) {
        for (BackupFile info : getBackupFilesList()) {
            if (info.isHeader) {
                continue;
            } else {
                if (info.filePath.equals(restoreGetViewBackupFile())) {
                    getContentResolver()
                            .delete(ContentUris.withAppendedId(
                                    MediaStore.Files.getContentUri("external"), info.fileId),
                                    null,
                                    null);

                    MediaScannerConnection
                            .scanFile(getContext(), new String[] {
                                    newFilePath
                            }, null, this);
                    File renamedFile = new File(newFilePath);
                    String tmp = renamedFile.getName();
                    // Drops the .abu suffix, so "home.abu" becomes "home"; the new path is
                    // expected to end that way.
                    info.fileName = tmp.substring(0, tmp.length() - ".abu"
                            .length());
                    info.filePath = newFilePath;
                    info.fileTimeStamp = renamedFile.lastModified();

                    getFragment().refresh();
                    break;
                }
            }
        }
    }

    private void initBackupFilesList(ArrayList<? extends Parcelable> backupFileList) {
        // Replaces the contents of the one final list rather than swapping objects, so references
        // obtained from getBackupFilesList stay valid. The cast assumes the entries are BackupFile
        // objects.
        clearBackupFilesList();
        Assert.assertNotNull(backupFileList);
        getBackupFilesList().addAll((Collection<? extends BackupFile>) backupFileList);
    }

    private void clearBackupFilesList() {
        if (getBackupFilesList() != null) {
            getBackupFilesList().clear();
        }
    }

    private int getListCount() {
        int count = 0;
        if (getBackupFilesList() == null) {
            return count;
        } else {
            for (BackupFile info : getBackupFilesList()) {
                if (info.isHeader) {
                    continue;
                } else {
                    count++;
                }
            }
            return count;
        }
    }

    private void initLoader(int sort) {
        Bundle bundle = new Bundle();
        // Loader id 0 is shared with restartLoader and refreshLoader, and the sort type travels in
        // the args under "sort".
        bundle.putInt("sort", sort);
        getLoaderManager().initLoader(0, bundle,
                this);
    }

    private void restartLoader(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort", sort);
        getLoaderManager().restartLoader(0, bundle,
                this);
    }

    public void setViewBackupFile(String viewBackupFile) {
        this.mViewBackupFile = viewBackupFile;
    }

    /**
     * Sorts each header section of the list with the given sort type.
     *
     * @param sort sort type
     */
    public void refreshLoader(int sort) {
        // Re-sorts each header section in place without reloading. headerPosition holds each
        // section's start index, and a section ends at the next start or at the list end: starts
        // {0, 4} on a list of 9 give ranges 0–3 and 4–8. Each range begins at the header's own
        // index, so the comparator sees the header entry too.
        if (getBackupFilesList() != null) {
            Loader<ArrayList<BackupFile>> loader =
                    getLoaderManager()
                        .getLoader(0);
            // Loader 0 is the BackupFilesLoader built in onCreateLoader, which supplies the header
            // positions.
            int[] headerPosition = ((BackupFilesLoader) loader).getHeaderPos();
            for (int i = 0; i < headerPosition.length; i++) {
                List<BackupFile> list;
                if (i + 1 == headerPosition.length) {
                    list =
                            getBackupFilesList().subList(headerPosition[i],
                                    getBackupFilesList().size());
                } else {
                    list =
                            getBackupFilesList().subList(headerPosition[i],
                                    headerPosition[i + 1]);
                }
                if (list != null) {
                    // subList returns a view, so sorting it reorders mBackupFilesList itself.
                    Collections.sort(list, SortUtils.getBackupFileComparator(sort));
                }
            }
            getFragment().refresh();
        }
    }

    /**
     * Get {@link BackupFile} list.
     *
     * @return {@link BackupFile} list
     */
    public ArrayList<BackupFile> getBackupFilesList() {
        if (mBackupFilesList == null) {
            LogUtils.showLog(TAG, "mBackupFilesList is null when getBackupFilesList()!");
        }
        return mBackupFilesList;
    }
}
