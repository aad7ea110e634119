package com.teltario.backuprestore.activity;

import java.io.Serializable;

/**
 * One row of the backup list: an installed app or one of the phone's data items. AppsListLoader
 * fills the name, package, icon and flags, the last backup of the package from the app_info view
 * into backupFileInfo, and the list controller the sizes and the selection.
 */
public class AppEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The row of the app_info view for this package: _id, path, name, date and backup_type.
     */
    public static class BackupFileInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public long id = -1;
        public String path = null;
        public String name = null;
        public long creationDate = 0;
        public boolean backupApk = false;

        @Override
        public String toString() {
            return "BackupFileInfo{id=" + id + ", path=" + path + ", name=" + name
                    + ", creationDate=" + creationDate + ", backupApk=" + backupApk + "}";
        }
    }

    public String appName;
    public String pkgName;
    public int iconId;
    public boolean isSystemApp = false;
    public boolean isSystemUpdateApp = false;
    public boolean isChecked = false;
    public boolean isLastBackup = false;

    /** Total size: data and APK. */
    public long size = 0;
    public long dataSize = 0;
    public long codeSize = 0;

    /**
     * The size counted for the chosen backup type; -1 until it has been counted.
     */
    public long showingSize = -1;

    public BackupFileInfo backupFileInfo;

    public AppEntry() {
        backupFileInfo = new BackupFileInfo();
    }

    /**
     * True when a backup of this package is recorded.
     */
    public boolean isBeingBackup() {
        return backupFileInfo.path != null;
    }

    @Override
    public String toString() {
        return "AppEntry{appName=" + appName + ", pkgName=" + pkgName + ", isChecked=" + isChecked
                + ", size=" + size + ", dataSize=" + dataSize + ", codeSize=" + codeSize
                + ", showingSize=" + showingSize + ", isSystemApp=" + isSystemApp
                + ", isLastBackup=" + isLastBackup + ", backupFileInfo=" + backupFileInfo + "}";
    }
}
