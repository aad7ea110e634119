/*
 * Adds selection control over installed apps to the backup queries. Callers register action-bar,
 * control-panel and app-size listeners, select all, mark apps for retry from a string-keyed map,
 * and read the selected count overall or per group plus an oversize flag.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface;

import com.teltario.backuprestore.UpdateActionBarListener;
import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;

import java.util.HashMap;

public interface IBackupAppControler extends IBackupActivityDelegating {
	void setListener(UpdateActionBarListener listener);
	void setSizeChangedListener(MyInstalledAppsFragment.AppSizeUpdateListener listener);

    void selectAll(boolean selectAll);
    /**
     * This overloads setListener by parameter type, so passing a null listener needs a cast to
     * choose one.
     */
    void setListener(MyInstalledAppsFragment.ControlPanelUpdateListener listener);

    HashMap<String, AppEntry> getAppEntries();

    int getBackupSelectedCount();

    boolean isBackupOversize();

    void selectForRetry(HashMap<String, Boolean> retryApps);

    int getBackupGroupSelectedCount(int groupId);

}
