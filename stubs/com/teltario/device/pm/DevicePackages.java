// Stand-in for the phone's package installation: makes an installed package of an apk on the device stand-in
// (apk under /data/app/<package>/, data folder /data/data/<package>, a plain bitmap icon) and hands it to the host's
// package manager through the PackageHost the set-up entry registered.
package com.teltario.device.pm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.teltario.device.DeviceFolders;

import java.io.File;

public final class DevicePackages {
    private static PackageHost sHost;

    private DevicePackages() {
    }

    public static void setHost(PackageHost host) {
        sHost = host;
    }

    /**
     * Installs the package an apk names, its apk at apkFile. flags are ApplicationInfo flags (FLAG_SYSTEM for the
     * phone's own apps). The data folder is made if missing and kept if present.
     */
    public static PackageInfo install(StandInApk apk, File apkFile, int flags, boolean launcher) {
        File dataDir = DeviceFolders.appDataDir(apk.packageName);
        dataDir.mkdirs();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = apk.packageName;
        app.name = apk.packageName;
        app.nonLocalizedLabel = apk.label;
        app.flags = flags | ApplicationInfo.FLAG_INSTALLED | ApplicationInfo.FLAG_HAS_CODE;
        app.enabled = true;
        app.sourceDir = apkFile.getAbsolutePath();
        app.publicSourceDir = app.sourceDir;
        app.dataDir = dataDir.getAbsolutePath();
        app.uid = 10000 + Math.abs(apk.packageName.hashCode() % 10000);
        PackageInfo info = new PackageInfo();
        info.packageName = apk.packageName;
        info.versionCode = apk.versionCode;
        info.setLongVersionCode(apk.versionCode);
        info.versionName = apk.versionName;
        info.applicationInfo = app;
        info.firstInstallTime = System.currentTimeMillis();
        info.lastUpdateTime = info.firstInstallTime;
        sHost.install(info, icon(apk.packageName), launcher);
        return info;
    }

    /** A plain square icon whose colour follows the package name. */
    static Bitmap icon(String packageName) {
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        float[] hsv = {Math.abs(packageName.hashCode() % 360), 0.6f, 0.8f};
        icon.eraseColor(Color.HSVToColor(hsv));
        return icon;
    }
}
