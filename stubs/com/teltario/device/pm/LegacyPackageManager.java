// Stand-in for the old platform's PackageManager.installPackage(Uri, IPackageInstallObserver, int, String), gone
// from SDK 35: RestoreAsyncTask.installApk calls it with the package manager it would have called it on. It installs
// the apk file the Uri names into the host's package manager (package name and version from the apk, apk under
// /data/app/<package>/, a data folder; an existing data folder is kept) and always answers the observer.
package com.teltario.device.pm;

import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.device.DeviceFolders;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class LegacyPackageManager {
    private static final String TAG = "LegacyPackageManager";

    private LegacyPackageManager() {
    }

    /**
     * Installs at once and answers the observer before returning, unlike the platform's
     * installPackage, which installed in the background; this stub ignores installerPackageName
     * and every flag but INSTALL_REPLACE_EXISTING.
     */
    public static void installPackage(PackageManager pm, Uri packageURI, IPackageInstallObserver observer,
            int flags, String installerPackageName) {
        String packageName = null;
        int result;
        if (packageURI == null || !"file".equals(packageURI.getScheme())) {
            result = PackageManager.INSTALL_FAILED_INVALID_URI;
        } else {
            try {
                File source = new File(packageURI.getPath());
                StandInApk apk = StandInApk.read(source);
                packageName = apk.packageName;
                if (isInstalled(pm, packageName) && (flags & PackageManager.INSTALL_REPLACE_EXISTING) == 0) {
                    result = PackageManager.INSTALL_FAILED_ALREADY_EXISTS;
                } else {
                    File target = DeviceFolders.apkFile(packageName);
                    if (!target.getCanonicalPath().equals(source.getCanonicalPath())) {
                        copy(source, target);
                    }
                    DevicePackages.install(apk, target, 0, true);
                    result = PackageManager.INSTALL_SUCCEEDED;
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot install " + packageURI, e);
                result = PackageManager.INSTALL_FAILED_INVALID_APK;
            }
        }
        if (observer != null) {
            try {
                observer.packageInstalled(packageName, result);
            } catch (RemoteException e) {
                Log.e(TAG, "observer failed", e);
            }
        }
    }

    private static boolean isInstalled(PackageManager pm, String packageName) {
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static void copy(File source, File target) throws IOException {
        target.getParentFile().mkdirs();
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
