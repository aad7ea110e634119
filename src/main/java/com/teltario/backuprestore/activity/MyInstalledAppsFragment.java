/*
 * Lists installed apps in a two-group expandable list so the user can choose what to back up, and
 * hands most work to two helpers created with the fragment. mListControler holds the loaded
 * AppEntry list, the selection and the backup-size queries. mUIControler builds the view and
 * drives dialogs, sorting and the empty and progress states. Lifecycle callbacks go to both
 * helpers in a fixed order. The fragment keeps the two group check flags itself and rebuilds the
 * adapter's groups from the loaded list whenever refreshList or ctaRefreshList runs.
 */
package com.teltario.backuprestore.activity;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.teltario.backuprestore.IActionBarControl;
import com.teltario.backuprestore.UpdateActionBarListener;
import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.IUIControler;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.IBackupUIControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.ListControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.UIControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface.IBackupAppControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface.IBackupTypeControler;
import com.teltario.backuprestore.adapter.InstalledAppListAdapter;
import com.teltario.backuprestore.cta.CTAUtils;
import com.teltario.backuprestore.utils.LogUtils;
import com.teltario.backuprestore.utils.SortUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Each interface is met by delegation; the private getters near the end decide which helper
 * answers each one. getActivity() is cast to MainActivity2 in several places, so the fragment must
 * be hosted by that activity.
 */
