/*
 * Builds and shows the list of apps found in a backup's unpacked header folder, and tracks which
 * of them the user has picked to restore. When built with an empty list, the adapter reads each
 * package's appInfo file with a SAX parser and fills both the list and the caller's checked map.
 * syncSelectAllWithSelectedCount drives the select-all box, start button and size label, and those
 * views are only set by setControlBtn, so that call must come before any path that syncs. Each
 * time a row is bound, getView checks again whether the package is installed and updates the
 * selected count. onClick toggles single rows or the whole list and keeps a running byte total,
 * which it compares with the available space.
 */
package com.teltario.backuprestore.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.ga.AsusTracker;
import com.teltario.backuprestore.utils.AppInfoParser;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * The adapter is also the click listener for row views and for the select-all checkbox, and
 * onClick tells them apart by view id.
 */
public class RestoreAppListAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = "RestoreAppListAdapter";

    /**
     * Rows in display order. When the constructor gets an empty list, loadBackupDetailPkgs appends
     * to that same list object in place.
     */
    private List<AppListItem> mAppsList;

    private CheckBox mSelectAll;
    /**
     * Maps package name to checked state and is shared with the caller, which sees every change.
     * getView and onClick unbox get() directly, so every listed package needs an entry.
     */
    private HashMap<String, Boolean> mRestoreCheckedAppMap;
    private Context mContext;

    private PackageManager mPackageManager;

    /**
     * Number of checked rows, kept up to date step by step by clicks, select-all and install
     * changes rather than recounted from the map.
     */
    private int mSelectedCount;

    private String mRestoreFilePath;
    private String mRestoreFileName;

    private Button mStartRestoreBtn;

    /**
     * Running total in bytes of the checked packages' .abu1 files. This value, not the free space,
     * is what the label text shows.
     */
    private long allSelectFilesSize = 0;
    /**
     * Available restore storage in bytes, set by setControlBtn. Size warnings compare against it.
     */
    private long allLeftSpaceSize = 0;
    private TextView mRestoreLeftSpaceTxt;
    /**
     * Copy of the starting total passed to setControlBtn. Checking select-all restores it instead
     * of summing the items.
     */
    private long tempallSelectFilesSize = 0;

    /**
     * Runs in one of two modes. A null or empty list triggers a fresh load from disk, where every
     * restorable item starts checked. A non-empty list means the caller is passing back earlier
     * state, so the count is taken from the map.
     */
    public RestoreAppListAdapter(Context context, HashMap<String, Boolean> checkedMap, List list,
                                 String restoreFileName, String restoreFilePath) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mRestoreCheckedAppMap = checkedMap;
        mAppsList = list;
        mRestoreFileName = restoreFileName;
        mRestoreFilePath = restoreFilePath;
        if(list == null || list.size()==0) {
            loadBackupDetailPkgs();
            // After a fresh load the checked entries are exactly the restorable ones, so counting
            // restorable items gives the selected count.
            mSelectedCount = countRestoreAbleCount();
        } else {
            mSelectedCount = countRestoreSelectedCount();
        }
    }

    /**
     * Scans the header folder, where each entry is named after a package. Items are added in a
     * fixed order: the message app first, then installed packages, then packages that are not
     * installed, and the launcher last. Each package goes into a separate try, so one bad appInfo
     * file only drops that package.
     */
    private void loadBackupDetailPkgs() {
        try {
            List<String> filesInHeaderFolder = new ArrayList<String>();
            boolean hasMessageApp = false;
            boolean hasLauncherApp = false;
            String parsedHeaderDir = GeneralUtils.ASUS_RESTORE_LOCATION_FULLPATH + "."
                    + mRestoreFileName + ".header_abutemp";
            File headerFolder = new File(parsedHeaderDir);
            if (GeneralUtils.DEBUG) Log.d(TAG, "backupFolder to load file: " + headerFolder);
            // If the folder is missing, list() returns null and the loop throws. The outer catch
            // swallows that and leaves the list empty.
            for (String file : headerFolder.list()) {
                // The message and launcher packages are pulled out here so they can be placed at
                // the front and back of the list.
                if (file.equals("com.teltario.message")) {
                    hasMessageApp = true;
                } else if (file.equals("com.teltario.launcher")) {
                    hasLauncherApp = true;
                } else {
                    filesInHeaderFolder.add(file);
                }
            }
            final Intent launcher = new Intent(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // Installed packages are walked in PackageManager order, so matching items appear in
            // that order, not in folder order.
            final List<ApplicationInfo> all3rdApps = mPackageManager.getInstalledApplications(0);
            if (hasMessageApp) {
                try {
                    AppListItem appInfo = getAppInfoFromFile(headerFolder, "com.teltario.message");
                    // The message app is marked installed without asking PackageManager. getView
                    // rechecks this on first bind.
                    appInfo.mIsInstalled = true;
                    mAppsList.add(appInfo);
                    mRestoreCheckedAppMap.put("com.teltario.message", true);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
            for (ApplicationInfo app : all3rdApps) {
                if (filesInHeaderFolder.contains(app.packageName)) {
                    try {
                        AppListItem appInfo = getAppInfoFromFile(headerFolder, app.packageName);
                        appInfo.mIsInstalled = true;
                        mAppsList.add(appInfo);
                        mRestoreCheckedAppMap.put(app.packageName, true);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                    // Removing a matched name leaves only packages that are not installed on the
                    // device for the next loop.
                    filesInHeaderFolder.remove(app.packageName);
                }
            }
            for (String backupApp : filesInHeaderFolder) {
                try {
                    AppListItem appInfo = getAppInfoFromFile(headerFolder, backupApp);
                    // With mIsInstalled forced false, the check below depends only on
                    // mIsApkIncluded. A backup that bundles its APK starts checked, and a
                    // data-only backup of a missing app starts unchecked.
                    appInfo.mIsInstalled = false;
                    if (appInfo.mIsInstalled || appInfo.mIsApkIncluded) {
                        mRestoreCheckedAppMap.put(backupApp, true);
                    } else {
                        mRestoreCheckedAppMap.put(backupApp, false);
                    }
                    mAppsList.add(appInfo);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
            // The launcher is always appended last when present and is marked installed like the
            // message app.
            if (hasLauncherApp) {
                try {
                    AppListItem appInfo = getAppInfoFromFile(headerFolder, "com.teltario.launcher");
                    appInfo.mIsInstalled = true;
                    mAppsList.add(appInfo);
                    mRestoreCheckedAppMap.put("com.teltario.launcher", true);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Returns null on a parser configuration, SAX or I/O failure. The caller dereferences the
     * result, so that failure turns into an exception that the per-package catch in the loader
     * handles.
     */
    private AppInfoParser.AppInfo parseAppInfo(File pkgFileToParse) {
        AppInfoParser.AppInfo appInfo = null;
        if(GeneralUtils.DEBUG) Log.d(TAG, "File path to parse info: " + pkgFileToParse.getAbsolutePath());
        InputStream is = null;
        try {
            is = new FileInputStream(pkgFileToParse);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Turns off external entity loading when the parser supports it. If not, the catch
                // keeps the factory's defaults and parsing goes on.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features; keep its defaults
            }
            SAXParser saxParser = factory.newSAXParser();
            AppInfoParser parseHandler = new AppInfoParser();
            saxParser.parse(is, parseHandler);
            appInfo = parseHandler.getAppInfo();
            if (GeneralUtils.DEBUG) Log.d(TAG, "app data: " + appInfo);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released whether parsing succeeds or fails.
            FileUtils.closeStream(is);
        }
        return appInfo;
    }

    /**
     * Reads the package's appInfo.info. If that file is absent, it uses the first entry in the
     * package folder whose name starts with "appInfo", in listing order. If none matches, the path
     * stays missing, parsing returns null and reading its fields throws.
     */
    private AppListItem getAppInfoFromFile(File headerFolder, String pkg) {
        File folder = new File(headerFolder.getAbsoluteFile() + "/" + pkg);
        File appInfoFile = new File(headerFolder.getAbsoluteFile() + "/" + pkg + "/appInfo.info");
        if (!appInfoFile.exists()) {
            String[] fileList = folder.list();
            for (String file : fileList) {
                if (file.startsWith("appInfo")) {
                    appInfoFile = new File(headerFolder.getAbsoluteFile() + "/" + pkg + "/" +file);
                    break;
                }
            }
        }
        AppInfoParser.AppInfo appInfoInFile = parseAppInfo(appInfoFile);
        AppListItem appInfo = new AppListItem();
        appInfo.mPackage = pkg;
        appInfo.mAppName = appInfoInFile.mAppName;
        appInfo.mVersionName = appInfoInFile.mVersionName;
        appInfo.mVersionCode = appInfoInFile.mVersionCode;
        appInfo.mIconPath = headerFolder.getAbsoluteFile() + "/"
                + pkg + "/appIcon.png";
        // The parsed value is an int, and any positive value means the APK was bundled.
        appInfo.mIsApkIncluded = appInfoInFile.mIsApkIncluded > 0? true: false;

        // The size comes from the package's .abu1 file under the restore path. File.length() gives
        // 0 for a missing file, so the row then shows a zero size.
        File appFile = new File(mRestoreFilePath+"/"+ appInfo.mPackage + ".abu1");
        appInfo.showingRestoreFileSize = GeneralUtils.getSizeStr(mContext, appFile.length());
        appInfo.restoreFileSize = appFile.length();

        if(GeneralUtils.DEBUG) Log.d(TAG, "Icon file path: " + appInfo.mIconPath);
        return appInfo;
    }

    /**
     * Wires the adapter to the screen's select-all box, start button and size label, and seeds the
     * selected total and free space. It must run before clicks or install changes call
     * syncSelectAllWithSelectedCount.
     */
    public void setControlBtn(CheckBox cb, Button restoreBtn, TextView mTxt, long size, long restoreStorage) {
        mSelectAll = cb;
        mStartRestoreBtn = restoreBtn;
        mRestoreLeftSpaceTxt = mTxt;
        allSelectFilesSize = size;
        tempallSelectFilesSize= allSelectFilesSize;
        allLeftSpaceSize = restoreStorage;
        syncSelectAllWithSelectedCount();
    }
    /**
     * True as soon as any item bundles its APK; false for an empty list.
     */
    public boolean isBackupApk(){
        boolean isBackupApk = false;
        for (AppListItem appInfo : mAppsList) {
            if(appInfo.mIsApkIncluded){
                isBackupApk = true;
                break;
            }
        }
        return isBackupApk;
    }
    /**
     * Counts items that could be restored, meaning the APK is bundled or the app is installed,
     * whether or not they are checked.
     */
    private int countRestoreAbleCount() {
        int count = 0;
        Iterator<AppListItem> ite = mAppsList.iterator();
        AppListItem entry;
        while(ite.hasNext()) {
            entry = ite.next();
            if (entry.mIsApkIncluded || entry.mIsInstalled) {
                count++;
            }
        }
        Log.d(TAG, "able to restore count: " + count);
        return count;
    }

    /**
     * Counts true values in the whole map, which can include keys the caller put there for
     * packages not in this list.
     */
    private int countRestoreSelectedCount() {
        int count = 0;
        Set set = mRestoreCheckedAppMap.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            if ((Boolean) entry.getValue()) {
                count++;
            }
        }
        return count;
    }

    public int getRestoreSelectedCount() {
        return mSelectedCount;
    }

    /**
     * Checks only restorable items. Unrestorable ones keep their false entry, so the count equals
     * countRestoreAbleCount().
     */
    private void selectAll() {
        Iterator<AppListItem> iterator = mAppsList.iterator();
        AppListItem appItem;
        int count  = 0;
        while (iterator.hasNext()) {
            appItem = iterator.next();
            if (appItem.mIsApkIncluded || appItem.mIsInstalled) {
                count++;
                mRestoreCheckedAppMap.put(appItem.mPackage, true);
            }
        }
        mStartRestoreBtn.setEnabled(true);
        mSelectedCount = count;

    }

    /**
     * Clears every entry, restorable or not, and disables the start button.
     */
    private void deselectAll() {
        Iterator<AppListItem> iterator = mAppsList.iterator();
        AppListItem appItem;
        while (iterator.hasNext()) {
            appItem = iterator.next();
            mRestoreCheckedAppMap.put(appItem.mPackage, false);
        }
        mSelectedCount = 0;
        mStartRestoreBtn.setEnabled(false);
    }

    /**
     * The select-all box is disabled when nothing is restorable, and checked only when every
     * restorable item is selected. A zero selection also resets the size label and total to 0.
     */
    private void syncSelectAllWithSelectedCount() {
        mSelectAll.setEnabled(countRestoreAbleCount() == 0 ? false:true);
        if (mSelectedCount == 0) {
            mSelectAll.setChecked(false);
            mStartRestoreBtn.setEnabled(false);
            mRestoreLeftSpaceTxt.setText(GeneralUtils.getSizeStr(mContext, 0));
            allSelectFilesSize = 0;
            mRestoreLeftSpaceTxt.setTextColor(Color.BLACK);
        } else {
            // For example, with 3 restorable rows, 3 selected ticks the box and 2 selected unticks
            // it while the start button stays enabled.
            if(mSelectedCount == countRestoreAbleCount() ) {
                mSelectAll.setChecked(true);
            } else {
                mSelectAll.setChecked(false);
            }
            mStartRestoreBtn.setEnabled(true);
        }
    }

    @Override
    public int getCount() {
        return mAppsList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return mAppsList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their ViewHolder in the view tag, so the lookups are done once per
        // inflated row.
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.asus_restore_app_list_item, null);
            holder = new ViewHolder();
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.asus_restore_app_item_cb);
            holder.icon = (ImageView) convertView.findViewById(R.id.asus_restore_app_item_iconIv);
            holder.name = (TextView) convertView.findViewById(R.id.asus_restore_app_item_nameTv);
            holder.version = (TextView) convertView.findViewById(R.id.asus_restore_app_item_versionTv);
            holder.unInstallText = (TextView) convertView.findViewById(R.id.unInstall);
            holder.showRetoreFileText = (TextView) convertView.findViewById(R.id.showRestoreFileSize);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (getCount() > 0) {
            AppListItem appInfo = mAppsList.get(position);
            // Saved so a change in install state since the last bind, such as the app being
            // installed or removed meanwhile, can be detected below.
            boolean oldInstallState = appInfo.mIsInstalled;
            try {
                // getPackageInfo throws NameNotFoundException for a missing package, which the
                // catch treats as not installed.
                PackageInfo pkgInfo = mPackageManager.getPackageInfo(appInfo.mPackage, 0);
                if (pkgInfo == null) {
                    if(GeneralUtils.DEBUG) Log.w(TAG, "pkg info is null, treat " + appInfo.mPackage + " as not installed");
                    appInfo.mIsInstalled = false;
                } else {
                    appInfo.mIsInstalled = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                if (GeneralUtils.DEBUG) Log.i(TAG, appInfo.mPackage + " not installed in device");
                appInfo.mIsInstalled = false;
            }
            holder.id = appInfo.mPackage;
            holder.Index = position;
            holder.name.setText(appInfo.mAppName);
            holder.version.setText(appInfo.mVersionName);
            BitmapDrawable pic = new BitmapDrawable(mContext.getResources(), appInfo.mIconPath);
            holder.icon.setImageDrawable(pic);
            // Read before this bind changes the map, so the count adjustment below knows whether
            // the row was already counted.
            boolean oldChecksState = mRestoreCheckedAppMap.get(appInfo.mPackage);
            // Returns -1 when the installed version is newer than the backup, 0 when equal, and 1
            // when older or not installed.
            int CurrentSystemAPKVersionLower = isCurrentSystemAPKVersionLower(appInfo.mPackage, appInfo.mVersionCode);
            if (appInfo.mIsInstalled || appInfo.mIsApkIncluded) {
                convertView.setEnabled(true);
                convertView.setOnClickListener(this);
                holder.checkBox.setChecked(mRestoreCheckedAppMap.get(appInfo.mPackage));
                holder.name.setTextColor(Color.BLACK);
                holder.version.setTextColor(Color.BLACK);
                holder.unInstallText.setVisibility(View.GONE);
            } else {
                convertView.setEnabled(false);
                convertView.setOnClickListener(null);
                holder.checkBox.setChecked(false);
                mRestoreCheckedAppMap.put(appInfo.mPackage, false);
                holder.name.setTextColor(Color.LTGRAY);
                holder.version.setTextColor(Color.LTGRAY);
                holder.unInstallText.setVisibility(View.VISIBLE);
                holder.unInstallText.setTextColor(Color.RED);
            }
            // Only for installed apps restored without an APK: the version turns red when the
            // device's version is newer than the backup and blue when it is older.
            if (CurrentSystemAPKVersionLower == -1 && !appInfo.mIsApkIncluded && appInfo.mIsInstalled) {
                holder.version.setTextColor(Color.RED);
            } else if (CurrentSystemAPKVersionLower == 1 && !appInfo.mIsApkIncluded && appInfo.mIsInstalled) {
                holder.version.setTextColor(Color.BLUE);
            } else {
                if (appInfo.mIsInstalled || appInfo.mIsApkIncluded) {
                    holder.version.setTextColor(Color.BLACK);
                } else {
                    holder.version.setTextColor(Color.LTGRAY);
                }
            }
            if (holder.showRetoreFileText != null) {
                holder.showRetoreFileText.setText(appInfo.showingRestoreFileSize);
                // Uses three times the file size as the margin. A 400 MB backup with 1 GB free
                // gives 1.2 GB, which is more than 1 GB, so the size turns red.
                boolean backupOverSize =
                        (appInfo.restoreFileSize *3) <= allLeftSpaceSize ? false : true;
                if (appInfo.mIsInstalled || appInfo.mIsApkIncluded) {
                    if (backupOverSize) {
                        holder.showRetoreFileText.setTextColor(Color.RED);
                    } else {
                        holder.showRetoreFileText.setTextColor(Color.BLACK);
                    }
                } else {
                    holder.showRetoreFileText.setTextColor(Color.LTGRAY);
                }
            }
            // A package that has just become installed is auto-selected and counted unless it was
            // already checked. One that has disappeared is uncounted only if it was checked and
            // is no longer restorable.
            if (oldInstallState != appInfo.mIsInstalled) {
                if (appInfo.mIsInstalled) {
                    holder.checkBox.setChecked(true);
                    mRestoreCheckedAppMap.put(appInfo.mPackage, true);
                    if (!oldChecksState) {
                        mSelectedCount++;
                    }
                } else {
                    if (oldChecksState && !appInfo.mIsApkIncluded) {
                        mSelectedCount--;
                    }
                }
                // Resyncs the select-all box and start button because the selected count may have
                // just changed.
                syncSelectAllWithSelectedCount();
            }
        }
        return convertView;
    }

    /**
     * Compares versionCode values with a fresh PackageManager lookup; see the call site for what
     * each return value means.
     */
    private int isCurrentSystemAPKVersionLower(String pkgName, int restoreVersion) {
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(pkgName, 0);
            if (pkgInfo.versionCode > restoreVersion) {
                Log.i(TAG, "restore version too old");
                return -1;
            } else if (pkgInfo.versionCode == restoreVersion) {
                return 0;
            } else {
                return 1;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "not installed yet, we try to install");
            // A package that is not installed is grouped with the older-version case and returns
            // 1.
            return 1;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.asus_restore_app_item_stub_layout:
                // Disabled rows are ignored. getView also removes their listener, so this is a
                // second guard.
                if (view.isEnabled()) {
                    //AsusTracker
                    AsusTracker.sendEvents(mContext, "Click "+" 'detail_list_item_container'   in RestoreAppList", "enable", "null", 1L);
                    // The tag is the ViewHolder from getView; id and Index are the package and
                    // position from the most recent bind.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    boolean oldState = mRestoreCheckedAppMap.get(holder.id);
                    mRestoreCheckedAppMap.put(holder.id, !oldState);
                    holder.checkBox.setChecked(!oldState);

                    AppListItem item = mAppsList.get(holder.Index);
                    if (!oldState) {
                        // The total moves by this item's file size. For example, a 200 MB total
                        // and a 50 MB row gives 250 MB on check and 150 MB on uncheck.
                        allSelectFilesSize = allSelectFilesSize + item.restoreFileSize;
                        mSelectedCount++;
                    } else {
                        allSelectFilesSize = allSelectFilesSize - item.restoreFileSize;
                        mSelectedCount--;
                    }
                    mRestoreLeftSpaceTxt.setText(GeneralUtils.getSizeStr(mContext, allSelectFilesSize));
                    // Here the whole selected total is compared with free space directly, unlike
                    // the per-row threefold check in getView.
                    boolean backupOverSize =
                            allSelectFilesSize <= allLeftSpaceSize ? false : true;
                    if (backupOverSize) {
                        mRestoreLeftSpaceTxt.setTextColor(Color.RED);
                    } else {
                        mRestoreLeftSpaceTxt.setTextColor(Color.BLACK);
                    }
                    syncSelectAllWithSelectedCount();
                }
                break;
            case R.id.asus_restore_app_all_items_cb:
                // When nothing is restorable the click does nothing, matching the disabled state
                // set by syncSelectAllWithSelectedCount.
                if (countRestoreAbleCount() != 0) {
                    if (((CheckBox)view).isChecked()) {
                        //AsusTracker
                        AsusTracker.sendEvents(mContext, " \'allitems_checkbox\' is checked  "+" in RestoreAppList", "true", "null", 1L);
                        selectAll();
                        // The total is reset to the value seeded by setControlBtn rather than
                        // recomputed from the checked items.
                        mRestoreLeftSpaceTxt.setText(GeneralUtils.getSizeStr(mContext, tempallSelectFilesSize));
                        allSelectFilesSize = tempallSelectFilesSize;
                        boolean backupOverSize = allSelectFilesSize <= allLeftSpaceSize ? false : true;
                        if (backupOverSize) {
                            mRestoreLeftSpaceTxt.setTextColor(Color.RED);
                        } else {
                            mRestoreLeftSpaceTxt.setTextColor(Color.BLACK);
                        }
                    } else {
                        //AsusTracker
                        AsusTracker.sendEvents(mContext, " \'allitems_checkbox\' is unchecked  "+" in RestoreAppList", "false", "null", 1L);
                        deselectAll();
                        mRestoreLeftSpaceTxt.setText(GeneralUtils.getSizeStr(mContext, 0));
                        allSelectFilesSize = 0;
                        mRestoreLeftSpaceTxt.setTextColor(Color.BLACK);
                    }
                    // Redraws every visible row so its checkbox matches the updated map.
                    notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Per-row view cache kept in the row's tag, so recycled views skip the findViewById lookups.
     */
    private class ViewHolder {
        CheckBox checkBox;
        ImageView icon;
        TextView name;
        TextView version;
        TextView unInstallText;
        /**
         * Links a clicked row back to its package key in the map and its position in mAppsList.
         */
        String id;
        int Index;
        TextView showRetoreFileText;
    }

    /**
     * One backup entry read from its appInfo file. It is Parcelable so a list can be handed back
     * to the constructor and reused without rereading from disk.
     */
    public static class AppListItem implements Parcelable {
        String mPackage = null;
        String mIconPath = null;
        String mAppName = null;
        String mVersionName = null;
        int mVersionCode = 0;
        boolean mIsApkIncluded = false;
        boolean mIsInstalled = false;
        /**
         * Display string of restoreFileSize produced by GeneralUtils.getSizeStr; restoreFileSize
         * holds the raw byte count used in the totals.
         */
        String showingRestoreFileSize = "0";
        long restoreFileSize = 0;

        public String getPackage() {
            return mPackage;
        }
        public boolean getIsApkIncluded(){
            return mIsApkIncluded;
        }
        public String getAppName() {
            return mAppName;
        }
        public int getVersionCode() {
            return mVersionCode;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // We should write to the out parcel in the same exact order we read from it
            out.writeString(mPackage);
            out.writeString(mIconPath);
            out.writeString(mAppName);
            out.writeString(mVersionName);
            out.writeInt(mVersionCode);
            // Booleans are written as 1 or 0, and createFromParcel treats only 1 as true.
            out.writeInt(mIsApkIncluded? 1: 0);
            out.writeInt(mIsInstalled? 1: 0);
            out.writeString(showingRestoreFileSize);
            out.writeLong(restoreFileSize);
        }

        public static final Parcelable.Creator<AppListItem> CREATOR
        = new Parcelable.Creator<AppListItem>() {
            // This method is called when the object is created from a parcel
            public AppListItem createFromParcel(Parcel in) {

                AppListItem item = new AppListItem();

                // Read in the same order the we wrote from writeToParcel
                item.mPackage = in.readString();
                item.mIconPath = in.readString();
                item.mAppName = in.readString();
                item.mVersionName = in.readString();
                item.mVersionCode = in.readInt();
                item.mIsApkIncluded = in.readInt() == 1? true: false;
                item.mIsInstalled = in.readInt() == 1? true: false;
                item.showingRestoreFileSize = in.readString();
                item.restoreFileSize = in.readLong();
                return item;
            }

            // Create an array of AppListItem objects
            public AppListItem[] newArray(int size) {
                return new AppListItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Sorts by display name with a Collator for the default locale, so order follows locale rules
     * rather than raw character codes. One Collator instance is shared by all comparisons.
     */
    public static final Comparator<AppListItem> ALPHA_COMPARATOR = new Comparator<AppListItem>() {
        private final Collator sCollator = Collator.getInstance();
        @Override
        public int compare(AppListItem object1, AppListItem object2) {
            return sCollator.compare(object1.mAppName, object2.mAppName);
        }
    };
}
