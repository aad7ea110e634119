// Stand-in for the phone's package size service (the hidden PackageManager.getPackageSizeInfo), as a Robolectric
// shadow of ApplicationPackageManager: Robolectric 4.18.1's own answer gives every package zero sizes. This one
// measures the package when asked, as the phone did: codeSize is its apk file (sourceDir), dataSize its data folder
// (dataDir) without the cache folder, cacheSize that cache folder; the answer is posted to the main thread. All else
// is Robolectric's ShadowApplicationPackageManager. Listed under "shadows" in robolectric.properties.
package com.teltario.device;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageSizesStandIn extends ShadowApplicationPackageManager {

    @Implementation(minSdk = 24)
    @Override
    protected void getPackageSizeInfoAsUser(String pkgName, int uid,
            @ClassName("android.content.pm.IPackageStatsObserver") Object observer) {
        PackageStats stats = null;
        try {
            ApplicationInfo app = RuntimeEnvironment.getApplication().getPackageManager()
                    .getApplicationInfo(pkgName, 0);
            stats = new PackageStats(pkgName);
            stats.codeSize = app.sourceDir == null ? 0 : new File(app.sourceDir).length();
            if (app.dataDir != null) {
                File cache = new File(app.dataDir, "cache");
                stats.cacheSize = size(cache);
                stats.dataSize = size(new File(app.dataDir)) - stats.cacheSize;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: answered as failed, with no stats, as the phone did
        }
        final PackageStats answer = stats;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ((IPackageStatsObserver) observer).onGetStatsCompleted(answer, answer != null);
            } catch (RemoteException e) {
                throw e.rethrowFromSystemServer();
            }
        });
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.isFile() ? file.length() : 0;
        }
        long sum = 0;
        for (File child : children) {
            sum += size(child);
        }
        return sum;
    }
}
