// Set-up entry of the device stand-in: what the maker's phone gave the program, put in place on Robolectric (the
// host). The start command and every test call Device.setUp() (under RobolectricTestRunner, before the first
// activity starts). It lives in stubs/robolectric/, which only the test build compiles, because it uses Robolectric's
// shadows; the stand-ins it installs live in stubs/com/teltario/device/ and stubs/android/content/pm/.
package com.teltario.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageVolume;

import com.teltario.device.backup.BackupManagerService;
import com.teltario.device.backup.IBackupManager;
import com.teltario.device.pm.DevicePackages;
import com.teltario.device.pm.PackageHost;
import com.teltario.device.pm.StandInApk;
import com.teltario.device.provider.CalendarProvider;
import com.teltario.device.provider.CallLogProvider;
import com.teltario.device.provider.ContactsProvider;
import com.teltario.device.provider.LauncherProvider;
import com.teltario.device.provider.MediaProvider;
import com.teltario.device.provider.MmsProvider;
import com.teltario.device.provider.MmsSmsProvider;
import com.teltario.device.provider.SmsProvider;
import com.teltario.device.security.CryptoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Security;

import static org.robolectric.Shadows.shadowOf;

public final class Device {
    /** The phone's own apps: package, label, whether the home screen lists it, provider authorities it owns. */
    static final String[][] PHONE_APPS = {
        {"com.teltario.message", "Messages", "true", SmsProvider.AUTHORITY, MmsProvider.AUTHORITY,
                MmsSmsProvider.AUTHORITY},
        {"com.android.phone", "Phone", "false", CallLogProvider.AUTHORITY},
        {"com.teltario.contacts", "Contacts", "true", ContactsProvider.AUTHORITY},
        {"com.teltario.calendar", "Calendar", "true", CalendarProvider.AUTHORITY},
        {"com.teltario.launcher", "Launcher", "false", LauncherProvider.AUTHORITY},
        {"com.android.settings", "Settings", "true"},
        {"com.android.providers.settings", "Settings Storage", "false"},
    };

    /** Ordinary apps: package, label, version code, version name. */
    static final String[][] ORDINARY_APPS = {
        {"com.example.notepad", "Notepad", "12", "1.2"},
        {"com.example.weather", "Weather", "30", "3.0.1"},
        {"com.example.puzzle", "Puzzle", "7", "0.7"},
    };

    /** Free space of each storage: 8 GiB of 16 GiB, in 4 KiB blocks. */
    public static final int STORAGE_BLOCKS = 4 * 1024 * 1024;
    public static final int STORAGE_FREE_BLOCKS = 2 * 1024 * 1024;

    private Device() {
    }

    /** The phone's shared storage (GeneralUtils.INTERNAL_PATH). */
    public static File storage() {
        return DeviceFolders.storage();
    }

    /** The phone's removable card (a mounted volume besides the shared storage). */
    public static File sdCard() {
        return new File(DeviceFolders.root(), "storage/MicroSD");
    }

    /**
     * Puts a fresh phone in place: an empty stand-in folder (the same path for the whole JVM, because GeneralUtils
     * keeps the storage path it reads when it loads), storage and free space, the telephony feature, the "Crypto"
     * provider, the backup service, the phone's own apps with their providers, the ordinary apps with apks and data,
     * and this app as a system app.
     */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        File root = root();
        File dataData = app.getCacheDir().getParentFile().getParentFile();
        DeviceFolders.init(root, dataData);