public class MyInstalledAppsFragment extends ListFragment implements IActionBarControl, IUIControler, IBackupAppControler,
    IBackupTypeControler, InstalledAppListAdapter.OnListItemClickListener {
  /**
   * Both helpers are final, so every delegating getter returns the same instance for the
   * fragment's whole lifetime.
   */
  private final UIControler mUIControler = new UIControler(this);
  private final ListControler mListControler = new ListControler(this);
  /**
   * Stays null until onCreateView; the methods that read it check for null so they can run before
   * the view exists.
   */
  private InstalledAppListAdapter mAdapter;
  /**
   * Check state of group 0 and group 1. It is given to the adapter on each rebuild and saved under
   * isGroup0Checked and isGroup1Checked.
   */
  private boolean check0 = false;
  private boolean check1 = false;
  private Context mContext;
  /**
   * Only read and written through getSortType and setSortType; refreshLoader takes its order from
   * the UI helper instead.
   */
  private int mSortType = 0;

  /**
   * Id 0 is stored exactly as given. Id 1 is stored only when the loaded list has at least one
   * non-system entry; otherwise it is forced to false. Either way the UI helper is told whether
   * non-system apps exist. Before onCreateView mAdapter is null, nonsystemapp stays empty, and id
   * 1 always clears the flag.
   */
  public void setCheck(int id, boolean check) {
    ArrayList<AppEntry> system = new ArrayList<AppEntry>();
    ArrayList<AppEntry> nonsystemapp = new ArrayList<AppEntry>();
    if (mAdapter != null) {
      List<AppEntry> appEntries = getListControler().getAppEntryList();
      for (AppEntry entry : appEntries) {
        if (entry.isSystemApp) {
          system.add(entry);
        } else {
          nonsystemapp.add(entry);
        }
      }
    }

    if (id == 0) {
      check0 = check;
    }
    if (id == 1 && nonsystemapp.size() > 0) {
      check1 = check;
      mUIControler.checkInstalledAppListStatus(true);
    } else if (id == 1 && nonsystemapp.size() <= 0) {
      check1 = false;
      mUIControler.checkInstalledAppListStatus(false);
    }
  }

  /**
   * The UI helper is reached through its OnListItemClickListener type, so that interface declares
   * this method.
   */
  @Override
  public void setAllDataCheckState(int groupid, boolean isGroup0Checked, boolean isGroup1Checked) {
    getIUIControlerListListener().setAllDataCheckState(groupid, isGroup0Checked,
        isGroup1Checked);
  }

  @Override
  public void onAttach(Activity activity) {
    LogUtils.onAttach("MyInstalledApps", activity);
    super.onAttach(activity);
    // Used later to build the adapter and for the resource and preference lookups in
    // ctaRefreshList and addAppEntry.
    mContext = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    LogUtils.onCreate("MyInstalledApps", savedInstanceState);
    super.onCreate(savedInstanceState);
    // The flags come back before either helper is created from the same bundle.
    if (savedInstanceState != null) {
      check0 = savedInstanceState.getBoolean("isGroup0Checked");
      check1 = savedInstanceState.getBoolean("isGroup1Checked");
    }

    // The UI helper starts before the list helper; setHasOptionsMenu lets the fragment add its own
    // menu items.
    getIUIControlerLifeCycle().onCreated(savedInstanceState);
    setHasOptionsMenu(true);
    getIListControlerLifeCycle().onCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    LogUtils.onCreateView("MyInstalledApps", savedInstanceState);
    // The layout from the UI helper must contain an ExpandableListView with id android.R.id.list,
    // as the cast below expects.
    View view = getIUIControlerLifeCycle().onCreateView(inflater, container, savedInstanceState);

    // Starts with two empty groups, index 0 for system apps and index 1 for the rest. Real entries
    // arrive only when refreshList or ctaRefreshList runs.
    ArrayList<String> groupList = new ArrayList<String>();
    groupList.add(getString(2131165568));
    groupList.add(getString(2131165569));
    ArrayList<ArrayList<AppEntry>> childList = new ArrayList<ArrayList<AppEntry>>();
    ArrayList<AppEntry> system = new ArrayList<AppEntry>();
    ArrayList<AppEntry> nonsystemapp = new ArrayList<AppEntry>();
    childList.add(system);
    childList.add(nonsystemapp);
    mAdapter = new InstalledAppListAdapter(mContext, this, groupList, childList);

    ExpandableListView expList = (ExpandableListView) view.findViewById(android.R.id.list);
    expList.setGroupIndicator(null);
    expList.setAdapter(mAdapter);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    LogUtils.onActivityCreated("MyInstalledApps", savedInstanceState);
    super.onActivityCreated(savedInstanceState);
    getIUIControlerLifeCycle().onActivityCreated(savedInstanceState);
    getIListControlerLifeCycle().onActivityCreated(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    LogUtils.onSaveInstanceState("MyInstalledApps");
    // The fragment's flags are written before the helpers add their own state; onCreate reads them
    // back.
    outState.putBoolean("isGroup0Checked", check0);
    outState.putBoolean("isGroup1Checked", check1);
    getIListControlerLifeCycle().onSaveInstanceState(outState);
    getIUIControlerLifeCycle().onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    LogUtils.onStart("MyInstalledApps");
    super.onStart();
    // Only the list helper gets onStart and onStop; the UI helper is not told.
    getIListControlerLifeCycle().onStart();
  }

  @Override
  public void onResume() {
    LogUtils.onResume("MyInstalledApps");
    super.onResume();
    ((MainActivity2)getActivity()).getGuideControl().callGuideOnEvent("Highlight_backup_by_version");
    if (getBackupSelectedCount() > 0) {
        ((MainActivity2)getActivity()).getGuideControl().callGuideOnEvent("Backup_fragment_listitem_onclick");
    }
  }

  @Override
  public void onPause() {
    LogUtils.onPause("MyInstalledApps");
    super.onPause();
  }

  @Override
  public void onStop() {
    LogUtils.onStop("MyInstalledApps");
    // The list helper stops before the superclass call, the reverse of the order used in onStart.
    getIListControlerLifeCycle().onStop();
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    LogUtils.onDestroyView("MyInstalledApps");
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    LogUtils.onDestroy("MyInstalledApps");
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    LogUtils.onDetach("MyInstalledApps");
    super.onDetach();
  }

  @Override
  public void turnOnHeaderParsingProgress(boolean status) {
    getIUIControler().turnOnHeaderParsingProgress(status);
  }

  @Override
  public void displayEmptyViewIfNeeded(int length) {
    getIUIControler().displayEmptyViewIfNeeded(length);
  }

  @Override
  public void setCheckAll(boolean status) {
    getIUIControler().setCheckAll(status);
  }

  @Override
  public void displayDialog(int dialogId, String destinationPkg) {
    getIUIControler().displayDialog(dialogId, destinationPkg);
  }

  @Override
  public com.teltario.backuprestore.activity.AppEntry backupGetSelectedAppInfo() {
    return getIBackupAppControler().backupGetSelectedAppInfo();
  }

  @Override
  public long backupGetBackupSize() {
    return getIBackupAppControler().backupGetBackupSize();
  }

  @Override
  public boolean backupIsBackupApk() {
    return getIBackupAppControler().backupIsBackupApk();
  }

  /**
   * Adds up the children of every adapter group, so 12 system and 30 other entries give 42. When
   * the adapter is missing or has no groups, the list helper's own count is used instead.
   */
  @Override
  public int backupGetInstalledAppsCount() {
    int allAppCount = 0;
    if (mAdapter != null && mAdapter.getGroupCount() != 0) {
      for (int i = 0; i < mAdapter.getGroupCount(); ++i) {
        allAppCount += mAdapter.getChildrenCount(i);
      }
    } else {
      allAppCount = getIBackupAppControler().backupGetInstalledAppsCount();
    }
    return allAppCount;
  }

  /**
   * Returns -1 when there is no adapter data, which differs from the 0 of an empty group. After a
   * rebuild without framework support only group 0 exists, so groupId 1 is then out of range.
   */
  public int backupGetGroupInstalledAppsCount(int groupId) {
    return mAdapter != null && mAdapter.getGroupCount() != 0 ? mAdapter.getChildrenCount(groupId) :
        -1;
  }

  @Override
  public void setListener(ControlPanelUpdateListener listener) {
    getIBackupAppControler().setListener(listener);
  }

  @Override
  public void setListener(UpdateActionBarListener listener) {
    getIBackupAppControler().setListener(listener);
  }

  @Override
  public void setSizeChangedListener(AppSizeUpdateListener listener) {
    getIBackupAppControler().setSizeChangedListener(listener);
  }

  @Override
  public void selectAll(boolean isSelect) {
    getIBackupAppControler().selectAll(isSelect);
  }

  @Override
  public void selectForRetry(HashMap<String, Boolean> backupResults) {
    getIBackupAppControler().selectForRetry(backupResults);
  }

  @Override
  public HashMap<String, com.teltario.backuprestore.activity.AppEntry> getAppEntries() {
    return getIBackupAppControler().getAppEntries();
  }

  @Override
  public boolean isBackupOversize() {
    return getIBackupAppControler().isBackupOversize();
  }

  @Override
  public int getBackupSelectedCount() {
    return getIBackupAppControler().getBackupSelectedCount();
  }

  @Override
  public int getBackupGroupSelectedCount(int groupId) {
    return getIBackupAppControler().getBackupGroupSelectedCount(groupId);
  }

  /**
   * The UI helper is updated before the list helper.
   */
  @Override
  public void onBackupTypeChanged(boolean dataOnly) {
    getIUIControlerBackupTypeControler().onBackupTypeChanged(dataOnly);
    getIListControlerBackupTypeControler().onBackupTypeChanged(dataOnly);
  }
  
  @Override
  public void selectAll() {
    getIActionBar().selectAll();
  }

  /**
   * The local flags are cleared after the list helper's selection, so the refreshList rebuild
   * passes false flags to the adapter. The check-all control and the related guide are cleared
   * afterwards.
   */
  @Override
  public void deSelectAll() {
    getIActionBar().deSelectAll();
    check0 = false;
    check1 = false;
    refreshList();
    setCheckAll(false);
    ((MainActivity2)getActivity()).getGuideControl().callDismissGuideOnEvent("Backup_de_select_all");
  }

  @Override
  public void selectGroupAll(int groupId) {
    getIActionBar().selectGroupAll(groupId);
  }

  /**
   * Unlike deSelectAll, this leaves check0 and check1 unchanged.
   */
  @Override
  public void deSelectGroupAll(int groupId) {
    getIActionBar().deSelectGroupAll(groupId);
    refreshList();
  }

  @Override
  public boolean isHavingItems() {
    return getIActionBar().isHavingItems();
  }

  @Override
  public boolean isGroupFullCheck(int groupId) {
    return getIActionBar().isGroupFullCheck(groupId);
  }
  
  /**
   * Does nothing before onCreateView.
   */
  public void setGroupFullCheck(int groupId, boolean isGroupFullCheck) {
    if (mAdapter != null) {
      mAdapter.setGroupFullCheck(groupId, isGroupFullCheck);
    }
  }

  /**
   * The list helper updates the selection before the UI helper reacts to the same click.
   */
  @Override
  public void onListItemClick(View v, AppEntry entry) {
    getIListControlerListListener().onListItemClick(v, entry);
    getIUIControlerListListener().onListItemClick(v, entry);
    ((MainActivity2)getActivity()).getGuideControl().callGuideOnEvent("Backup_fragment_listitem_onclick");
  }

  /**
   * Sorts the loaded list in place with the UI helper's current sort type, then rebuilds the
   * groups. Nothing happens until the list helper has loaded entries.
   */
  public void refreshLoader() {
    if (getListControler().getAppEntryList() != null) {
      Collections.sort(getListControler().getAppEntryList(),
        SortUtils.getAppComparator(getISortViewGroup().getSortType()));
      refreshList();
    }
  }

  /**
   * Same as refreshLoader, but the sort type comes from the caller and mSortType is not updated.
   */
  public void refreshLoader2(int type) {
    if (getListControler().getAppEntryList() != null) {
      Collections.sort(getListControler().getAppEntryList(), SortUtils.getAppComparator(type));
      refreshList();
    }
  }

  /**
   * Splits the loaded entries by isSystemApp, keeping the list's current order within each group.
   * Group 1 is added only when the host activity reports framework support, so the adapter can end
   * up with a single group. Any exception, such as from a null list or a detached activity, is
   * caught and the rebuild stops there.
   */
  public void refreshList() {
    try {
      if (mAdapter != null) {
        ArrayList<String> groupList = new ArrayList<String>();
        groupList.add(getString(2131165568));
        ArrayList<ArrayList<AppEntry>> childList = new ArrayList<ArrayList<AppEntry>>();
        List<AppEntry> appEntries = getListControler().getAppEntryList();
        ArrayList<AppEntry> system = new ArrayList<AppEntry>();
        ArrayList<AppEntry> nonsystemapp = new ArrayList<AppEntry>();

        for (AppEntry entry : appEntries) {
            if (entry.isSystemApp) {
                system.add(entry);
            } else {
                nonsystemapp.add(entry);
            }
        }

        childList.add(system);

        if (((MainActivity2)getActivity()).hasFrameworkSupport) {
          groupList.add(getString(2131165569));
          childList.add(nonsystemapp);
        }
        
        // The UI helper is told whether non-system apps exist even when that group is not shown.
        if (nonsystemapp.size() > 0) {
          mUIControler.checkInstalledAppListStatus(true);
        } else if (nonsystemapp.size() <= 0) {
          mUIControler.checkInstalledAppListStatus(false);
        }

        mAdapter.setData(groupList, childList, check0, check1);

        mAdapter.notifyDataSetChanged();

      }
    } catch (Exception e) {
    }
  }

  /**
   * Groups the entries the same way as refreshList. When CTAUtils.checkIsCNProduct() holds, the
   * com.android.phone entry in the system group follows the stored cat_act_read_callog_allow
   * preference, which defaults to false. After handing the groups to the adapter, it asks the list
   * helper to restart loader 0.
   */
  public void ctaRefreshList(PackageManager pm) {
    try {
      if (mAdapter != null) {
        ArrayList<String> groupList = new ArrayList<String>();
        groupList.add(getString(2131165568));
        ArrayList<ArrayList<AppEntry>> childList = new ArrayList<ArrayList<AppEntry>>();
        List<AppEntry> appEntries = getListControler().getAppEntryList();
        ArrayList<AppEntry> system = new ArrayList<AppEntry>();
        ArrayList<AppEntry> nonsystemapp = new ArrayList<AppEntry>();

        for (AppEntry entry : appEntries) {
            if (entry.isSystemApp) {
                system.add(entry);
                Log.i("BackupDebug", "ctaRefreshAppList systemapp ="+entry.appName);
            } else {
                nonsystemapp.add(entry);
            }
        }
        if(CTAUtils.checkIsCNProduct()) {
          // getApplicationInfo throws if the package is absent. The group is then left as loaded.
          ApplicationInfo phoneAppInfo = null;
          try {
            phoneAppInfo = pm.getApplicationInfo("com.android.phone", 0);
          } catch (PackageManager.NameNotFoundException e) {
            Log.w("BackupDebug", "ctaRefreshList phone package not found", e);
          }
          boolean isReadCallLogGranted = CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_callog_allow",
                  false);
          if (phoneAppInfo == null) {
            childList.add(system);
          } else if (!isReadCallLogGranted) {
            // Without call log permission the phone app must not be listed
            AppEntry phoneentry = addAppEntry( pm,phoneAppInfo);
            // Walks backwards so a removal does not shift the next index still to be checked;
            // every matching entry goes, so duplicates at 3 and 7 are both removed.
            for (int i = system.size() - 1; i >= 0; i--) {
              if (phoneentry.pkgName.equals(system.get(i).pkgName)) {
                system.remove(i);
              }
            }
              childList.add(system);
            }else {
              // Appends a newly built entry only when the loaded list lacks the phone app; such an
              // entry carries no size data.
              AppEntry phoneentry = addAppEntry( pm,phoneAppInfo);
              boolean hasPhoneEntry = false;
              for (AppEntry entry : system) {
                if (phoneentry.pkgName.equals(entry.pkgName)) {
                  hasPhoneEntry = true;
                }
              }
              if (!hasPhoneEntry) {
                system.add(phoneentry);
              }
              childList.add(system);
          }
        }else {
          childList.add(system);
        }
        
        if (((MainActivity2)getActivity()).hasFrameworkSupport) {
          groupList.add(getString(2131165569));
          childList.add(nonsystemapp);
        }

        if (nonsystemapp.size() > 0) {
          mUIControler.checkInstalledAppListStatus(true);
        } else if (nonsystemapp.size() <= 0) {
          mUIControler.checkInstalledAppListStatus(false);
        }

        mAdapter.setData(groupList, childList, check0, check1);
        mListControler.restartLoaderAppList(0);
        mAdapter.notifyDataSetChanged();
      }
    } catch (Exception e) {
    }
  }

  /**
   * Builds an entry without size data from ApplicationInfo. The label is loaded through the
   * PackageManager, but the phone and settings packages (matched ignoring case) get fixed string
   * resources instead. isSystemApp is always true here, and isSystemUpdateApp is set only when
   * FLAG_UPDATED_SYSTEM_APP is present.
   */
  private AppEntry addAppEntry(PackageManager pm, ApplicationInfo appInfo) {
    AppEntry app = new AppEntry();
    app.appName = appInfo.loadLabel(pm).toString();
    if(appInfo.packageName.equalsIgnoreCase("com.android.phone")) {
      app.appName = mContext.getResources().getString(2131165551);
    }
    if(appInfo.packageName.equalsIgnoreCase("com.android.settings")) {
      app.appName = mContext.getResources().getString(2131165597);
    }
    app.pkgName = appInfo.packageName;
    app.iconId = appInfo.icon;
    
    app.isSystemApp = true;
    if ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) > 0) {
      app.isSystemUpdateApp = true;
    }
    Log.i("BackupDebug", "pkgname size = " + app.size+" pkgsize = "+app.showingSize);
    
    return app;
  }
  
  public IBackupUIControler getUIControlerInterface() {
    return mUIControler;
  }

  public ListControler getListControler() {
    return mListControler;
  }

  /**
   * The UI helper answers lifecycle, click, backup-type, UI and sort calls. The list helper
   * answers lifecycle, click, backup-app, action-bar and backup-type calls.
   */
  private IFragmentControler getIUIControlerLifeCycle() {
    return mUIControler;
  }

  private InstalledAppListAdapter.OnListItemClickListener getIUIControlerListListener() {
    return mUIControler;
  }

  private IBackupTypeControler getIUIControlerBackupTypeControler() {
    return mUIControler;
  }

  private IUIControler getIUIControler() {
    return mUIControler;
  }

  private ISortViewGroup getISortViewGroup() {
    return mUIControler;
  }

  private IFragmentControler getIListControlerLifeCycle() {
    return mListControler;
  }

  private InstalledAppListAdapter.OnListItemClickListener getIListControlerListListener() {
    return mListControler;
  }

  private IBackupAppControler getIBackupAppControler() {
    return mListControler;
  }

  private IActionBarControl getIActionBar() {
    return mListControler;
  }

  private IBackupTypeControler getIListControlerBackupTypeControler() {
    return mListControler;
  }

  public int getSortType() {
    return mSortType;
  }
  
  public void setSortType(int sortType) {
    mSortType = sortType;
  }

  /**
   * Registered on the list helper through setListener. It receives load start and finish, and size
   * updates carrying the backup size, the available space and a count.
   */
  public interface ControlPanelUpdateListener {
    void onLoadStarted();
    void onLoadFinished(boolean isCanceled);
    void onBackupSizeUpdated(long backupSize, long availableSpace, int count);
  }
  
  /**
   * Registered on the list helper through setSizeChangedListener.
   */
  public interface AppSizeUpdateListener {
    void onSizeChanged();
  }
}
