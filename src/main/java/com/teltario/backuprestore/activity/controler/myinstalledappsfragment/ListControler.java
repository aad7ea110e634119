/*
 * Keeps the list of installed apps for the backup screen, tracks which apps are checked, and keeps
 * a running total of the bytes and counts they add up to. A loader delivers the list, and
 * onLoadFinished carries check marks over by package name and then starts per-app size queries.
 * Size answers come back on other threads, either from record-count threads or from the
 * package-stats observer, and are handed to MainHandler. MainHandler then recomputes each entry's
 * shown size, corrects the total, and refreshes the panel and list. The lifecycle methods save and
 * restore the selection and restart the size queries after a stop.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.UpdateActionBarListener;
import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.AppsListLoader;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface.IBackupTypeControler;
import com.teltario.backuprestore.adapter.InstalledAppListAdapter;
import com.teltario.backuprestore.calendar.VCalExporter;
import com.teltario.backuprestore.utils.CallLogInfo;
import com.teltario.backuprestore.utils.Contact.ContactUtils;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;
import com.teltario.backuprestore.utils.MmsInfo;
import com.teltario.backuprestore.utils.SmsInfo;
import com.teltario.backuprestore.utils.SortUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller for the installed-apps fragment: loader callbacks, selection and backup-type
 * handling, and list-item clicks.
 */