        setUpStorage(app);
        ShadowPackageManager shadowPm = shadowOf(app.getPackageManager());
        shadowPm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The phone's Spinner tells its listener of a new selection at its next layout, and only when the selection
        // changed (Robolectric's default calls the listener at once on every setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        if (Security.getProvider(CryptoProvider.NAME) == null) {
            Security.addProvider(new CryptoProvider());
        }
        ShadowServiceManager.addBinderService(Context.BACKUP_SERVICE, IBackupManager.class,
                new BackupManagerService());
        DevicePackages.setHost(new RobolectricPackageHost(app, shadowPm));

        PackageInfo self = shadowPm.getInternalMutablePackageInfo(app.getPackageName());
        self.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;

        try {
            for (String[] phoneApp : PHONE_APPS) {
                installPhoneApp(phoneApp);
            }
            registerProvider(MediaProvider.AUTHORITY, "com.android.providers.media");
            for (String[] ordinary : ORDINARY_APPS) {
                installOrdinaryApp(ordinary);
            }
            File wifi = new File(root, "data/misc/wifi/wpa_supplicant.conf");
            wifi.getParentFile().mkdirs();
            write(wifi, "ctrl_interface=/data/misc/wifi/sockets\nupdate_config=1\n");
        } catch (IOException e) {
            throw new IllegalStateException("cannot set up the device stand-in", e);
        }
    }

    /**
     * The stand-in's "/": teltario.device.root if set, else one temp folder per JVM (removed when the JVM ends);
     * emptied on every set-up.
     */
    private static File root() {
        String path = System.getProperty("teltario.device.root");
        try {
            if (path == null) {
                path = Files.createTempDirectory("teltario-device").toString();
                System.setProperty("teltario.device.root", path);
                final File made = new File(path);
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(made)));
            }
            File root = new File(path);
            delete(root);
            root.mkdirs();
            return root;
        } catch (IOException e) {
            throw new IllegalStateException("cannot make the device stand-in's folder", e);
        }
    }

    private static void setUpStorage(Application app) {
        File storage = DeviceFolders.storage();
        File card = sdCard();
        storage.mkdirs();
        card.mkdirs();
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, STORAGE_BLOCKS, STORAGE_FREE_BLOCKS, STORAGE_FREE_BLOCKS);
        ShadowStatFs.registerStats(card, STORAGE_BLOCKS, STORAGE_FREE_BLOCKS, STORAGE_FREE_BLOCKS);
        android.os.storage.StorageManager sm =
                (android.os.storage.StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).resetStorageVolumeList();
        StorageVolume internal = new StorageVolumeBuilder("emulated", storage, "Internal storage",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build();
        StorageVolume removable = new StorageVolumeBuilder("MicroSD", card, "MicroSD",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsRemovable(true).build();
        shadowOf(sm).addStorageVolume(internal);
        shadowOf(sm).addStorageVolume(removable);
    }

    private static void installPhoneApp(String[] phoneApp) throws IOException {
        String pkg = phoneApp[0];
        StandInApk apk = new StandInApk(pkg, 35, "15", phoneApp[1]);
        File apkFile = new File(DeviceFolders.root(), "system/app/" + pkg + "/" + pkg + ".apk");
        apk.write(apkFile, 4096);
        DevicePackages.install(apk, apkFile, ApplicationInfo.FLAG_SYSTEM, Boolean.parseBoolean(phoneApp[2]));
        for (int i = 3; i < phoneApp.length; i++) {
            registerProvider(phoneApp[i], pkg);
        }
    }

    private static void registerProvider(String authority, String ownerPackage) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = ownerPackage;
        info.name = providerClass(authority).getName();
        info.exported = true;
        Robolectric.buildContentProvider(providerClass(authority)).create(info);
    }

    private static Class<? extends android.content.ContentProvider> providerClass(String authority) {
        switch (authority) {
        case SmsProvider.AUTHORITY:
            return SmsProvider.class;
        case MmsProvider.AUTHORITY:
            return MmsProvider.class;
        case MmsSmsProvider.AUTHORITY:
            return MmsSmsProvider.class;
        case CallLogProvider.AUTHORITY:
            return CallLogProvider.class;
        case ContactsProvider.AUTHORITY:
            return ContactsProvider.class;
        case CalendarProvider.AUTHORITY:
            return CalendarProvider.class;
        case MediaProvider.AUTHORITY:
            return MediaProvider.class;
        default:
            return LauncherProvider.class;
        }
    }

    /** An ordinary app: its apk under /data/app, and a data folder with preferences, a database, files and cache. */
    private static void installOrdinaryApp(String[] ordinary) throws IOException {
        String pkg = ordinary[0];
        StandInApk apk = new StandInApk(pkg, Integer.parseInt(ordinary[2]), ordinary[3], ordinary[1]);
        File apkFile = DeviceFolders.apkFile(pkg);
        apk.write(apkFile, 20000 + 1000 * ordinary[1].length());
        DevicePackages.install(apk, apkFile, 0, true);
        File data = DeviceFolders.appDataDir(pkg);
        write(new File(data, "shared_prefs/" + pkg + "_preferences.xml"),
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                        + "    <string name=\"owner\">Zoë Ñandú 李</string>\n"
                        + "    <int name=\"launches\" value=\"" + ordinary[2] + "\" />\n</map>\n");
        write(new File(data, "files/" + ordinary[1].toLowerCase() + ".txt"), ordinary[1] + " data: äöü ✓\n");
        byte[] db = new byte[3000];
        for (int i = 0; i < db.length; i++) {
            db[i] = (byte) (i * 7 + pkg.length());
        }
        File dbFile = new File(data, "databases/" + ordinary[1].toLowerCase() + ".db");
        dbFile.getParentFile().mkdirs();
        Files.write(dbFile.toPath(), db);
        new File(data, "files/empty").mkdirs();
        write(new File(data, "cache/recent.tmp"), "cached\n");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            out.write(text);
        } finally {
            out.close();
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Installs packages into Robolectric's package manager, with an icon and, if asked, a launcher activity. */
    static final class RobolectricPackageHost implements PackageHost {
        /** The icon resource id of a stand-in apk (the first drawable id of an app's own package). */
        static final int APK_ICON_RESOURCE = 0x7f020000;

        private final Application mApp;
        private final ShadowPackageManager mShadowPm;

        RobolectricPackageHost(Application app, ShadowPackageManager shadowPm) {
            mApp = app;
            mShadowPm = shadowPm;
        }

        @Override
        public void install(PackageInfo info, Bitmap icon, boolean launcher) {
            // The icon is also the package's icon resource, as an apk's is: ApplicationInfo.icon names it and
            // getDrawable(package, icon, info) finds it.
            if (info.applicationInfo.icon == 0) {
                info.applicationInfo.icon = APK_ICON_RESOURCE;
            }
            mShadowPm.installPackage(info);
            BitmapDrawable drawable = new BitmapDrawable(mApp.getResources(), icon);
            mShadowPm.setApplicationIcon(info.packageName, drawable);
            mShadowPm.addDrawableResolution(info.packageName, info.applicationInfo.icon, drawable);
            if (launcher) {
                ComponentName activity = new ComponentName(info.packageName, info.packageName + ".MainActivity");
                mShadowPm.addActivityIfNotPresent(activity);
                IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                filter.addCategory(Intent.CATEGORY_LAUNCHER);
                mShadowPm.addIntentFilterForActivity(activity, filter);
            }
        }
    }
}
