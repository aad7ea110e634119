/*
 * Read-only queries about the current backup: whether it is an APK, its size, the selected app and
 * the installed-app count.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface;

import com.teltario.backuprestore.activity.AppEntry;

public interface IBackupActivityDelegating {
    boolean backupIsBackupApk();
    long backupGetBackupSize();
    AppEntry backupGetSelectedAppInfo();
    int backupGetInstalledAppsCount();
}