public class ListControler extends AbstractMyInstalledAppsFragmentControler implements LoaderManager.LoaderCallbacks<ArrayList<AppEntry>>,
        IBackupListControler, IBackupTypeControler, InstalledAppListAdapter.OnListItemClickListener {

    private final static String TAG = "MyInstalledAppsFragmentListControler";
    /**
     * The one observer whose answers are accepted; callbacks from any other instance are dropped,
     * so replacing or nulling it cancels earlier rounds. Being static, it is shared by every
     * instance of this class.
     */
    private static StatsObserver mStatsObserver;
    /**
     * A Handler built with no arguments binds to the looper of the constructing thread, so
     * handleMessage and the UI work in it run there.
     */
    private MainHandler mMainHandler = new MainHandler();
    /**
     * Live list shown by the fragment; the stats observer also locks on it, so it must be non-null
     * once queries are registered.
     */
    private ArrayList<AppEntry> mAppEntries;
    /**
     * Package name to entry, taken from the loader; the observer looks answers up here by
     * PackageStats.packageName.
     */
    private HashMap<String, AppEntry> mAppEntriesMap;
    private UpdateActionBarListener mUpdateActionBarListener;
    private MyInstalledAppsFragment.ControlPanelUpdateListener mControlPanelUpdateListener;
    private MyInstalledAppsFragment.AppSizeUpdateListener mAppSizeUpdateListener;
    /**
     * True when the backup includes the APK, so non-special entries show their full size rather
     * than only their data size.
     */
    private boolean mBackupContentApkState = false;
    private boolean mIsBackedUpBefore = false;
    /**
     * Meant to equal the sum, over checked entries, of size for special apps (except the launcher
     * package) and showingSize for all others; every select, deselect and size update adds or
     * removes that amount.
     */
    private long mBackupSize;
    /**
     * Package whose app-info view is open; it is kept across recreation, and size changes to it
     * notify mAppSizeUpdateListener.
     */
    private String mViewAppInfoPkg = null;
    /**
     * Count of apps in the loader's map at the last load, reported by backupGetInstalledAppsCount.
     */
    private int mTotalAppCountOld = 0 ;
    /**
     * Bit 0x1 marks a fresh creation, 0x2 a creation from saved state, and 0 a stop.
     * onLoadFinished starts size queries when 0x1 is set, and onStart restarts them when it is
     * clear.
     */
    private int mLifeState = 0;
    /**
     * Total checked entries; the next two split it into system apps (group 0) and other apps
     * (group 1).
     */
    private int mBackupCountState = 0 ;
    private int mBackupCountState0 = 0 ;
    private int mBackupCountState1 = 0 ;
    /**
     * Largest data size and largest total size seen in observer answers; these are only ever
     * raised.
     */
    private long mMaxDataSize = 0;
    private long mMaxDataAndApkSize = 0;
    /**
     * Upper bound for isBackupOversize until calculateMaxBackupSize replaces it with the free
     * space of the backup location.
     */
    private long mBackupCurMax = 0x80000000L ;
    /**
     * Allows one automatic reload when a load comes back empty; each onCreated resets it.
     */
    private static boolean retry = true;
    /**
     * Message carrying an AppEntry whose sizes changed; what 2 asks MainHandler to restart the
     * loader.
     */
    private final static int MSG_UPDATE_UI = 1;


    public ListControler(MyInstalledAppsFragment fragment) {
        super(fragment);
    }

    /**
     * Set when an app's info view opens, so that size updates for that package can be forwarded
     * and the package can be found by backupGetSelectedAppInfo.
     */
    public void setViewAppInfoPkg(String pkg) {
        mViewAppInfoPkg = pkg;
    }

    /**
     * Returns the live list, not a copy; callers see later sorting and check changes.
     */
    public List<AppEntry> getAppEntryList() {
        return mAppEntries;
    }

    /**
     * Builds the loader arguments from the sort type and the two support flags of the hosting
     * MainActivity2, which the casts require. initLoader with id 0 reuses a loader that already
     * exists, so after recreation the last result is delivered again instead of reloading.
     */
    private void initLoader(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort", sort);
        bundle.putBoolean("frameworksupport",
                ((MainActivity2) getFragment().getActivity()).hasFrameworkSupport);
        bundle.putBoolean("phonesupport",
                ((MainActivity2) getFragment().getActivity()).hasPhoneSupport);

        getLoaderManager().initLoader(0, bundle, this);
    }

    /**
     * Must run before onActivityCreated, because onLoadFinished reads the life-state bits set
     * here.
     */
    @Override
    public void onCreated(Bundle savedInstanceState) {
        mLifeState = 0x1;
        retry = true;

        // On recreation the entries come back from the bundle with their isChecked flags, together
        // with the counters and size. The map is only available if loader 0 survived.
        if (savedInstanceState != null) {
            mLifeState = 0x2;
            mAppEntries = (ArrayList<AppEntry>) savedInstanceState.get("checkState");
            mBackupContentApkState = savedInstanceState.getBoolean("isBackupApk");
            mBackupSize = savedInstanceState.getLong("size");
            mBackupCountState = savedInstanceState.getInt("selectedCount");
            mBackupCountState0 = savedInstanceState.getInt("selectedCount0");
            mBackupCountState1 = savedInstanceState.getInt("selectedCount1");
            mTotalAppCountOld = savedInstanceState.getInt("total_appCount");
            mViewAppInfoPkg = savedInstanceState.getString("viewAppInfo", null);

            Loader<ArrayList<AppEntry>> loader = getLoaderManager().getLoader(0);
            if (loader != null) {
                mAppEntriesMap = ((AppsListLoader) loader).getAppsMap();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("checkState", mAppEntries);
        // Counts are saved through the getters, which return the counter fields directly.
        outState.putBoolean("isBackupApk", backupIsBackupApk());
        outState.putInt("selectedCount", getBackupSelectedCount());
        outState.putInt("selectedCount0", getBackupGroupSelectedCount(0));
        outState.putInt("selectedCount1", getBackupGroupSelectedCount(1));
        outState.putLong("size", mBackupSize);
        outState.putInt("total_appCount", mTotalAppCountOld);

        // Only written when set; onCreated reads it back with a null default.
        if (mViewAppInfoPkg!=null)
            outState.putString("viewAppInfo", mViewAppInfoPkg);
    }

    @Override
    @Deprecated
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This controller creates no view; the fragment builds its own.
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The loader starts with the sort type currently chosen in the sort view group.
        int sort = getISortViewGroup().getSortType();
        initLoader(sort);
    }

    @Override
    public void onStart() {
        // After a stop, the size queries are re-registered here if a list is already held.
        reloadPackageStatsObserver();
    }

    @Override
    public void onStop() {
        // Clearing every bit makes the next onStart re-register queries. Nulling the observer
        // makes its pending answers fail the identity check, and removing handler messages drops
        // queued size updates and any pending reload.
        mLifeState = 0x0;
        unregisterStatsObserverToPackageSizeInfoCallback();
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Calls the panel listener directly, so setListener must have been called first. The progress
     * shown here is turned off again in onLoadFinished.
     */
    @Override
    public Loader<ArrayList<AppEntry>> onCreateLoader(int id, Bundle args) {
        LogUtils.onCreateLoader(TAG, id, args);
        mControlPanelUpdateListener.onLoadStarted();
        getIUIControler().turnOnHeaderParsingProgress(true);
        Loader<ArrayList<AppEntry>> loader = new AppsListLoader(getFragment().getActivity(), args);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<AppEntry>> loader, ArrayList<AppEntry> data) {
        LogUtils.onLoadFinished(TAG, loader, data);

        // The first empty result in a lifetime posts message 2, which restarts the loader once;
        // with retry cleared, a second empty result is accepted as it is.
        if (retry && data.size() < 1) {
            Message msg = mMainHandler.obtainMessage(2);
            mMainHandler.sendMessage(msg);
            retry = false;
        }

        HashMap<String, Boolean> prevChecked = null;

        //check flag between data and mAppEntries.
        if (mAppEntries != null && mAppEntries.size() > 0 && mAppEntries != data) {
            prevChecked = new HashMap<String, Boolean>();
            for (AppEntry item : mAppEntries) {
                prevChecked.put(item.pkgName, item.isChecked);
            }
            mAppEntries.clear();
        }

        mAppEntries = data;
        if (prevChecked != null) {
            for (AppEntry e : mAppEntries) {
                if (prevChecked.containsKey(e.pkgName))
                    e.isChecked = prevChecked.get(e.pkgName);
            }
        }

        // The installed count comes from the map's size, not from the list's length.
        mAppEntriesMap = ((AppsListLoader) loader).getAppsMap();
        mIsBackedUpBefore = ((AppsListLoader) loader).isBackedUpBefore();
        mTotalAppCountOld = mAppEntriesMap.size();
        LogUtils.showLog(TAG, "AppEntries: " + mAppEntries);
        // Sorting uses the current sort type, so new data matches the chooser before refreshList.
        Collections.sort(mAppEntries, SortUtils.getAppComparator(getISortViewGroup().getSortType()));
        getFragment().refreshList();
        mUpdateActionBarListener.onMenuActionBarUpdate();
        getIUIControler().turnOnHeaderParsingProgress(false);
        getIUIControler().displayEmptyViewIfNeeded(mAppEntries.size());
        // Size queries start on the first load after a fresh creation, or when the loader reports
        // a forced load, whose flag clearFlag then resets. The total is zeroed first so that
        // handler updates rebuild it.
        if ((mLifeState & 0x1) == 0x1 || ((AppsListLoader) loader).isForceLoad()) {
            ((AppsListLoader) loader).clearFlag();
            mBackupSize = 0;
            registerStatsObserverToPackageSizeInfoCallback();
        }
        updateStorageInfo();
        // The panel is told whether there are apps but none selected yet.
        mControlPanelUpdateListener.onLoadFinished(isHavingItems() && getBackupSelectedCount() == 0);
    }

    @Override
    @Deprecated
    public void onLoaderReset(Loader<ArrayList<AppEntry>> loader) {
        LogUtils.onLoaderReset(TAG, loader);
    }

    @Override
    public void selectAll() {
        selectAll(true);
    }

    /**
     * Clears flags and counters without refreshing the list or the action bar;
     * deSelectGroupAll(10) does the same and also updates the action bar.
     */
    @Override
    public void deSelectAll() {
        if (mAppEntries != null) {
            for (AppEntry entry : mAppEntries) {
                entry.isChecked = false;
            }
        }
        mBackupCountState = 0;
        mBackupCountState0 = 0;
        mBackupCountState1 = 0;
        mBackupSize = 0;
        updateStorageInfo();
    }

    /**
     * Group 0 covers system apps, group 1 the others, and group 10 everything; any other id
     * changes nothing but still updates storage info and refreshes. Groups 0 and 1 add only
     * unchecked entries, so repeating a call does not double-count. For example, two unchecked
     * system apps shown at 10 and 20 add 30, and raise the total and group-0 counts by 2 each.
     */
    @Override
    public void selectGroupAll(int groupid) {
        if (mAppEntries != null) {
            if (groupid == 0) {
                for (AppEntry entry : mAppEntries) {
                    if (entry.isSystemApp && !entry.isChecked) {
                        entry.isChecked = true;
                        if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher"))
                            mBackupSize += entry.showingSize;
                        else
                            mBackupSize += entry.size;
                        mBackupCountState++;
                        mBackupCountState0++;
                    }
                }
            } else if (groupid == 1) {
                for (AppEntry entry : mAppEntries) {
                    if (entry.isSystemApp == false && !entry.isChecked) {
                        entry.isChecked = true;
                        if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher"))
                            mBackupSize += entry.showingSize;
                        else
                            mBackupSize += entry.size;
                        mBackupCountState++;
                        mBackupCountState1++;
                    }
                }
            } else if (groupid == 10) {
                // Group 10 zeroes and recounts everything, so whatever was checked before does not
                // matter.
                mBackupSize = 0;
                mBackupCountState = 0;
                mBackupCountState0 = 0;
                mBackupCountState1 = 0;
                for (AppEntry entry : mAppEntries) {
                    entry.isChecked = true;
                    if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher"))
                        mBackupSize += entry.showingSize;
                    else
                        mBackupSize += entry.size;
                    mBackupCountState++;
                    if (entry.isSystemApp)
                        mBackupCountState0++;
                    else
                        mBackupCountState1++;
                }
            }
            updateStorageInfo();
            getFragment().refreshList();
        }
    }

    @Override
    public void deSelectGroupAll(int groupid) {
        if (mAppEntries != null) {
            if (groupid == 0) {
                for (AppEntry entry : mAppEntries) {
                    if (entry.isSystemApp && entry.isChecked) {
                        entry.isChecked = false;
                        if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher"))
                            mBackupSize -= entry.showingSize;
                        else
                            mBackupSize -= entry.size;
                        mBackupCountState--;
                        mBackupCountState0--;
                    }
                }
            } else if (groupid == 1) {
                for (AppEntry entry : mAppEntries) {
                    if (entry.isSystemApp == false && entry.isChecked) {
                        entry.isChecked = false;
                        if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher"))
                            mBackupSize -= entry.showingSize;
                        else
                            mBackupSize -= entry.size;
                        mBackupCountState--;
                        mBackupCountState1--;
                    }
                }
            } else if (groupid == 10) {
                for (AppEntry entry : mAppEntries) {
                    entry.isChecked = false;
                }
                mBackupCountState = 0;
                mBackupCountState0 = 0;
                mBackupCountState1 = 0;
                mBackupSize = 0;
            }
        }
        updateStorageInfo();
        mUpdateActionBarListener.onActionBarUpdate();
    }

    @Override
    public boolean isHavingItems() {
        // Delegates to the fragment's installed count.
        return getFragment().backupGetInstalledAppsCount() > 0;
    }

    @Override
    public boolean isGroupFullCheck(int groupid) {
        // Also true when a group has no apps and nothing is selected, since both counts are 0.
        return getFragment().backupGetGroupInstalledAppsCount(groupid)
                == getFragment().getBackupGroupSelectedCount(groupid);
    }

    @Override
    public AppEntry backupGetSelectedAppInfo() {
        if (mViewAppInfoPkg != null) {
            if (mAppEntriesMap != null)
                return mAppEntriesMap.get(mViewAppInfoPkg);
            else {
                if (mAppEntries != null) {
                    for (AppEntry appEntry : mAppEntries) {
                        if (appEntry.pkgName.equals(mViewAppInfoPkg))
                            return appEntry;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public long backupGetBackupSize() {
        return mBackupSize;
    }

    @Override
    public boolean backupIsBackupApk() {
        return mBackupContentApkState;
    }

    @Override
    public int backupGetInstalledAppsCount() {
        LogUtils.showLog(TAG, "installed old " + mTotalAppCountOld);
        return mTotalAppCountOld;
    }

    @Override
    public void setListener(MyInstalledAppsFragment.ControlPanelUpdateListener panelUpdateListener) {
        mControlPanelUpdateListener = panelUpdateListener ;
    }

    @Override
    public void setListener(UpdateActionBarListener actBarListener) {
        mUpdateActionBarListener = actBarListener ;
    }

    @Override
    public void setSizeChangedListener(MyInstalledAppsFragment.AppSizeUpdateListener appSizeUpdateListener){
        mAppSizeUpdateListener = appSizeUpdateListener;
    }

    @Override
    public void selectAll(boolean selectedByUser) {
        if (!selectedByUser) {
            RadioGroup sortGroup =
                    (RadioGroup) getFragment().getView().findViewById(R.id.sort_chooser);
            sortGroup.check(R.id.sort_by_name);
        }
        // Group 10 checks every entry and rebuilds the size and the overall and per-group counts.
        selectGroupAll(10);
        if (mAppEntries != null && selectedByUser) {
            mUpdateActionBarListener.onActionBarUpdate();
            getActivity().getGuideControl().callGuideOnEvent("Backup_set_select_all");
        }
    }

    @Override
    public void selectForRetry(HashMap<String, Boolean> prevResult) {
        // toggle the selection of each app whose previous result was false
        if (prevResult != null) {
            // A package missing from the map gives null, which selectEntry ignores.
            for (Map.Entry<String, Boolean> entry : prevResult.entrySet()) {
                if (!entry.getValue()) {
                    HashMap<String, AppEntry> apps = getAppEntries();
                    if (apps != null)
                        selectEntry(apps.get(entry.getKey()));
                }
            }
            getFragment().refreshList();
        }
    }

    @Override
    public HashMap<String, AppEntry> getAppEntries() {
        return mAppEntriesMap;
    }

    @Override
    public boolean isBackupOversize() {
        // Compares the total with free space once updateStorageInfo has run with a view, and with
        // the initial bound before that.
        return mBackupSize > mBackupCurMax;
    }

    @Override
    public int getBackupSelectedCount() {
        return mBackupCountState;
    }

    @Override
    public int getBackupGroupSelectedCount(int groupid) {
        // Any group id other than 0 or 1 reports 0.
        return groupid == 0 ? mBackupCountState0 : (groupid == 1 ? mBackupCountState1 : 0);
    }

    @Override
    public void onBackupTypeChanged(boolean dataOnly) {
        if (dataOnly == false)
            mBackupContentApkState = true;
        else
            mBackupContentApkState = false;
        mBackupSize = 0;
        if (mAppEntries != null) {
            for (AppEntry entry : mAppEntries) {
                if (GeneralUtils.mSpecialApps.containsKey(entry.pkgName) && !entry.pkgName.equals("com.teltario.launcher")) {
                    entry.showingSize = entry.dataSize;
                    if (entry.isChecked)
                        mBackupSize += entry.size;
                } else {
                    if (GeneralUtils.IS_BACKUP_APK_ONLY)
                        entry.showingSize = entry.codeSize;
                    else {
                        if (dataOnly)
                            entry.showingSize = entry.dataSize;
                        else
                            entry.showingSize = entry.size;
                    }
                    if (entry.isChecked)
                        mBackupSize += entry.showingSize;
                }
            }
            // Integer division maps only sort types 2 and 3 to 1, so only those orderings are
            // re-sorted after sizes change.
            if (getISortViewGroup().getSortType()/2 == 1) {
                Collections.sort(mAppEntries, SortUtils.getAppComparator(getISortViewGroup().getSortType()));
            }
            updateStorageInfo();
            getFragment().refreshList();
            // The action bar is refreshed only while something is selected.
            if (getBackupSelectedCount() != 0)
                mUpdateActionBarListener.onActionBarUpdate();
        }
        LogUtils.showLog(TAG, "backup size: " + GeneralUtils.getSizeStr(getContext(),mBackupSize));
    }

    @Override
    public void setAllDataCheckState(int groupId, boolean selectApp, boolean selectData) {
    }

    @Override
    public void onListItemClick(View v, AppEntry info) {
        // Each tap flips the entry's check state and adjusts the totals.
        selectEntry(info);
    }

    /*************** InnerClass **************/
    @SuppressLint("HandlerLeak")
    class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_UI: {
                    AppEntry entry = (AppEntry) msg.obj;
                    // The size counted for a special app (in mSpecialApps, except
                    // com.teltario.launcher) is entry.size; every other app counts showingSize.
                    // mBackupSize must equal the sum of these over checked entries, so the old
                    // amount is taken out before the new one is put in.
                    if (GeneralUtils.mSpecialApps.containsKey(entry.pkgName) && !entry.pkgName.equals("com.teltario.launcher")) {
                        if (entry.showingSize > -1 && entry.isChecked)
                            mBackupSize -= entry.size;
                        entry.showingSize = entry.dataSize;
                        if (entry.isChecked) {
                            mBackupSize += entry.size;
                        }
                    } else {
                        // Only a showingSize above -1 is removed from the total before the new one
                        // is set.
                        if (entry.showingSize > -1 && entry.isChecked)
                            mBackupSize -= entry.showingSize;

                        // The same choice as onBackupTypeChanged: APK-only mode shows codeSize,
                        // backups with the APK show size, and data-only backups show dataSize.
                        if (GeneralUtils.IS_BACKUP_APK_ONLY)
                            entry.showingSize = entry.codeSize;
                        else if (backupIsBackupApk())
                            entry.showingSize = entry.size;
                        else
                            entry.showingSize = entry.dataSize;
                        if (entry.isChecked)
                            mBackupSize += entry.showingSize;
                    }

                    // Lets an open info view for this package redraw its size.
                    if (mViewAppInfoPkg != null && mViewAppInfoPkg.equals(entry.pkgName) && mAppSizeUpdateListener != null)
                        mAppSizeUpdateListener.onSizeChanged();

                    //if backup size select bigger than max_backup_size,then update UI.
                    if (isBackupOversize())
                        mUpdateActionBarListener.onActionBarUpdate();

                    updateStorageInfo();
                    getFragment().refreshList();
                    break;
                }
                // Reloads with sort value 0, whatever the chooser shows; onLoadFinished then sorts
                // by the chooser.
                case 2:
                    restartLoader(0);
                    break;
                default:
                    break;
            }
        }
    }

    private void reloadPackageStatsObserver() {
        // Runs only when bit 0x1 is clear, so a fresh creation leaves registration to
        // onLoadFinished. For example, after rotation onCreated sets 0x2 and restores the list, so
        // onStart re-registers at once.
        if ((mLifeState & 0x1) == 0x0 && mAppEntries != null) {
            Log.d(TAG, "onStart rotate, resume");
            registerStatsObserverToPackageSizeInfoCallback();
        }
    }

    private void calculateMaxBackupSize() {
        // Uses internal free space unless checkExternalStorage reports an external copy location,
        // which it writes into the builder; that location's free space is then used instead.
        long freesize = GeneralUtils.getStorageFreeSpace(GeneralUtils.INTERNAL_PATH);
        StringBuilder defaultCopyLoc = new StringBuilder();
        if (GeneralUtils.checkExternalStorage(getContext(), defaultCopyLoc))
            freesize = GeneralUtils.getStorageFreeSpace(defaultCopyLoc.toString());
        mBackupCurMax = freesize;
    }

    /**
     * Code plus data bytes; a null stats object gives -2.
     */
    private long getTotalInternalSize(PackageStats ps) {
        if (ps != null) {
            long size = ps.codeSize + ps.dataSize;
            return size;
        }
        return -2;
    }

    private void updateStorageInfo() {
        // Without a view, the limit is not recomputed and the panel is not told.
        if (getFragment().getView() != null) {
            calculateMaxBackupSize();
            mControlPanelUpdateListener.onBackupSizeUpdated(mBackupSize, mBackupCurMax, getBackupSelectedCount());
        }
    }

    // select/deselect entry in the list
    private void selectEntry(AppEntry entry) {
        // A null entry, such as a package missing from the map, is ignored.
        if (null != entry) {
            entry.isChecked = !entry.isChecked;
            handleBackupSizeOnSelection(entry);
        }

    }

    // check backup size is out-of-wack since we changed the selection option
    private void handleBackupSizeOnSelection(AppEntry entry) {
        // Adds or removes the entry's counted size and adjusts the total count and the system or
        // other group count.
        if (entry.isChecked) {
            // add entry size to the backup size current size
            if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher")) {
                mBackupSize += entry.showingSize;
            } else {
                mBackupSize += entry.size;
            }
            mBackupCountState++;
            if (entry.isSystemApp == true) {
                mBackupCountState0++;
            } else {
                mBackupCountState1++;
            }
        } else {
            // remove entry size to the backup size current size
            if (!GeneralUtils.mSpecialApps.containsKey(entry.pkgName) || entry.pkgName.equals("com.teltario.launcher")) {
                mBackupSize -= entry.showingSize;
            } else {
                mBackupSize -= entry.size;
            }
            mBackupCountState--;
            if (entry.isSystemApp == true) {
                mBackupCountState0--;
            } else {
                mBackupCountState1--;
            }
        }
        updateStorageInfo();
        if (!entry.isChecked && getBackupSelectedCount() == 0) {
            // no selection
            mUpdateActionBarListener.onActionBarFinished();
            // Once nothing is selected the counters and total are forced to 0, so any drift from
            // size updates is discarded.
            mBackupSize = 0;
            mBackupCountState = 0;
            mBackupCountState0 = 0;
            mBackupCountState1 = 0;
        } else {
            // update action bar selection count
            mUpdateActionBarListener.onActionBarUpdate();
        }
    }


    private void registerStatsObserverToPackageSizeInfoCallback() {
        // A new observer replaces the shared one, so answers to any earlier round are ignored from
        // now on.
        if (mStatsObserver != null) {
            mStatsObserver = null;
        }
        mStatsObserver = new StatsObserver();
        PackageManager pm = getActivity().getPackageManager();
        for (final AppEntry entry : mAppEntries) {
            if (GeneralUtils.mSpecialApps.containsKey(entry.pkgName) && !entry.pkgName.equals("com.teltario.launcher")) {
                // Special apps have no package stats. A worker thread counts their records, sets
                // dataSize to the count and size to count × 1024 × 7 (for example, 100 records
                // give 716800), then posts the entry to the handler.
                Thread tGetCount = new Thread() {
                    public void run() {
                        entry.dataSize = getAppDataCount(entry.pkgName);
                        entry.size = entry.dataSize * 1024 * 7;
                        Message msg = mMainHandler.obtainMessage(MSG_UPDATE_UI, entry);
                        mMainHandler.sendMessage(msg);
                    }
                };
                tGetCount.start();
            } else {
                if (entry.pkgName.equals("com.teltario.task")) {
                    // The observer adds each answer into this entry, so every round starts it at 0.
                    entry.dataSize = 0;
                    entry.size = 0;
                }
                // getPackageSizeInfo answers asynchronously through the observer. The update
                // posted right after it makes the handler recompute showingSize from the sizes the
                // entry already has.
                pm.getPackageSizeInfo(entry.pkgName, mStatsObserver);
                // The extra query for com.teltario.providerstask is folded into the com.teltario.task
                // entry by the observer. This only happens when the map also holds an entry for
                // com.teltario.providerstask, because that lookup must succeed first.
                if (entry.pkgName.equals("com.teltario.task")) {
                    pm.getPackageSizeInfo("com.teltario.providerstask", mStatsObserver);
                }
                Message msg = mMainHandler.obtainMessage(MSG_UPDATE_UI, entry);
                mMainHandler.sendMessage(msg);
            }
        }
    }

    /**
     * SMS adds the SMS and MMS counts; the other kinds return a single count. A package with no
     * kind makes the switch on null throw, and that exception, like any other, returns 0.
     */
    private long getAppDataCount(String pkgName) {
        long res = 0;
        try {
            switch (GeneralUtils.mSpecialApps.get(pkgName)) {
                case SMS:
                    final SmsInfo si = new SmsInfo(getContext());
                    res += si.getSmsCount();
                    final MmsInfo mi = new MmsInfo(getContext());
                    res += mi.getMmsCount();
                    break;
                case CALLLOG:
                    final CallLogInfo cli = new CallLogInfo(getContext());
                    res = cli.getCalllogCount();
                    break;
                case CONTACT:
                    final ContactUtils cu = new ContactUtils(getContext());
                    res = cu.getContactNumber();
                    break;
                case CALENDAR:
                    res = VCalExporter.getCount(getContext());
                    break;
                case WIFI:
                    final WifiManager wm = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
                    res = wm.getConfiguredNetworks().size();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return 0;
        }
        return res;
    }

    private void unregisterStatsObserverToPackageSizeInfoCallback() {
        // Nulling the shared observer makes every outstanding answer fail the identity check.
        mStatsObserver = null;
    }

    /**
     * Unlike initLoader, restartLoader discards loader 0 and starts a new one with these
     * arguments.
     */
    private void restartLoader(int sort) {
        Bundle bundle = new Bundle();
        bundle.putInt("sort", sort);
        bundle.putBoolean("frameworksupport",
                ((MainActivity2) getFragment().getActivity()).hasFrameworkSupport);
        bundle.putBoolean("phonesupport",
                ((MainActivity2) getFragment().getActivity()).hasPhoneSupport);
        getLoaderManager().restartLoader(0, bundle, this);
    }

    /**
     * Puts an IsCtaList flag in the arguments instead of a sort key, then replaces loader 0.
     */
    public void restartLoaderAppList(int sort) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsCtaList", true);
        bundle.putBoolean("frameworksupport",
                ((MainActivity2) getFragment().getActivity()).hasFrameworkSupport);
        bundle.putBoolean("phonesupport",
                ((MainActivity2) getFragment().getActivity()).hasPhoneSupport);

        getLoaderManager().restartLoader(0, bundle, this);
        Log.i("abbi", "initLoader");
    }

    /**
     * Receives package-size answers on a binder thread. It locks the list and each entry while it
     * writes sizes, then posts changed entries to MainHandler for the UI work.
     */
    private class StatsObserver extends IPackageStatsObserver.Stub {
        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            // Answers meant for an observer that has since been replaced or cleared are dropped.
            if (!this.equals(mStatsObserver)) {
                Log.d(TAG, pStats.packageName);
                Log.d(TAG, "this callback's class object is no longer in use");
                return;
            }
            boolean sizeChanged = false;
            synchronized (mAppEntries) {
                final PackageStats ps = pStats;
                // After a restore with no live loader the map is null until the first load.
                AppEntry entry = mAppEntriesMap == null ? null : mAppEntriesMap.get(ps.packageName);
                if (entry != null) {
                    synchronized (entry) {
                        long newSize = getTotalInternalSize(ps);
                        // The providerstask answer is added to the task entry's data and total
                        // rather than to its own entry. It reaches here only if the map holds a
                        // providerstask entry.
                        if (entry.pkgName.equals("com.teltario.providerstask")) {
                            AppEntry taskentry = mAppEntriesMap.get("com.teltario.task");

                            if (taskentry != null) {
                                synchronized (taskentry) {
                                    taskentry.dataSize += ps.dataSize;
                                    taskentry.size += ps.dataSize;
                                }
                                if (mMaxDataAndApkSize < taskentry.size)
                                    mMaxDataAndApkSize = taskentry.size;
                                if (mMaxDataSize < taskentry.dataSize)
                                    mMaxDataSize = taskentry.dataSize;
                                sizeChanged = true;
                            }

                        } else if (entry.pkgName.equals("com.teltario.task")) {
                            synchronized (entry) {
                                entry.codeSize = ps.codeSize;
                                entry.dataSize += ps.dataSize; // + providerstask
                                entry.size += ps.dataSize;
                            }
                            sizeChanged = true;
                            if (mMaxDataAndApkSize < entry.size)
                                mMaxDataAndApkSize = entry.size;
                            if (mMaxDataSize < entry.dataSize)
                                mMaxDataSize = entry.dataSize;
                        } else if (entry.pkgName.equals("com.teltario.supernote")) {
                            String srcpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.AsusSuperNote";
                            File file = new File(srcpath);
                            entry.dataSize = ps.dataSize + FileUtils.getFileSize(file);
                            entry.codeSize = ps.codeSize;
                            entry.size = entry.dataSize ;
                            if (mMaxDataAndApkSize < entry.size)
                                mMaxDataAndApkSize = entry.size;
                            if (mMaxDataSize < entry.dataSize)
                                mMaxDataSize = entry.dataSize;
                            sizeChanged = true;

                        } else if (entry.pkgName.equals("com.teltario.quickmemo")) {
                            String srcpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/quickmemo";
                            File file = new File(srcpath);
                            entry.dataSize = ps.dataSize + FileUtils.getFileSize(file);
                            entry.codeSize = ps.codeSize;
                            entry.size = entry.dataSize ;
                            if (mMaxDataAndApkSize < entry.size)
                                mMaxDataAndApkSize = entry.size;
                            if (mMaxDataSize < entry.dataSize)
                                mMaxDataSize = entry.dataSize;
                            sizeChanged = true;

                        } else if (entry.size != newSize || entry.codeSize != ps.codeSize || entry.dataSize != ps.dataSize) {

                            entry.size = newSize;
                            entry.codeSize = ps.codeSize;
                            entry.dataSize = ps.dataSize;

                            if (mMaxDataAndApkSize < entry.size)
                                mMaxDataAndApkSize = entry.size;
                            if (mMaxDataSize < entry.dataSize)
                                mMaxDataSize = entry.dataSize;
                            sizeChanged = true;
                        }
                    }
                    // Handler messages are sent outside the entry lock, once per changed entry.
                    if (sizeChanged) {
                        Message msg = mMainHandler.obtainMessage(MSG_UPDATE_UI, entry);
                        mMainHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
}
