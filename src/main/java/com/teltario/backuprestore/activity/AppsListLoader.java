/*
 * Builds, on the loader's worker thread, the list of app entries shown alongside their backup
 * records, and keeps it current through the Android loader lifecycle. loadInBackground picks one
 * of two builds: probing a fixed set of packages by name, or listing every launcher app plus a few
 * extras, with system packages filtered and some data packages gated by stored CTAUtils
 * preferences; loadCtaListInBackground is the variant taken when the CTA flag is set. Each build
 * fills a package-keyed map that getAppsMap exposes, then the launcher build joins backup-provider
 * rows onto matching entries and deletes rows whose package is no longer listed. deliverResult,
 * onStartLoading and onReset cache and release the list, while a broadcast receiver calls
 * onContentChanged so installs, removals and storage changes trigger a reload.
 */
package com.teltario.backuprestore.activity;

import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.teltario.backuprestore.cta.CTAUtils;
import com.teltario.backuprestore.database.AppBackup;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The loader result is an ArrayList of AppEntry; the context given to the constructor must be a
 * MainActivity2, because the load methods call showCTADialogs on it.
 */
public class AppsListLoader extends AsyncTaskLoader<ArrayList<AppEntry>> {

    /**
     * Column order is relied on by position: the cursor loops read index 0 as the row id, 1 as
     * package, 2 path, 3 name, 4 date, 5 backup type and 6 the last-backup flag, so inserting or
     * reordering a column here shifts every read below.
     */
    private static final String[] BACKUP_INFO_COL = new String[]{
            "_id", "package",
            "path", "name",
            "date", "backup_type",
            "is_last_backup" };

    /**
     * System packages named here never get an entry in the launcher-query build, and matching
     * ignores letter case. Non-system apps are not checked against this list, and the
     * fixed-package build does not consult it at all.
     */
    public static final String[] mFilterApkNames = { "com.teltario.backuprestore", "com.teltario.camera",
            "com.teltario.camera.mirror", "com.teltario.mirror", "com.teltario.flashlight",
            "com.teltario.powersaver", "com.teltario.calculator", "com.teltario.filemanager",
            "com.teltario.fdclogtool", "com.teltario.LogTool", "com.android.stk2", "com.teltario.debugger",
            "com.teltario.ephoto", "com.teltario.gallery", "com.teltario.splendid", "com.teltario.music",
            "com.teltario.setupwizard", "com.ecareme.asuswebstorage", "com.teltario.sharerim",
            "com.teltario.linkrim", "com.teltario.wifip2p.networkgrouping", "com.teltario.remotelink.full",
            "com.android.providers.downloads.ui", "com.teltario.ia.asusapp", "com.teltario.sitd.whatsnext",
            "com.teltario.maxxaudio.audiowizard", "com.bluebeam", "com.teltario.userfeedback",
            "com.teltario.dm", "com.google.android.gm", "com.google.android.gms",
            "com.google.android.talk", "com.google.android.music", "com.android.vending",
            "com.android.videoeditor", "com.android.stk", "com.google.android.apps.plus",
            "com.google.android.youtube", "com.google.android.apps.magazines",
            "com.google.android.play.games", "com.google.android.apps.plus",
            "com.google.android.googlequicksearchbox", "com.google.android.videos",
            "com.google.android.apps.books" };

    /**
     * Taken from getContext() once in the constructor and used for every label, icon and package
     * lookup.
     */
    final PackageManager mPm;
    /**
     * Last list handed to deliverResult; null until the first delivery and again after onReset,
     * which onStartLoading treats as a reason to force a load. The load methods only create it
     * when null and never fill it.
     */
    ArrayList<AppEntry> mAppEntries;
    /**
     * Package name to entry for the current build. Both load methods clear it first and use it to
     * drop duplicate packages, and the backup cursor pass looks entries up here; getAppsMap hands
     * out this same instance.
     */
    HashMap<String, AppEntry> mAppEntriesMap;

    /**
     * Created lazily in onStartLoading, so only one receiver is registered at a time; onReset
     * unregisters it and sets it back to null so the next start registers again.
     */
    PackageIntentReceiver mPackageObserver;

    /**
     * Held so the load methods can call showCTADialogs on the activity.
     */
    private MainActivity2 mMainActivity2;
    int mSortType;

