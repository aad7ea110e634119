/*
 * Backs up the apps selected in a fragment as a background task. For each checked package it
 * gathers app data (or a content export for packages listed in GeneralUtils.mSpecialApps), the
 * icon, an info file and, if requested, the APK into temporary folders. It then runs
 * CompressEncryptDelegator and, for a duplicating run, moves the resulting .abu1 and
 * .fullheader.abu files to a second location. Failed packages get one retry pass, and each
 * package's outcome is kept in mCopyResults. doInBackground uses those outcomes to record the
 * backup through the AppBackup provider, and onPostExecute passes them to the progress tracker and
 * the media scanner. BackupData carries the run's name, password, copy flag and copy path, and can
 * be parcelled.
 */
package com.teltario.backuprestore;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;

import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.backup.CompressEncryptDelegator;
import com.teltario.backuprestore.calendar.CalendarStruct;
import com.teltario.backuprestore.calendar.VCalExporter;
import com.teltario.backuprestore.calendar.VCalendarUtils;
import com.teltario.backuprestore.database.AppBackup;
import com.teltario.backuprestore.utils.AppInfoSerializer;
import com.teltario.backuprestore.utils.CallLogInfo;
import com.teltario.backuprestore.utils.Contact.ContactUtils;
import com.teltario.backuprestore.utils.EmptyService;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LauncherInfo;
import com.teltario.backuprestore.utils.MmsInfo;
import com.teltario.backuprestore.utils.SmsInfo;
import com.teltario.backuprestore.utils.WifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackupAsyncTask extends GeneralAsyncTask {

    /**
     * Number of checked apps as reported by the fragment. It is the denominator of the first-round
     * progress and the threshold for the all-failed result 202, so a count of zero makes
     * doInBackground return 202 even though nothing failed.
     */
    int mSelectedAppCount = 0;
    /**
     * A new map filled from the fragment's entries in the constructor, so later changes to the
     * fragment's map do not change which packages this run visits; the AppEntry objects themselves
     * are shared.
     */
    HashMap<String, AppEntry> mAppEntries;
    /**
     * Outcome per package name: set to true when a package's backup starts and overwritten with
     * false on any failure. doDataAndApkBackup creates it fresh, doInBackground reads it for the
     * database rows, and onPostExecute clears it and sets it to null.
     */
    HashMap<String, Boolean> mCopyResults;
    /**
     * Delegator for the package being processed. It is replaced for each package, so
     * cleanupOnCancel can only cancel the most recent one.
     */
    CompressEncryptDelegator ceu ;
    /**
     * Copied from the fragment; decides whether APKs are copied and what apk_included and
     * BACKUP_TYPE record.
     */
    boolean mIsBackupApk = false;
    /**
     * Shared by all file copies and deletions of this task; cleanupOnCancel interrupts any copy it
     * is running.
     */
    FileUtils mFileUtils = new FileUtils();
    /**
     * Run settings passed in by the creator; its name is the backup folder name used in every
     * output and copy path.
     */
    BackupData mBackupData ; 
    /**
     * Message arguments from the last updateState call; only state 6 in onProgressUpdate reads its
     * first element.
     */
    private String[] mStateMsg;
    Context mContext = null;
    
    private static final String TAG = "BackupAsyncTask";
    
    /**
     * Describes one backup run: its name, password, whether the output is duplicated to a second
     * folder, and that folder.
     */
    public static final class BackupData implements Parcelable {
        
        public String name;
        public String origName;
        
        String password;
        boolean isDuplicate;
        public String pathCopyTo;
        public long timeStamp;

        /**
         * Used only by CREATOR, which fills the fields straight from the parcel.
         */
        private BackupData () {
            
        }
        /**
         * Spaces in the name become underscores, so "My backup" becomes "My_backup". origName
         * keeps this converted value even if updateName later changes name. timeStamp is set only
         * here and is not parcelled, so a copy made by CREATOR has timeStamp 0.
         */
        public BackupData(String name_,boolean isCopy, String path) {
            name = name_.replace(' ', '_');
            origName = name;
            password = null;
            isDuplicate = isCopy;
            pathCopyTo = path;
            timeStamp = System.currentTimeMillis();
        }

        public void updatePassword(String psw) {
            password = psw;
        }
        
        /**
         * Replaces name as given; origName stays as it was and no underscore conversion is
         * applied.
         */
        public void updateName(String n) {
            name = n;
        }
        
        public void updateDuplicateOption(boolean b) {
            isDuplicate = b;
        }

        public String getName() {
            return name;
        }
        public String getCopyPath() {
            return pathCopyTo;
        }
        public String getOrigName() {
            return origName;
        }
        public boolean getIsDuplicate() {
            return isDuplicate;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(" name: ").append(name);
            sb.append(" password: ").append(password);
            sb.append(" isCopyToSD:").append(isDuplicate);
            sb.append(" origName:").append(origName);
            return sb.toString();
        }
        
        /**
         * Reads the fields in the order writeToParcel writes them: name, password, isDuplicate as
         * 1 or 0, pathCopyTo, origName. Changing the order on one side without the other misaligns
         * every later field.
         */
        public static final Parcelable.Creator<BackupData> CREATOR = new Parcelable.Creator<BackupData>() {
            @Override
            public BackupData createFromParcel(Parcel source) {
                BackupData item = new BackupData();
                item.name = source.readString();
                item.password = source.readString();
                item.isDuplicate = source.readInt() == 1;
                item.pathCopyTo = source.readString();
                item.origName = source.readString();
                return item;
            }

            @Override
            public BackupData[] newArray(int size) {
                return new BackupData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(name);
            out.writeString(password);
            out.writeInt(isDuplicate ? 1 : 0);
            out.writeString(pathCopyTo);
            out.writeString(origName);
          }
    }

    /**
     * Backup name after the space conversion, or null when no BackupData was given.
     */
    public String getBackupFileName() {
        return (mBackupData == null) ? null : mBackupData.name;
    }
    
    public String getBackupCopyPath() {
        return (mBackupData == null) ? null : mBackupData.pathCopyTo;
    }
    
    /**
     * Takes a snapshot of the fragment's selection (entries, APK flag, checked count) at
     * construction. mCurState 0 selects the default progress text until updateState is called.
     */
    public BackupAsyncTask(Context contex, MyInstalledAppsFragment frag , BackupData b_data) {
        super(contex);
        mContext = contex ;
        mAppEntries = new HashMap<String, AppEntry>();
        mAppEntries.putAll(frag.getAppEntries());
        mIsBackupApk = frag.backupIsBackupApk();
        mSelectedAppCount = frag.getBackupSelectedCount();
        mCurState = 0;
        mBackupData = b_data;
    }
    
    @Override
    public void onPreExecute() {
        Log.i(TAG, "BackupAsyncTask onPreExecute: " + this);
        // Paired with the stopService calls in cleanupOnCancel and onPostExecute.
        mContext.startService(new Intent(mContext, EmptyService.class));
    }
    
    @Override
    public void cleanupOnCancel() {
        Log.i(TAG, "task cancelled");
        mContext.stopService(new Intent(mContext, EmptyService.class));
        if (mFileUtils != null) {
            mFileUtils.interruptCopy();
        }
        if (ceu != null) {
            ceu.cancel();
        }
        // BackUp Mode Clean data dir 
        try {
            // Runs only with a tracker set, which must be a TaskManager; its background cleaning
            // is awaited before the temp trash is deleted.
            if (mProgressTracker != null) {
                ((TaskManager)mProgressTracker).waitBackgroundClean();
                GeneralUtils.CleanBackupFullHeaderTrash();
                GeneralUtils.forceCleanAllBackupTrash((TaskManager)mProgressTracker);
            }
        }catch(Exception e) {
            
        }
        // The backup folder of this run holds only part of the selection: remove it, and its copy.
        String partial_abu = GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH +  mBackupData.name;
        Log.d(TAG, "cancel & remove " + partial_abu);
        GeneralUtils.deleteFile(new File(partial_abu));
        if (mBackupData.isDuplicate) {
            GeneralUtils.deleteFile(new File(mBackupData.pathCopyTo + "/" + mBackupData.name));
        }
    }
    
    /**
     * A value containing "/" is treated as a full path and deleted as is. A bare package name
     * deletes that package's folders under the temp meta and temp header paths. An interrupted
     * deletion is only logged, and the caller still reports its own failure.
     */
    private void cleanData(String pkgName) {
        try {
            if (pkgName.contains("/")) {
                if (!mFileUtils.del(pkgName)) {
                    Log.e(TAG, "failed to clean temp data: " + pkgName);
                }
            }else {
                if (!mFileUtils.del(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName)) {
                    Log.e(TAG, "copy specific pkg failed, clear temp data folder: " + pkgName);
                 }
                if (!mFileUtils.del(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName)) {
                   Log.e(TAG, "copy specific pkg failed, clear header folder: " + pkgName);
                }
            }
        } catch (InterruptedException e) {
            Log.w(TAG, "deletion is interrupted");
        }
    }
    
    /**
     * Runs the per-package backup over all checked entries, then retries the failures once.
     * Returns the number still failing after the retry, or -1 when a package fails while the task
     * is cancelled. Example: 5 checked apps, 2 fail in the first round, 1 of them fails again, so
     * the result is 1.
     */
    private int doDataAndApkBackup(String date) {
        int res = 0;
        int index = 0;
        boolean copyres = false;
        PackageManager pm = mContext.getPackageManager();
        final Set<Map.Entry<String, AppEntry>> installedAppSet = mAppEntries.entrySet();
        final Iterator<Map.Entry<String, AppEntry>> installedAppIterator = installedAppSet.iterator();
        AppDataCopyHelper copyHelper = new AppDataCopyHelper();
        mCopyResults = new HashMap<String, Boolean>();
        ArrayList<AppEntry> failedList = new ArrayList<AppEntry>();
        ArrayList<AppEntry> failedTempList = new ArrayList<AppEntry>();
        // first round
        while (index < mAppEntries.size() && !isCancelled()) {
            Map.Entry<String, AppEntry> entry = installedAppIterator.next();
            AppEntry appEntry = entry.getValue();
            String pkgName = appEntry.pkgName;
            if (appEntry.isChecked && pkgName != null) {
                ++res;
                // Progress moves only in the first round and tops out at 95 of 100; doInBackground
                // posts 100 at the end. For the 3rd of 4 checked apps: 3/4 = 0.75, times 95 =
                // 71.25, cast to 71.
                publishProgress((int) (((float) res / (float) mSelectedAppCount) * 95), 100);
                // GeneralUtils.IS_BACKUP_APK_ONLY selects the variant that skips app data and
                // writes only the icon, info file and APK before packing.
                if (GeneralUtils.IS_BACKUP_APK_ONLY) {
                    copyres = doDataAndApkBackupDetail2(pm,appEntry, copyHelper, date);
                }else {
                    copyres = doDataAndApkBackupDetail(pm,appEntry, copyHelper, date);
                }
                if (!copyres) {
                    // A failure seen while cancelled aborts the whole pass with -1 instead of
                    // being queued for the retry.
                    if (isCancelled()) return -1;
                    failedList.add(appEntry);
                }
            }
           
            ++index;
        }
        int failedCount = failedList.size();
        int roundCount = 1;
        // roundCount starts at 1 and the condition allows only 1, so there is exactly one retry
        // pass. failedList is moved into failedTempList so that entries failing again can be
        // collected anew.
        while (failedCount > 0 && roundCount <= 1) {
            failedTempList.addAll(failedList);
            failedList.clear();
            failedCount = 0;
            for (AppEntry entry:failedTempList) {
                if (GeneralUtils.IS_BACKUP_APK_ONLY) {
                    copyres = doDataAndApkBackupDetail2(pm,entry, copyHelper, date);
                }else {
                    copyres = doDataAndApkBackupDetail(pm,entry, copyHelper, date);
                }
                if (!copyres) {
                    if (isCancelled()) return -1;
                    ++failedCount;
                    failedList.add(entry);
                }
            }
            failedTempList.clear();
            ++roundCount;
         }
        return failedCount;
    }

    /**
     * Backs up a package listed in GeneralUtils.mSpecialApps by exporting its content through the
     * matching helper into the package's temp meta folder. Returns false, with mCopyResults set to
     * false, when the folder cannot be created, the helper reports failure, or anything throws. It
     * is only called after mSpecialApps.containsKey, so the switch value is present.
     */
    private boolean dealWithSpecialApps(String pkgName) {
        boolean res = true;

        // Marked true up front; each failure path below overwrites it with false.
        mCopyResults.put(pkgName, true);

        try {
            String path ;
            switch (GeneralUtils.mSpecialApps.get(pkgName)) {
            case SMS:
                SmsInfo si = new SmsInfo(mContext);
                String filepath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                String headerfilepath = GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH+ pkgName;
                if (!GeneralUtils.ensureFolderExist(filepath)) {
                    mCopyResults.put(pkgName, false);
                    return false;
                }
                
                String smsfile = filepath + "/" + SmsInfo.SMS_FILENAME;
                // The SMS export goes to SMS_FILENAME. res then takes the result of the MMS
                // export, which also receives the folder path.
                si.backupSms(smsfile);
                
                MmsInfo mi = new MmsInfo(mContext);
                String mmsfile = filepath + "/" + MmsInfo.MMS_FILENAME;
                res = mi.backupMms(mmsfile,filepath);
                break;
            case CALLLOG:
                CallLogInfo cli = new CallLogInfo(mContext);
                path = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                if (!GeneralUtils.ensureFolderExist(path)) {
                    mCopyResults.put(pkgName, false);
                    return false;
                }
                String calllogfile = path + "/" + CallLogInfo.CALLLOG_FILEMANE;
                res = cli.backupCalllog(calllogfile);
               break;
            case CONTACT:
                ContactUtils cUtils = new ContactUtils(mContext);
                // Contacts go to a "contacts" file inside the package's meta folder, which
                // ContactUtils creates itself instead of through ensureFolderExist.
                cUtils.createBackupRestoreFolder(GeneralUtils.BACKUP_TEMP_META_FULLPATH
                        + pkgName);
                res = cUtils.backuContact(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName
                            + "/" + "contacts");
                break;
            case LAUNCHER:
                LauncherInfo li = new LauncherInfo(mContext);
                String lifilepath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                String liHeaderfilepath = GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH+ pkgName;
                if (!GeneralUtils.ensureFolderExist(lifilepath)) {
                    mCopyResults.put(pkgName, false);
                    return false;
                }
                String lunfile = lifilepath + "/" + LauncherInfo.LAUNCHER_FILENAME;
                res = li.backupLauncher(lunfile);
                if (mFileUtils == null) {
                    mFileUtils = new FileUtils();
                }
                path = lifilepath +  "/"+ "wallpaper";
               
                // The wallpaper is written under "wallpaper" inside the launcher's meta folder.
                li.getwallpaper(path);

                // falls through to the calendar export
            case CALENDAR:
            	// Reached both for the calendar entry and after the launcher case, so a launcher
            	// backup also contains a calendar.vcs in its folder. Only a negative return from
            	// doCalendarBackup fails the package; 0 and 20 (no events) leave res unchanged.
            	String calendarPath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
            	calendarPath += "/";
            	if(!GeneralUtils.ensureFolderExist(calendarPath)) {
            		mCopyResults.put(pkgName, false);
            		return false;
            	}
            	int ret = doCalendarBackup(calendarPath);
            	if(ret < 0)
            		res = false;
            	
            	break;
            case WIFI:
                WifiInfo wi = new WifiInfo(mContext);
                String wifipath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                if (!GeneralUtils.ensureFolderExist(wifipath)) {
                    mCopyResults.put(pkgName, false);
                    return false;
                }
                res = wi.backupWifi(wifipath);
                break;

            default:
                break;
            }
        } catch (Exception e) {
            // Any exception from a helper becomes a plain failure for this package.
            res = false;
        }
        
        if (!res) {
            mCopyResults.put(pkgName, false);
        }
        return res;
    }
    
    /**
     * Exports every non-deleted event of the account named here into path + "calendar.vcs".
     * Returns 20 when there are no events, -10 when GeneralUtils.bCancelled is set, -100 when the
     * query returns no cursor, and -600 when the export reports 0 but at least one event could not
     * be collected. Otherwise it returns the exporter's own result. The finally closes the cursor
     * on every path after a successful query, including the early returns.
     */
    private int doCalendarBackup(String path) {
    	int exportRet = -500;
    	String TARGET_ACCOUNT_NAME = "ASUS Device";
    	String TARGET_ACCOUNT_TYPE = "LOCAL";
    	Uri uri = VCalendarUtils.appendAccountParamToUri(CalendarContract.Events.CONTENT_URI, TARGET_ACCOUNT_NAME, TARGET_ACCOUNT_TYPE, false);
    	VCalExporter exporter = null;

    	ContentResolver cr = mContext.getContentResolver();
		// Only the _id column is read; collectEventInfo expands each id into a full event.
		final String SELECTION = "deleted!=1";
		Cursor c = cr.query(
				uri,
				new String[] { "_id" },
				SELECTION,
				null, null);

		if (c != null) {
			try {
				int mTotalCount = c.getCount();
				Log.d(TAG, "total count " + mTotalCount);
				// No events is not an error: 20 is returned without creating an exporter or
				// writing a file.
				if (mTotalCount == 0)
					return 20;

				// Set when collectEventInfo returns null for an event. The file is still written
				// with the remaining events, but the result becomes -600, so the caller fails the
				// package.
				boolean isPartialExport = false;
				Log.d(TAG, "total count " + mTotalCount);
				exporter = new VCalExporter(mContext);

				CalendarStruct calStruct = new CalendarStruct();
                // The device's current time zone is stored once for all events.
                calStruct.timezone = Time.getCurrentTimezone();
                while (c.moveToNext()) {
                    // The cancel flag is checked for each event and again before writing; a cancel
                    // seen before writing returns -10 without calling the exporter.
                    if (GeneralUtils.bCancelled) {
                        return -10;
                    }
                    long eventID = c.getLong(0);
                    CalendarStruct.EventStruct tmpEvt = exporter
                            .collectEventInfo(eventID);
                    if (tmpEvt != null){
                        calStruct.addEventList(tmpEvt);
                        Log.d(TAG, "finish collect data: " + tmpEvt.title);
                    }else {
                        isPartialExport = true;
                    }
                }
                if (GeneralUtils.bCancelled) {
                    return -10;
                }
                exportRet = exporter.exportMultiEvents(path,
                        "calendar.vcs", calStruct);
                if (exportRet == 0 && isPartialExport) {
                    exportRet = -600;
                }
			} finally {
				c.close();
			}
		} else {
			exportRet = -100;
		}
    	return exportRet;
    }
    
    
    /**
     * Full per-package backup. The order is: free-space check, temp folders, app data or special
     * export, icon, info file, optional APK, then the delegator, the optional move to the second
     * location, and temp trash cleanup for the next package. Any failing step marks the package
     * false and returns false. cleanData also runs when the package folder, data copy or APK copy
     * fails, or when an exception is thrown.
     */
    private boolean doDataAndApkBackupDetail(PackageManager pm,AppEntry appEntry, AppDataCopyHelper copyHelper, String date) {
        String pkgName = appEntry.pkgName;  
        boolean res = true;
        boolean copyres = false;
        try {
            long storage = GeneralUtils.getInternalFreeSpace();
            // Free internal space must be at least 2.5 times the entry's showingSize, truncated to
            // a long. For example, showingSize 401 needs 1002 free; with less, the package fails
            // before anything is written.
            if ((long)(appEntry.showingSize*2.5) > storage) {
                mCopyResults.put(pkgName, false);
                return false;
            }
            
            mCopyResults.put(pkgName, true);
            
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "start backup: " + pkgName);
            }
            // Three temp folders per package: meta for the data, header for the icon and info
            // file, and full header for a second copy of both.
            if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName) || !GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName)
            		 || !GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH + pkgName) ) {

               Log.e(TAG, "failed to create temp folder");
               Log.e(TAG, "Put " + pkgName + " to mResultDetailMap");
               mCopyResults.put(pkgName, false);
               return false;
            }
           
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            AppDataCopyHelper.AgentCopyInfo copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, appInfo.dataDir, GeneralUtils.BACKUP_TEMP_META_FULLPATH
                    + pkgName, true);
           // The package also needs a folder named after itself inside its meta folder. If that
           // cannot be made, the temp data is removed and the package fails.
           if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName + "/" +pkgName)) {
               Log.e(TAG, "failed to create pkg folder");
               Log.e(TAG, "Put " + pkgName + " to mResultDetailMap");
               mCopyResults.put(pkgName, false);
               cleanData(pkgName);
               return false;
           }
           // Special packages are exported by dealWithSpecialApps. For the launcher and message
           // packages, the app's data directory is also copied after a successful export, and res
           // stays the export result.
           if (GeneralUtils.mSpecialApps.containsKey(pkgName)) {
               res = dealWithSpecialApps(pkgName);
               if (res && pkgName.equals("com.teltario.launcher")) {
                   copyres = copyHelper.copy(copyInfo);
               }
               if (res && pkgName.equals("com.teltario.message")) {
                   copyres = copyHelper.copy(copyInfo);
               }

           }else {
               // For other packages, the data-directory copy decides res. On success, extra files
               // are added from shared storage: the note folders for the two note packages,
               // otherwise the package's folder under GeneralUtils.ANDROID_DATA_PATH, copied into
               // androiddata. A missing source folder is skipped and leaves res as it was.
               res = copyHelper.copy(copyInfo);
               if (res && pkgName.equals("com.teltario.supernote")) {
                   String foldername = ".AsusSuperNote";
                   String srcnotepath = GeneralUtils.INTERNAL_PATH + "/" + foldername;
                   File checkfolder = new File(srcnotepath);
                   if (checkfolder.exists()) {
                      String notepath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                      res = mFileUtils.copy(srcnotepath, notepath);
                   }
               }else if (res && pkgName.equals("com.teltario.quickmemo")) {
                   String foldername = "quickmemo";
                   String srcnotepath = GeneralUtils.INTERNAL_PATH + "/" + foldername;
                   File checkfolder = new File(srcnotepath);
                   if (checkfolder.exists()) {
                       String notepath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                       res = mFileUtils.copy(srcnotepath, notepath);
                   }
                   // The second folder goes into the same meta folder, and its copy result
                   // replaces the first one's.
                   foldername = ".ASUS_QuickMemo";
                   srcnotepath = GeneralUtils.INTERNAL_PATH + "/" + foldername;
                   checkfolder = new File(srcnotepath);
                   if (checkfolder.exists()) {
                      String notepath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName;
                      res = mFileUtils.copy(srcnotepath, notepath);
                   }
               }else {
                   String srcDataPath = GeneralUtils.ANDROID_DATA_PATH + pkgName;
                   File dataFolder = new File(srcDataPath);
                   if (dataFolder.exists()) {
                       String desDataPath = GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName + "/androiddata";
                       GeneralUtils.ensureFolderExist(desDataPath);
                       res =  mFileUtils.copy(srcDataPath, desDataPath);
                   }
               }
           }
           
            if (!res){
                Log.e(TAG, "failed to backup data, put " +  pkgName + " to mResultDetailMap");
                mCopyResults.put(pkgName, false);
                cleanData(pkgName);
                return false;
            }
           
            // Checked between steps so a cancel stops before the next file is written. Returning
            // false here makes doDataAndApkBackup return -1.
            if (isCancelled()) return false;

            // An icon that is not a BitmapDrawable throws ClassCastException here, and the catch
            // below turns it into a failed package.
            BitmapDrawable pic = (BitmapDrawable) pm.getApplicationIcon(pkgName);
            Bitmap picBitmap = pic.getBitmap();
           
            // The same PNG goes to the header and full-header folders (PNG is lossless, so the
            // quality of 100 has no effect). Each stream is closed in its finally even if compress
            // throws.
            FileOutputStream appIcon = new FileOutputStream(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName + "/"+ "appIcon.png");
            try {
            picBitmap.compress(Bitmap.CompressFormat.PNG, 100, appIcon);
            appIcon.flush();
            }finally {
                FileUtils.closeStream(appIcon);
            }
            
            FileOutputStream appIcon1 = new FileOutputStream(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH + pkgName + "/"+ "appIcon.png");
            try {
            picBitmap.compress(Bitmap.CompressFormat.PNG, 100, appIcon1);
            appIcon1.flush();
            }finally {
                FileUtils.closeStream(appIcon1);
            }
          
            // apk_included is "1" only when APKs are being backed up and the app is either not a
            // system app or an updated system app, the same test that gates copyApk below.
            // app_index is the package name's hashCode as a decimal string, which can be negative.
            AppInfoSerializer appSer = new AppInfoSerializer();
            appSer.insert("app_name", appEntry.appName, false);
            appSer.insert("versionCode", String.valueOf(pkgInfo.versionCode), false);
            appSer.insert("versionName", pkgInfo.versionName, false);
            appSer.insert("data_size", String.valueOf(appEntry.dataSize), false);
            appSer.insert("apk_size", String.valueOf(appEntry.codeSize), false);
            appSer.insert("total_size", String.valueOf(appEntry.size), false);
            appSer.insert("apk_included", (mIsBackupApk && (!appEntry.isSystemApp || appEntry.isSystemUpdateApp))?"1":"0", false);
            appSer.insert("app_index", String.valueOf(appEntry.pkgName.hashCode()), false);
            appSer.genAppInfoFile(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName + "/" + "appInfo.info");
            String src = GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName + "/"+ "appInfo.info";
            String dest = GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH + pkgName + "/";
            // The info file is copied into the full-header folder; this copy's result is kept in
            // copyres and does not decide the package's outcome.
            copyres =  mFileUtils.copy(src, dest);
            if (isCancelled()) return false;

            // A failed APK copy fails the package and removes its temp data.
            if (mIsBackupApk && (!appEntry.isSystemApp || appEntry.isSystemUpdateApp)) {
                res = copyHelper.copyApk(pkgName, appInfo, this);
                if (!res){
                    Log.e(TAG, "failed to backup apk, put " + pkgName + " to mResultDetailMap");
                    mCopyResults.put(pkgName, false);
                    cleanData(pkgName);
                    return false;
                }
                if (isCancelled()) return false;
            }
           
            
            // A new delegator per package, built from the run's copy flag and password and given
            // this task. It is kept in ceu so cleanupOnCancel can cancel it.
            ceu = new CompressEncryptDelegator(mContext, mBackupData.isDuplicate, mBackupData.password, this);
            ceu.setInfo(date, pkgName);
            
            GeneralUtils.ensureFolderExist(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + mBackupData.name + "/");
            // execute is given "<backup name>/<package>". A status of 200 or more, or -1, fails
            // the package; any other value continues to execute2, which is given the backup name
            // alone.
            int status = ceu.execute(mBackupData.name + "/" +pkgName);
            if (status >= 200) {
                mCopyResults.put(pkgName, false);
                return false;
             }else if (status == -1) {
                 mCopyResults.put(pkgName, false);
                 return false;
             }
            ceu.execute2(mBackupData.name);
            // Only 10 counts as success: 11 (duplicate failed) and -1 (cancelled) both fail the
            // package.
            if (doCopyToExternalIfNeeded2(pkgName) != 10) {
                mCopyResults.put(pkgName, false);
                return false;
            }
              
            // After each package the temp trash is cleared and the meta and header base folders
            // are made to exist again for the next one; a null path is first initialised from the
            // context.
            GeneralUtils.forceCleanAllBackupTrash(null);
              
            if (GeneralUtils.BACKUP_TEMP_META_FULLPATH == null) {
                GeneralUtils.initBackupTempMetaFullPath(mContext);
            }
            GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH);      
            if (GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH == null) {
                GeneralUtils.initBackupTempHeaderFullPath(mContext);
            }
            GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH);               
             return true;

        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception, Put " + pkgName + " to mResultDetailMap");
            cleanData(pkgName);
            mCopyResults.put(pkgName, false);
            return false;
        }
    }
    
    /**
     * Used when only APKs are backed up. It has the same space check, folders, icon, info file,
     * APK copy, delegator and move steps as doDataAndApkBackupDetail, but copies no app data or
     * shared-storage folders and runs no special export.
     */
    private boolean doDataAndApkBackupDetail2(PackageManager pm,AppEntry appEntry, AppDataCopyHelper copyHelper, String date) {
        String pkgName = appEntry.pkgName;  
        boolean res = true;
        try {
            long storage = GeneralUtils.getInternalFreeSpace();
            if ((long)(appEntry.showingSize*2.5) > storage) {
                mCopyResults.put(pkgName, false);
                return false;
            }
            mCopyResults.put(pkgName, true);
            
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "start backup: " + pkgName);
            }
            if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName) || !GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName)
                     || !GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH + pkgName) ) {


               Log.e(TAG, "failed to create temp folder");
               Log.e(TAG, "Put " + pkgName + " to mResultDetailMap");
               mCopyResults.put(pkgName, false);
               return false;
            }
           
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            AppDataCopyHelper.AgentCopyInfo copyInfo = new AppDataCopyHelper.AgentCopyInfo(pkgInfo, appInfo.dataDir, GeneralUtils.BACKUP_TEMP_META_FULLPATH
                    + pkgName, true);
            if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH + pkgName + "/" +pkgName)) {

               Log.e(TAG, "failed to create pkg folder");
               Log.e(TAG, "Put " + pkgName + " to mResultDetailMap");
               mCopyResults.put(pkgName, false);
               cleanData(pkgName);
               return false;
           }     
          // res is still true here, so this block always runs once the checks above have passed.
          if (res){
                    if (isCancelled()) return false;
                  
                  BitmapDrawable pic = (BitmapDrawable) pm.getApplicationIcon(pkgName);
                    Bitmap picBitmap = pic.getBitmap();
                   
                    FileOutputStream appIcon = new FileOutputStream(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName + "/"+ "appIcon.png");
                    try {
                    picBitmap.compress(Bitmap.CompressFormat.PNG, 100, appIcon);
                    appIcon.flush();
                    }finally {
                        FileUtils.closeStream(appIcon);
                    }
                    
                    FileOutputStream appIcon1 = new FileOutputStream(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH + pkgName + "/"+ "appIcon.png");
                    try {
                    picBitmap.compress(Bitmap.CompressFormat.PNG, 100, appIcon1);
                    appIcon1.flush();
                    }finally {
                        FileUtils.closeStream(appIcon1);
                    }
                  
                    AppInfoSerializer appSer = new AppInfoSerializer();
                    appSer.insert("app_name", appEntry.appName, false);
                    appSer.insert("versionCode", String.valueOf(pkgInfo.versionCode), false);
                    appSer.insert("versionName", pkgInfo.versionName, false);
                    appSer.insert("data_size", String.valueOf(appEntry.dataSize), false);
                    appSer.insert("apk_size", String.valueOf(appEntry.codeSize), false);
                    appSer.insert("total_size", String.valueOf(appEntry.size), false);
                    appSer.insert("apk_included", (mIsBackupApk && (!appEntry.isSystemApp || appEntry.isSystemUpdateApp))?"1":"0", false);
                    appSer.insert("app_index", String.valueOf(appEntry.pkgName.hashCode()), false);
                    appSer.genAppInfoFile(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName + "/" + "appInfo.info");
                    String src = GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH + pkgName + "/"+ "appInfo.info";
                    String dest = GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH + pkgName + "/";
                    res =  mFileUtils.copy(src, dest);
                    if (isCancelled()) return false;

                               if (mIsBackupApk && (!appEntry.isSystemApp || appEntry.isSystemUpdateApp)) {
                            boolean copyres = copyHelper.copyApk(pkgName, appInfo, this);
                            if (!copyres){
                                Log.e(TAG, "failed to backup apk, put " + pkgName + " to mResultDetailMap");
                                mCopyResults.put(pkgName, false);
                                cleanData(pkgName);
                                return false;
                            }
                            if (isCancelled()) return false;
                        }   
               }
            
           
           
            
            // Same packing, status checks, move and temp cleanup as in doDataAndApkBackupDetail.
            ceu = new CompressEncryptDelegator(mContext, mBackupData.isDuplicate, mBackupData.password, this);
            ceu.setInfo(date, pkgName);
            
            GeneralUtils.ensureFolderExist(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + mBackupData.name + "/");
            int status = ceu.execute(mBackupData.name + "/" +pkgName);
            if (status >= 200) {
                mCopyResults.put(pkgName, false);
                return false;
              }else if (status == -1) {
                  mCopyResults.put(pkgName, false);
                  return false;
              }
            ceu.execute2(mBackupData.name);
            if (doCopyToExternalIfNeeded2(pkgName) != 10) {
                mCopyResults.put(pkgName, false);
                return false;
            }
              

            GeneralUtils.forceCleanAllBackupTrash(null);
              
             if (GeneralUtils.BACKUP_TEMP_META_FULLPATH == null) {
                 GeneralUtils.initBackupTempMetaFullPath(mContext);
             }
             GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH);      
             if (GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH == null) {
                 GeneralUtils.initBackupTempHeaderFullPath(mContext);
             }
             GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH);               
             return true;
            
        }catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Exception, Put " + pkgName + " to mResultDetailMap");
            cleanData(pkgName);
            mCopyResults.put(pkgName, false);
            return false;
        }
    }
    
    /**
     * For a duplicating run, moves the package's .abu1 file and the .fullheader.abu file from the
     * internal backup folder to pathCopyTo/<name>/, deleting each source only after its copy
     * succeeds. Returns 11 if a folder cannot be created or a copy fails or is interrupted, -1 if
     * the task is cancelled, and 10 otherwise, including for a run that does not duplicate.
     */
    private int doCopyToExternalIfNeeded2(String pkgName) {
        if (mBackupData.isDuplicate) {
            if (!GeneralUtils.ensureFolderExist(mBackupData.pathCopyTo)) {
                return 11;
            }
            if (!GeneralUtils.ensureFolderExist(mBackupData.pathCopyTo + "/" + mBackupData.name)) {
                return 11;
            }
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "start copying to sd card");
            }
            // For example, name "My_backup" and package "p" give a source ending in
            // "/My_backup/p.abu1" and a target of pathCopyTo + "/My_backup/p.abu1".
            String from = GeneralUtils.INTERNAL_PATH + "/ASUS/ASUSBackup/" +mBackupData.name +  "/" +pkgName + ".abu1";
            String to = mBackupData.pathCopyTo +  "/" +mBackupData.name +  "/" + pkgName + ".abu1";
            String headerfrom = GeneralUtils.INTERNAL_PATH + "/ASUS/ASUSBackup/" +mBackupData.name +  "/" +  ".fullheader.abu";
            String headerto = mBackupData.pathCopyTo +  "/" +mBackupData.name +  "/" + ".fullheader.abu";
            try {
                if (!mFileUtils.copy(from, to)) {
                    Log.e(TAG, "fail duplicate");
                    return 11;
                }else {
                	// Deleting the source after a successful copy makes this a move, so the file
                	// then exists only at the second location.
                	mFileUtils.del(from);
                }
                if (!mFileUtils.copy(headerfrom, headerto)) {
                    Log.e(TAG, "fail duplicate");
                    return 11;
                } else {
                	mFileUtils.del(headerfrom);
                }
            } catch (InterruptedException e) {
                Log.w(TAG, "fail duplicate due to interruption", e);
                return 11;
            } catch (IOException ioe) {
                Log.w(TAG, "fail duplicate due to IOException", ioe);
                return 11;
            }
        }
        
        if (isCancelled()) return -1;
        return 10;       
    }

    
    /**
     * For a duplicating run, deletes the internal backup folder when it holds no files, or when
     * listFiles returns null. Returns -1 if the task is cancelled, else 10.
     */
    private int doCopyToExternalDeleteFolder() {
        if (mBackupData.isDuplicate) {
            if (GeneralUtils.ensureFolderExist(mBackupData.pathCopyTo)) {
                    String srcfolderfrom = GeneralUtils.INTERNAL_PATH + "/ASUS/ASUSBackup/" +mBackupData.name ;
                    File tmpfrom = new File(srcfolderfrom);
                    if (tmpfrom.exists()) {
                        File[] fileList = tmpfrom.listFiles();
                        if (fileList == null || fileList.length == 0) {
                            tmpfrom.delete();
                        }
                    }
                }
            }
        
        
        if (isCancelled()) return -1;
        return 10;       
    }
    
    /**
     * Runs the whole backup: it waits for background deletion, prepares the temp folders, backs up
     * the packages, then records the run. It returns 201 when a temp folder cannot be created, 202
     * when failures reach the checked count, -1 on cancel, 200 on an exception, and otherwise the
     * 10 from doCopyToExternalDeleteFolder.
     */
    @Override
    public Integer doInBackground(Void... t) {
        Log.i(TAG, "BackupAsyncTask doInBackground: " + this);
        try {
            publishProgress(0, 100);

            // Holds the tracker's delete lock and waits until isBgDeletionFinish is true. The loop
            // rechecks after every wakeup, and an interrupt is only logged, after which the wait
            // goes on. The tracker must be a TaskManager that notifies this lock when deletion
            // ends, or the task waits here.
            Object lock = ((TaskManager)mProgressTracker).getDeleteLock();
            synchronized (lock) {
                while (!((TaskManager)mProgressTracker).isBgDeletionFinish()) {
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
            
            // Leftovers from an earlier restore or backup are removed before the temp folders are
            // prepared.
            GeneralUtils.cleanRestoringTrash(null);            
            GeneralUtils.forceCleanAllBackupTrash(null);
            GeneralUtils.CleanBackupFullHeaderTrash();
            // Each temp base path is initialised if null and must exist; failing to create any of
            // them returns 201 before any package is touched.
            if (GeneralUtils.BACKUP_TEMP_META_FULLPATH == null) {
                GeneralUtils.initBackupTempMetaFullPath(mContext);
            }
            if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_META_FULLPATH)) {
                return 201;
            }       
            if (GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH == null) {
                GeneralUtils.initBackupTempHeaderFullPath(mContext);
            }
            if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_HEADER_FULLPATH)) {
                return 201;
            }
            
            if (GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH == null) {
                GeneralUtils.initBackupTempFullHeaderFullPath(mContext);
            }
            if (!GeneralUtils.ensureFolderExist(GeneralUtils.BACKUP_TEMP_FULL_HEADER_FULLPATH)) {
                return 201;
            }
            // Two renderings of the current time: the compact yyyyMMddHHmmss form goes to every
            // delegator through setInfo, and the slashed form is stored as last_backup_time.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        	String date = df.format(new Date());
        	SimpleDateFormat df2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    String date2= df2.format(new Date());
		    
        	int result = doDataAndApkBackup(date);
            if (isCancelled()) return -1;
  
            // result counts the packages still failing after the retry; for example, 4 checked and
            // 4 failed gives 202. A partial failure such as 1 of 4 continues, and the backup is
            // still recorded.
            if (result >= mSelectedAppCount) {
                if (GeneralUtils.DEBUG) {
                    Log.d(TAG, "copy all failed");
                }
                return 202;
            }
            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "finish zip and encrypt");
            }


            if (result >= 200) {
                Log.e(TAG, "backup zip/encrypt failed");
                return result;
            } else if (result == -1) {
                return -1;
            }
            // From here result is 10 unless the task was cancelled, so a successful run returns
            // 10.
            result = doCopyToExternalDeleteFolder();

            if (isCancelled()) return -1;
            
            publishProgress(100, 100);
            
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor prefEdit = pref.edit();
        	// commit writes the preference synchronously on this background thread.
        	prefEdit.putString("last_backup_time", date2);
        	prefEdit.commit();

            // The backup is recorded, and each app backed up in it gets it as its last backup (the
            // package's earlier row is updated). Phone-data items and failed apps get no row.
            ContentResolver cr = mContext.getContentResolver();
            ContentValues file = new ContentValues();
            // The recorded path is the copy location for a duplicating run, else the internal
            // backup location, joined with the backup name. BACKUP_TYPE is 1 for an APK backup and
            // 0 otherwise.
            file.put(AppBackup.BackupFile.PATH, new File(mBackupData.isDuplicate ? mBackupData.pathCopyTo
                    : GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH, mBackupData.name).getPath());
            file.put(AppBackup.BackupFile.NAME, mBackupData.name);
            file.put(AppBackup.BackupFile.DATE, System.currentTimeMillis());
            file.put(AppBackup.BackupFile.BACKUP_TYPE, mIsBackupApk ? 1 : 0);
            // parseId reads the new row's id from the returned Uri; each app row below is linked
            // to it.
            long fileId = ContentUris.parseId(cr.insert(AppBackup.BackupFile.CONTENT_URI, file));
            for (Map.Entry<String, Boolean> entry : mCopyResults.entrySet()) {
                if (entry.getValue() && !GeneralUtils.mSpecialApps.containsKey(entry.getKey())) {
                    ContentValues app = new ContentValues();
                    app.put(AppBackup.BackedUpApp.PACKAGE_NAME, entry.getKey());
                    app.put(AppBackup.BackedUpApp.IS_LAST_BACKUP, 1);
                    app.put(AppBackup.BackedUpApp.BACKUP_FILE, fileId);
                    // Update first, insert if nothing matched: an existing row for the package is
                    // repointed to this backup, and a new row is inserted only when no row has
                    // that package name.
                    if (cr.update(AppBackup.BackedUpApp.CONTENT_URI, app, AppBackup.BackedUpApp.PACKAGE_NAME + "=?",
                            new String[] {entry.getKey()}) == 0) {
                        cr.insert(AppBackup.BackedUpApp.CONTENT_URI, app);
                    }
                }
            }
            
            return result;
        } catch (Exception e) {
            Log.e(TAG, "doInBackground backup failed...");
            e.printStackTrace();
            // Any exception ends the task with 200, which is neither 10 nor 11, so onPostExecute
            // passes no files to the media scanner.
            return 200;
        }
    }
    
    /**
     * Only records the state; the text changes with the next progress update, when
     * onProgressUpdate reads mCurState and mStateMsg.
     */
    @Override
    public void updateState(int state, String[] msg) {
        mCurState = state;
        mStateMsg = msg;
    }
    
    /**
     * Lets objects given this task report progress through publishProgress, which leads to
     * onProgressUpdate.
     */
    @Override
    public void updateProgress(int progress, int max) {
        publishProgress(progress, max);
    }

    /**
     * Picks the progress text from mCurState, each state mapping to a fixed string resource. State
     * 6 formats its resource with mStateMsg[0] and falls back to the state-5 text when that is
     * missing; the same text is used for state 0 and any unlisted state. Nothing is shown without
     * a tracker.
     */
    @Override
    public void onProgressUpdate(Integer... values) {
        if (mProgressTracker != null) {
            switch (mCurState) {
            case 1:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165418));
                break;
            case 2:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165420));
                break;
            case 3:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165419));
                break;
            case 4:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165438));
                break;
            case 5:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165440));
                break;
            case 6:
                if (mStateMsg != null && mStateMsg[0] != null) {
                    mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165441, mStateMsg[0]));
                }else {
                    mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165440));
                }
                break;
            case 7:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165442));
                break;
            default:
                mProgressTracker.onProgress(values[0], values[1], mContext.getString(2131165440));
                break;
            }
        }
    }
    
    /**
     * For result 10 or 11, hands the produced files to the media scanner. It then clears the temp
     * trash, passes each package's outcome to the tracker, signals completion with the result
     * code, and stops the service.
     */
    @Override
    public void onPostExecute(Integer result) {
        Log.i(TAG, "BackupAsyncTask onPostExecute: " + this);
        Log.d(TAG, "backup result code: " + result);
        // With result 10 on a duplicating run, the files lie under pathCopyTo/<name>/, otherwise
        // under the internal backup location; a successful package p gives a path ending in
        // "/<name>/p.abu1". The .fullheader.abu file is added once when at least one package
        // succeeded.
        if (result == 10 || result == 11) {
            List<String> files = new ArrayList<String>();
            final Set<Map.Entry<String, Boolean>> resultSet = mCopyResults.entrySet();
            final Iterator<Map.Entry<String, Boolean>> it = resultSet.iterator();
            boolean hasSuccessFile = false;
            // The loop runs size() times over one iterator, so next() stays in range.
            for (int i = 0; i < mCopyResults.size(); i++) {
                Map.Entry<String, Boolean> entry = it.next();
                String name = entry.getKey();
                Boolean isSuccess = entry.getValue();
                if (isSuccess) {
                    hasSuccessFile = true;
                    if (result == 10 && mBackupData.isDuplicate) {
                        files.add(mBackupData.pathCopyTo +  "/" + mBackupData.name +  "/" + name + ".abu1");
                    }else {
                        files.add(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH +  mBackupData.name + "/" + name + ".abu1");
                    }
                }
            }
            if (hasSuccessFile) {
                if (result == 10 && mBackupData.isDuplicate) {
                    files.add(mBackupData.pathCopyTo +  "/" + mBackupData.name +  "/" + ".fullheader.abu");
                }else {
                    files.add(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH +  mBackupData.name  + "/" + ".fullheader.abu");
                }
            }
            
            // toArray uses the one-slot array when the list fits. An empty list gives back that
            // array with its single slot set to null; a longer list gives a new array of the
            // list's size.
            String[] filesAddToMTP = new String[1];
            filesAddToMTP = files.toArray(filesAddToMTP);
            // The tracker, cast to TaskManager, is the listener that receives the scan-completed
            // callbacks.
            MediaScannerConnection.scanFile(mContext, filesAddToMTP, null, (TaskManager)mProgressTracker);
        }
        GeneralUtils.forceCleanAllBackupTrash(null);
        GeneralUtils.CleanBackupFullHeaderTrash();
        if (mProgressTracker != null) {
            // Every package's outcome is passed to the tracker before mCopyResults is cleared and
            // dropped, and onCompleted is called last.
            if (mCopyResults != null && mCopyResults.size() > 0) {
                Set<String> keys = mCopyResults.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String ap = iterator.next();
                    mProgressTracker.updateResultMap(ap, mCopyResults.get(ap));
                }
            }
            if (mCopyResults != null) {
                mCopyResults.clear();
            }
            mCopyResults = null;
            mProgressTracker.onCompleted(result);
        }
        // Stops the service started in onPreExecute, whether or not a tracker is set.
        mContext.stopService(new Intent(mContext, EmptyService.class));
    }
}
