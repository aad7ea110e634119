// Stand-in for the phone's file system: where the device paths the app and the maker's services use live on the
// host. The phone's "/" (for /data/app, /data/misc, /system, the storage at /sdcard) is a folder of the stand-in's;
// the phone's /data/data is the host folder that holds this app's own data folder, so that an app's data folder is
// <that folder>/<package> as on the phone (RestoreAsyncTask restores into getCacheDir().getParentFile().getParent()).
package com.teltario.device;

import java.io.File;

public final class DeviceFolders {
    private static File sRoot;
    private static File sDataData;

    private DeviceFolders() {
    }

    /** Called by the set-up entry: root stands for the phone's "/", dataData for its /data/data. */
    public static void init(File root, File dataData) {
        sRoot = root;
        sDataData = dataData;
    }

    public static File root() {
        return sRoot;
    }

    /** The phone's internal shared storage (/sdcard). */
    public static File storage() {
        return new File(sRoot, "sdcard");
    }

    /** The data folder of an installed package (/data/data/<package>). */
    public static File appDataDir(String packageName) {
        return new File(sDataData, packageName);
    }

    /** Where an installed package's apk lives (/data/app/<package>/base.apk). */
    public static File apkFile(String packageName) {
        return new File(sRoot, "data/app/" + packageName + "/base.apk");
    }

    /**
     * The host path of a device path: /data/data/... under the host's data folder, other /data and /system paths
     * under the stand-in's root. Host paths (this app's own folders, the storage) stay as they are.
     */
    public static String resolve(String path) {
        if (path == null || path.startsWith(sRoot.getPath() + "/") || path.startsWith(sDataData.getPath() + "/")) {
            return path;
        }
        if (path.equals("/data/data") || path.startsWith("/data/data/")) {
            return sDataData.getPath() + path.substring("/data/data".length());
        }
        if (path.startsWith("/data/") || path.startsWith("/system/")) {
            return sRoot.getPath() + path;
        }
        return path;
    }
}