    /**
     * Set by onForceLoad and cleared only by clearFlag, so it stays true until a caller resets it.
     */
    private boolean mIsForceLoad = false;
    /**
     * Set to true by a launcher-query build when at least one backup row whose package is listed
     * has its last-backup column equal to 1; the fixed-package build leaves it unchanged.
     */
    private boolean mIsBackedUpBefore = false;

    /**
     * From the constructor bundle; true routes loadInBackground to loadCtaListInBackground.
     */
    boolean mIsCtaList = false;
    /**
     * False selects the fixed-package build in both load methods, true the launcher-query build.
     * The constructor overwrites this initializer, and a missing bundle key reads as false.
     */
    boolean isFrameworkSupport = true;
    /**
     * When false, the phone package is never probed in either build.
     */
    boolean isPhoneSupport = true;

    /**
     * Linear scan of mFilterApkNames with equalsIgnoreCase, so a name differing only in letter
     * case still returns true. A null pkgname throws NullPointerException.
     */
    public boolean isApkInFilterList(String pkgname) {
        for (String apkname : mFilterApkNames) {
            if (pkgname.equalsIgnoreCase(apkname)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forwards every package added, removed or changed broadcast, and every external-applications
     * available or unavailable broadcast, to the loader as a content change.
     */
    public static class PackageIntentReceiver extends BroadcastReceiver {

        final AppsListLoader mLoader;

        /**
         * Registers itself while being constructed, so creating an instance starts delivery of
         * broadcasts at once.
         */
        public PackageIntentReceiver(AppsListLoader loader) {
            mLoader = loader;
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            // Package broadcasts carry a package: data URI, so without this scheme the first
            // filter would match none of them.
            filter.addDataScheme("package");
            mLoader.getContext().registerReceiver(this, filter);
            // Register for events related to sdcard installation.
            IntentFilter sdFilter = new IntentFilter();
            // These broadcasts carry no package data URI, so they need a second filter without the
            // scheme; the same receiver object is registered under both, and the single
            // unregisterReceiver call in onReset removes both.
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
            sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
            mLoader.getContext().registerReceiver(this, sdFilter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // onContentChanged forces a new load when the loader is started, and otherwise records
            // the change for takeContentChanged in onStartLoading.
            mLoader.onContentChanged();
        }
    }

    /**
     * instanceState must not be null; it is read for the keys sort, IsCtaList, frameworksupport
     * and phonesupport. Absent keys read as 0 or false, which selects the fixed-package build.
     */
    public AppsListLoader(Context context, Bundle instanceState) {
        super(context);
        // Throws ClassCastException unless the context is a MainActivity2.
        mMainActivity2 = (MainActivity2) context;
        // Retrieve the package manager for later use; note we don't
        // use 'context' directly but instead the save global application
        // context returned by getContext().
        mPm = getContext().getPackageManager();

        // Created only here; onReset only clears it, so getAppsMap never returns null.
        mAppEntriesMap = new HashMap<String, AppEntry>();

        mSortType = instanceState.getInt("sort");
        mIsCtaList = instanceState.getBoolean("IsCtaList");
        isFrameworkSupport = instanceState.getBoolean("frameworksupport");
        isPhoneSupport = instanceState.getBoolean("phonesupport");
    }

    /**
     * Builds the list for the CTA path. Unlike loadInBackground it never calls showCTADialogs:
     * when checkIsCNProduct is true and the front-door flag is false, it includes a gated package
     * only if its stored preferences already allow it. It returns a fresh list and refills
     * mAppEntriesMap, and leaves mAppEntries untouched apart from creating it when null.
     */
    public ArrayList<AppEntry> loadCtaListInBackground() {
        ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        // Only makes sure a non-null list exists; it is not filled here, and deliverResult later
        // replaces it with the returned list.
        if (mAppEntries == null) {
            mAppEntries = new ArrayList<AppEntry>();
        }
        // Cleared so the duplicate checks and the backup join below see only packages from this
        // build.
        mAppEntriesMap.clear();
        // Fixed-package build: each known package is probed by name in its own try, so a missing
        // package drops only that one entry.
        if (!isFrameworkSupport) {
            String pkgname_calllog = "com.android.phone";
            if (isPhoneSupport) {
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is not
                    // installed; the catch below prints it and the package is simply omitted.
                    ApplicationInfo appinfo_calllog = mPm.getApplicationInfo(pkgname_calllog, 0);

                    // When checkIsCNProduct is true and the front-door flag is false, the phone
                    // package is added only if both stored preferences are true, with a missing
                    // preference counting as false. In every other case it is added without a
                    // check.
                    if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                        if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                "cat_act_write_callog_remeber", false)
                                && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_read_callog_allow", false)) {

                            apps.add(appinfo_calllog);

                        }
                    } else {
                        apps.add(appinfo_calllog);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Contacts, message and calendar follow the same two-preference rule as the phone
            // package, each with its own preference keys.
            String pkgname_contact = "com.teltario.contacts";
            try {
                ApplicationInfo appinfo_contact = mPm.getApplicationInfo(pkgname_contact, 0);
                if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_contacts_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_contacts_allow", false)) {
                        apps.add(appinfo_contact);

                    }
                } else {
                    apps.add(appinfo_contact);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String pkgname_message = "com.teltario.message";
            try {
                ApplicationInfo appinfo_message = mPm.getApplicationInfo(pkgname_message, 0);
                if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_MS_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_MS_allow", false)) {
                        apps.add(appinfo_message);

                    }
                } else {
                    apps.add(appinfo_message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String pkgname_calendar = "com.teltario.calendar";
            try {
                ApplicationInfo appinfo_calendar = mPm.getApplicationInfo(pkgname_calendar, 0);
                if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_calendar_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_calendar_allow", false)) {
                        apps.add(appinfo_calendar);

                    }
                } else {
                    apps.add(appinfo_calendar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The launcher package is added whenever it is installed, with no preference check.
            String pkgname_launcher = "com.teltario.launcher";
            try {
                ApplicationInfo appinfo_launcher = mPm.getApplicationInfo(pkgname_launcher, 0);
                apps.add(appinfo_launcher);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every probed package is marked as a system app here without checking its flags, and
            // the map check keeps only the first entry for a package.
            for (ApplicationInfo i : apps) {
                AppEntry entry = new AppEntry();
                entry.appName = i.loadLabel(mPm).toString();
                // The phone package is shown under the call-log string resource instead of its own
                // label.
                if (i.packageName.equalsIgnoreCase("com.android.phone")) {
                    entry.appName = getContext().getResources()
                            .getString(com.teltario.backuprestore.R.string.action_call_logs);
                }
                entry.pkgName = i.packageName;
                entry.iconId = i.icon;
                entry.isSystemApp = true;
                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                    mAppEntriesMap.put(entry.pkgName, entry);
                    entries.add(entry);
                }
            }
        } else {
            // Launcher-query build: every app that has a main launcher activity, plus the phone
            // and launcher packages appended below.
            final Intent intentLauncher = new Intent(Intent.ACTION_MAIN);
            intentLauncher.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherApps = null;
            try {
                // If the package manager query throws, an empty list is returned before the backup
                // table is read or pruned.
                launcherApps = mPm.queryIntentActivities(intentLauncher, 0);
            } catch (RuntimeException e) {
                return new ArrayList<AppEntry>();
            }
            ArrayList<String> tempAppName = new ArrayList<String>();
            // One package can own several launcher activities; tempAppName keeps the first
            // ApplicationInfo per package, so the launcher results add no duplicates to apps.
            for (ResolveInfo i : launcherApps) {
                String pkgname = i.activityInfo.packageName;

                try {
                    ApplicationInfo appinfo = mPm.getApplicationInfo(pkgname, 0);
                    if (!tempAppName.contains(pkgname)) {
                        apps.add(appinfo);
                        tempAppName.add(pkgname);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The phone package is appended even when the launcher query already returned it; the
            // map check in the loop below keeps only the first.
            String pkgname_calllog = "com.android.phone";
            if (isPhoneSupport) {
                try {
                    ApplicationInfo appinfo_calllog = mPm.getApplicationInfo(pkgname_calllog, 0);
                    Log.i("kai", "loadCtaListInBackground- appinfo_calllog "
                            + appinfo_calllog.packageName);
                    apps.add(appinfo_calllog);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String pkgname_launcher = "com.teltario.launcher";

            try {
                ApplicationInfo appinfo_launcher = mPm.getApplicationInfo(pkgname_launcher, 0);
                apps.add(appinfo_launcher);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each app takes one of three paths: a system app not in the filter list goes through
            // addAppEntry and the gating below; a non-system app other than the package matching
            // this code's root package gets a plain entry with isSystemApp left unset; a filtered
            // system app or that own package is skipped.
            for (int j = 0; j < apps.size(); j++) {
                ApplicationInfo i = apps.get(j);
                if (((i.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                        && !isApkInFilterList(i.packageName)) {
                    AppEntry entry;
                    entry = addAppEntry(i);
                    Log.i("Kai", "loadCtaInBackground " + " pkgname=" + entry.pkgName + ",appname="
                            + entry.appName);
                    // With checkIsCNProduct true and the front-door flag false, message, contacts,
                    // calendar and phone are added only when their read-allow preference is true,
                    // while other system apps are added once as usual. Otherwise every such app is
                    // added once.
                    if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                        if (i.packageName.equalsIgnoreCase("com.teltario.message")) {
                            if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_MS_allow", false)) {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.remove(entry.pkgName);
                                }
                            }
                        } else if (i.packageName.equalsIgnoreCase("com.teltario.contacts")) {
                            if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_contacts_allow", false)) {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.remove(entry.pkgName);
                                }
                            }
                        } else if (i.packageName.equalsIgnoreCase("com.teltario.calendar")) {
                            if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_calendar_allow", false)) {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.remove(entry.pkgName);
                                }
                            }
                        } else if (i.packageName.equalsIgnoreCase("com.android.phone")) {
                            if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_callog_allow", false)) {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.remove(entry.pkgName);
                                }
                            }
                        } else if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                            mAppEntriesMap.put(entry.pkgName, entry);
                            entries.add(entry);
                        }
                    } else { // not a CN product, or opened from the front door
                        Log.i("Kai", "ctaInBackground" + " pkgname=" + entry.pkgName + ",appname="
                                + entry.appName);
                        if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                            mAppEntriesMap.put(entry.pkgName, entry);
                            entries.add(entry);
                        }
                    }
                } else if (((i.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        && !i.packageName.equalsIgnoreCase("com.teltario.backuprestore")) {
                    AppEntry entry = new AppEntry();
                    entry.appName = i.loadLabel(mPm).toString();
                    entry.pkgName = i.packageName;
                    entry.iconId = i.icon;
                    if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                        mAppEntriesMap.put(entry.pkgName, entry);
                        entries.add(entry);
                    }
                }
            }

            // Reset before the join so the flag reflects only the rows read now.
            mIsBackedUpBefore = false;
            List<String> toBeRemoved = new ArrayList<String>();
            // Reads every backup row with no selection; each row either fills the matching entry's
            // backup fields or, when its package is not in this build, is queued for deletion.
            Cursor c = getContext().getContentResolver().query(
                    AppBackup.AppBackupInfo.CONTENT_URI, BACKUP_INFO_COL, null, null,
                    null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String pkg = c.getString(1);
                        if (!mAppEntriesMap.containsKey(pkg)) {
                            toBeRemoved.add(pkg);
                        } else {
                            AppEntry entry = mAppEntriesMap.get(pkg);
                            // A package with several rows keeps the values of the last row the
                            // cursor returns, since each row overwrites the same entry's fields.
                            entry.isLastBackup = (c.getInt(6) == 1);
                            entry.backupFileInfo.id = c.getLong(0);
                            entry.backupFileInfo.path = c.getString(2);
                            entry.backupFileInfo.name = c.getString(3);
                            entry.backupFileInfo.creationDate = c.getLong(4);
                            entry.backupFileInfo.backupApk = (c.getInt(5) == 1);
                            if (!mIsBackedUpBefore && entry.isLastBackup) {
                                mIsBackedUpBefore = true;
                            }
                        }
                    }
                } finally {
                    // Closed in finally so an exception while reading rows does not leave the
                    // cursor open.
                    c.close();
                }
            }

            // Builds one placeholder per queued package, so three packages give package IN (?, ?,
            // ?), with the names passed as selection arguments in the same order. Nothing is
            // deleted when no package was queued.
            StringBuilder whereClause = new StringBuilder();
            if (toBeRemoved.size() > 0) {
                whereClause.append("package").append(" IN (?");
                for (int i = 1; i < toBeRemoved.size(); i++) {
                    whereClause.append(", ?");
                }
                whereClause.append(")");
                getContext().getContentResolver().delete(AppBackup.BackedUpApp.CONTENT_URI,
                        whereClause.toString(), toBeRemoved.toArray(new String[toBeRemoved.size()]));
            }
        }
        // In the fixed-package build the backup table is neither read nor pruned, so entries carry
        // no backup fields from it.
        return entries;
    }

    /**
     * Runs on the loader's worker thread. With the CTA flag it defers to loadCtaListInBackground;
     * otherwise it offers the same two builds, but when checkIsCNProduct is true and the
     * front-door flag is false, a gated package whose remember preference is false makes it call
     * showCTADialogs on the activity with a fixed number and leave that package out of this
     * result.
     */
    @Override
    public ArrayList<AppEntry> loadInBackground() {
        if (mIsCtaList) {
            ArrayList<AppEntry> entries = loadCtaListInBackground();

            return entries;
        }
        ArrayList<AppEntry> entries = new ArrayList<AppEntry>();

        ArrayList<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        if (mAppEntries == null) {
            mAppEntries = new ArrayList<AppEntry>();
        }
        mAppEntriesMap.clear();
        // Fixed-package build with three cases for each gated package: checkIsCNProduct true with
        // the front-door flag false needs both preferences, and calls showCTADialogs when the
        // remember preference is false; checkIsCNProduct true with the flag true needs only the
        // read-allow preference; otherwise the package is added.
        if (!isFrameworkSupport) {
            String pkgname_calllog = "com.android.phone";
            if (isPhoneSupport) {
                try {
                    ApplicationInfo appinfo_calllog = mPm.getApplicationInfo(pkgname_calllog, 0);

                    if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                        if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                                "cat_act_write_callog_remeber", false)) {
                            // The package is not added in this branch, so only a later load that
                            // finds both preferences true includes it.
                            mMainActivity2.showCTADialogs(47);
                        } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                "cat_act_write_callog_remeber", false)
                                && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_read_callog_allow", false)) {

                            apps.add(appinfo_calllog);

                        }
                    } else if (CTAUtils.checkIsCNProduct() && BackupRestoreFrontDoor.bIsFrontDoor) {
                        if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                "cat_act_read_callog_allow", false)) {
                            apps.add(appinfo_calllog);
                        }
                    } else {
                        apps.add(appinfo_calllog);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Contacts, message and calendar repeat the same three-way rule, each with its own
            // preference keys and showCTADialogs number.
            String pkgname_contact = "com.teltario.contacts";
            try {
                ApplicationInfo appinfo_contact = mPm.getApplicationInfo(pkgname_contact, 0);
                if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_contacts_remeber", false)) {
                        Log.i("Kai", "loadInbackground show contacts dialog");
                        mMainActivity2.showCTADialogs(48);
                    } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_contacts_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_contacts_allow", false)) {
                        Log.i("Kai", "loadInbackground show contacts dialog");
                        apps.add(appinfo_contact);

                    }
                } else if (CTAUtils.checkIsCNProduct() && BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_read_contacts_allow", false)) {
                        Log.i("Kai", "loadInbackground add contacts ");
                        apps.add(appinfo_contact);
                    }
                } else {
                    Log.i("Kai", "loadInbackground add contacts null");
                    apps.add(appinfo_contact);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String pkgname_message = "com.teltario.message";
            try {
                ApplicationInfo appinfo_message = mPm.getApplicationInfo(pkgname_message, 0);
                if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_MS_remeber", false)) {
                        mMainActivity2.showCTADialogs(49);
                    } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_MS_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_MS_allow", false)) {
                        apps.add(appinfo_message);

                    }
                } else if (CTAUtils.checkIsCNProduct() && BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_read_MS_allow", false)) {
                        apps.add(appinfo_message);
                    }
                } else {
                    apps.add(appinfo_message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String pkgname_calendar = "com.teltario.calendar";
            try {
                ApplicationInfo appinfo_calendar = mPm.getApplicationInfo(pkgname_calendar, 0);
                if (CTAUtils.checkIsCNProduct() && !BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_calendar_remeber", false)) {
                        mMainActivity2.showCTADialogs(55);
                    } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_write_calendar_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                    "cat_act_read_calendar_allow", false)) {
                        apps.add(appinfo_calendar);

                    }
                } else if (CTAUtils.checkIsCNProduct() && BackupRestoreFrontDoor.bIsFrontDoor) {
                    if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                            "cat_act_read_calendar_allow", false)) {
                        apps.add(appinfo_calendar);
                    }
                } else {
                    apps.add(appinfo_calendar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            String pkgname_launcher = "com.teltario.launcher";
            try {
                ApplicationInfo appinfo_launcher = mPm.getApplicationInfo(pkgname_launcher, 0);
                apps.add(appinfo_launcher);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (ApplicationInfo i : apps) {
                AppEntry entry = new AppEntry();
                entry.appName = i.loadLabel(mPm).toString();
                if (i.packageName.equalsIgnoreCase("com.android.phone")) {
                    entry.appName = getContext().getResources().getString(com.teltario.backuprestore.R.string.action_call_logs);
                }
                entry.pkgName = i.packageName;
                entry.iconId = i.icon;
                entry.isSystemApp = true;
                if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                    mAppEntriesMap.put(entry.pkgName, entry);
                    entries.add(entry);
                }
            }
        } else {
            // Launcher-query build, made the same way as in loadCtaListInBackground except for how
            // the four data packages are gated below.
            final Intent intentLauncher = new Intent(Intent.ACTION_MAIN);
            intentLauncher.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> launcherApps = null;
            try {
                launcherApps = mPm.queryIntentActivities(intentLauncher, 0);
            } catch (RuntimeException e) {
                return new ArrayList<AppEntry>();
            }
            ArrayList<String> tempAppName = new ArrayList<String>();
            for (ResolveInfo i : launcherApps) {
                String pkgname = i.activityInfo.packageName;

                try {
                    ApplicationInfo appinfo = mPm.getApplicationInfo(pkgname, 0);
                    // Deduplicates launcher results by package name, as the CTA builder does.
                    if (!tempAppName.contains(appinfo.packageName)) {
                        apps.add(appinfo);
                        tempAppName.add(pkgname);
                        Log.i("kai", " --------------------launcherAPPS info =" + pkgname);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String pkgname_calllog = "com.android.phone";
            if (isPhoneSupport) {
                try {
                    ApplicationInfo appinfo_calllog = mPm.getApplicationInfo(pkgname_calllog, 0);
                    apps.add(appinfo_calllog);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String pkgname_launcher = "com.teltario.launcher";

            try {
                ApplicationInfo appinfo_launcher = mPm.getApplicationInfo(pkgname_launcher, 0);
                apps.add(appinfo_launcher);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int j = 0; j < apps.size(); j++) {
                ApplicationInfo i = apps.get(j);
                if (((i.flags & ApplicationInfo.FLAG_SYSTEM) > 0)
                        && !isApkInFilterList(i.packageName)) {
                    AppEntry entry;
                    entry = addAppEntry(i);
                    Log.i("Kai", "checkIsCNProduct phone" + " pkgname=" + entry.pkgName + ","
                            + "appname=" + entry.appName);
                    // When checkIsCNProduct is true, phone, message, contacts and calendar are
                    // gated: with the front-door flag false, a false remember preference calls
                    // showCTADialogs (phone, message and contacts only when the package is not yet
                    // in the map, calendar without that check), and otherwise both preferences
                    // must be true; with the flag true only read-allow is needed.
                    if (CTAUtils.checkIsCNProduct()) {
                        if (i.packageName.equalsIgnoreCase("com.android.phone")) {
                            if (!BackupRestoreFrontDoor.bIsFrontDoor) {
                                if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_callog_remeber", false)) {
                                    if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                        mMainActivity2.showCTADialogs(47);
                                    }
                                } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_callog_remeber", false)
                                        && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                                "cat_act_read_callog_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_read_callog_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            }
                        } else if (i.packageName.equalsIgnoreCase("com.teltario.message")) {
                            if (!BackupRestoreFrontDoor.bIsFrontDoor) {
                                if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_MS_remeber", false)) {
                                    if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                        mMainActivity2.showCTADialogs(49);
                                    }
                                } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_MS_remeber", false)
                                        && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                                "cat_act_read_MS_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_read_MS_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            }
                        } else if (i.packageName.equalsIgnoreCase("com.teltario.contacts")) {
                            if (!BackupRestoreFrontDoor.bIsFrontDoor) {
                                if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_contacts_remeber", false)) {
                                    if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                        Log.i("Kai", "checkIsCNProduct contacts"
                                                + " pkgname1111=" + entry.pkgName + ",appname="
                                                + entry.appName);
                                        mMainActivity2.showCTADialogs(48);
                                    }
                                } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_contacts_remeber", false)
                                        && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                                "cat_act_read_contacts_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_read_contacts_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            }
                        } else if (i.packageName.equalsIgnoreCase("com.teltario.calendar")) {
                            if (!BackupRestoreFrontDoor.bIsFrontDoor) {
                                if (!CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_calendar_remeber", false)) {
                                    Log.i("kai", "loadInBackground to show Calendar");
                                    mMainActivity2.showCTADialogs(55);
                                } else if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_write_calendar_remeber", false)
                                        && CTAUtils.getSharedPreferBooleanValue(getContext(),
                                                "cat_act_read_calendar_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            } else {
                                if (CTAUtils.getSharedPreferBooleanValue(getContext(),
                                        "cat_act_read_calendar_allow", false)
                                        && !mAppEntriesMap.containsKey(entry.pkgName)) {
                                    mAppEntriesMap.put(entry.pkgName, entry);
                                    entries.add(entry);
                                }
                            }
                        } else {
                            if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                                mAppEntriesMap.put(entry.pkgName, entry);
                                entries.add(entry);
                            }
                        }
                    } else {
                        // When checkIsCNProduct is false, every system app that passed the filter
                        // is added once, with no preference checks.
                        if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                            mAppEntriesMap.put(entry.pkgName, entry);
                            entries.add(entry);
                        }
                    }
                } else if (((i.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        && !i.packageName.equalsIgnoreCase("com.teltario.backuprestore")) {
                    AppEntry entry = new AppEntry();
                    entry.appName = i.loadLabel(mPm).toString();
                    entry.pkgName = i.packageName;
                    entry.iconId = i.icon;
                    if (!mAppEntriesMap.containsKey(entry.pkgName)) {
                        mAppEntriesMap.put(entry.pkgName, entry);
                        entries.add(entry);
                    }
                }
            }

            // Same backup join and pruning as in loadCtaListInBackground, keyed by the map built
            // above.
            mIsBackedUpBefore = false;
            List<String> toBeRemoved = new ArrayList<String>();
            Cursor c = getContext().getContentResolver().query(
                    AppBackup.AppBackupInfo.CONTENT_URI, BACKUP_INFO_COL, null, null,
                    null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String pkg = c.getString(1);
                        if (!mAppEntriesMap.containsKey(pkg)) {
                            toBeRemoved.add(pkg);
                        } else {
                            AppEntry entry = mAppEntriesMap.get(pkg);
                            entry.isLastBackup = (c.getInt(6) == 1);
                            entry.backupFileInfo.id = c.getLong(0);
                            entry.backupFileInfo.path = c.getString(2);
                            entry.backupFileInfo.name = c.getString(3);
                            entry.backupFileInfo.creationDate = c.getLong(4);
                            entry.backupFileInfo.backupApk = (c.getInt(5) == 1);
                            if (!mIsBackedUpBefore && entry.isLastBackup) {
                                mIsBackedUpBefore = true;
                            }
                        }
                    }
                } finally {
                    c.close();
                }
            }

            StringBuilder whereClause = new StringBuilder();
            if (toBeRemoved.size() > 0) {
                whereClause.append("package").append(" IN (?");
                for (int i = 1; i < toBeRemoved.size(); i++) {
                    whereClause.append(", ?");
                }
                whereClause.append(")");
                getContext().getContentResolver().delete(AppBackup.BackedUpApp.CONTENT_URI,
                        whereClause.toString(), toBeRemoved.toArray(new String[toBeRemoved.size()]));
            }
            // The front-door flag is cleared only here, at the end of a launcher-query build that
            // got past the package query; the fixed-package build and the early empty return leave
            // it set, so the next load still sees it.
            BackupRestoreFrontDoor.bIsFrontDoor = false;
            Log.i("TAG", "loadInBackground BackupRestoreFrontDoor.bIsFrontDoor = "
                    + BackupRestoreFrontDoor.bIsFrontDoor);
        }
        return entries;
    }

    /**
     * Builds an entry for a system app: the label comes from the package manager, except that the
     * phone package gets the call-log string and the settings package the calendar_plugin string.
     * isSystemUpdateApp is set when FLAG_UPDATED_SYSTEM_APP is present. It does not touch
     * mAppEntriesMap, so callers decide whether the entry is added.
     */
    private AppEntry addAppEntry(ApplicationInfo i) {
        AppEntry entry = new AppEntry();
        entry.appName = i.loadLabel(mPm).toString();
        if (i.packageName.equalsIgnoreCase("com.android.phone")) {
            entry.appName = getContext().getResources().getString(com.teltario.backuprestore.R.string.action_call_logs);
        }
        if (i.packageName.equalsIgnoreCase("com.android.settings")) {
            entry.appName = getContext().getResources().getString(com.teltario.backuprestore.R.string.calendar_plugin);
        }

        entry.pkgName = i.packageName;
        entry.iconId = i.icon;
        entry.isSystemApp = true;
        if ((i.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
            entry.isSystemUpdateApp = true;
        }
        return entry;
    }

    /**
     * Swaps in the new list, hands it to the listener only while the loader is started, then
     * releases the old list. When the loader has been reset, the new list is released first but is
     * still stored in mAppEntries.
     */
    @Override
    public void deliverResult(ArrayList<AppEntry> apps) {
        if (isReset()) {
            if (apps != null) {
                onReleaseResources(apps);
            }
        }
        // The previous list is held until after super.deliverResult, so it is released only once
        // the listener has been handed the new one.
        ArrayList<AppEntry> oldApps = mAppEntries;
        mAppEntries = apps;

        if (isStarted()) {
            super.deliverResult(apps);
        }

        if (oldApps != null) {
            onReleaseResources(oldApps);
        }
    }

    /**
     * Returns the live map, not a copy; the next load clears and refills it, and onReset empties
     * it.
     */
    public HashMap<String, AppEntry> getAppsMap() {
        return mAppEntriesMap;
    }

    /**
     * Reflects the most recent launcher-query build that reached the backup join; the
     * fixed-package build does not update it.
     */
    public boolean isBackedUpBefore() {
        return mIsBackedUpBefore;
    }

    /**
     * Lets a caller tell a load started through forceLoad from one it did not force; stays true
     * until clearFlag is called.
     */
    public boolean isForceLoad() {
        return mIsForceLoad;
    }

    public void clearFlag() {
        mIsForceLoad = false;
    }

    /**
     * Sets the flag after the load has been started; finishing the load does not reset it.
     */
    @Override
    protected void onForceLoad() {
        super.onForceLoad();

        mIsForceLoad = true;
    }

    /**
     * Delivers any cached list at once, makes sure the package receiver exists, and starts a load
     * when a broadcast arrived while stopped or when nothing is cached. On the first start
     * mAppEntries is null, so a load is always forced.
     */
    @Override
    protected void onStartLoading() {
        if (mAppEntries != null) {
            deliverResult(mAppEntries);
        }

        if (mPackageObserver == null) {
            mPackageObserver = new PackageIntentReceiver(this);
        }

        if (takeContentChanged() || mAppEntries == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(ArrayList<AppEntry> apps) {
        super.onCanceled(apps);

        // At this point we can release the resources associated with 'apps'
        // if needed.
        onReleaseResources(apps);
    }

    /**
     * After reset the map is emptied but kept, so getAppsMap returns an empty map. The constructor
     * is the only place that creates the map.
     */
    @Override
    protected void onReset() {
        super.onReset();

        if (GeneralUtils.DEBUG) {
            Log.d("AppsListLoader", "onReset");
        }

        // Ensure the loader is stopped
        onStopLoading();

        // Releasing and then nulling mAppEntries makes the next onStartLoading force a fresh load
        // instead of delivering the old list.
        if (mAppEntries != null) {
            onReleaseResources(mAppEntries);
            mAppEntries = null;
        }

        if (mAppEntriesMap != null) {
            mAppEntriesMap.clear();
        }

        // Pairs with the lazy creation in onStartLoading; without it, broadcasts would keep
        // calling onContentChanged on this loader after reset.
        if (mPackageObserver != null) {
            getContext().unregisterReceiver(mPackageObserver);
            mPackageObserver = null;
        }
    }

    /**
     * Called from deliverResult, onCanceled and onReset for each list the loader lets go of; its
     * body is empty, so those lists are simply left for garbage collection.
     */
    protected void onReleaseResources(List<AppEntry> apps) {
        // for a simple List<> there is nothing to do. For something
        // like a Cursor, we would close it here.
    }
}
