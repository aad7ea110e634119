// Stand-in for an app's APK file on the device stand-in: a zip whose "stand-in-manifest.properties" entry names the
// package, its version and label (what the old platform's installer read from AndroidManifest.xml), plus a
// classes.dex entry as the app's payload. The set-up entry writes the ordinary apps' apks in this form; the backup
// copies them as they are, and LegacyPackageManager reads them back when the restore installs one.
package com.teltario.device.pm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class StandInApk {
    static final String MANIFEST = "stand-in-manifest.properties";

    public final String packageName;
    public final int versionCode;
    public final String versionName;
    public final String label;

    public StandInApk(String packageName, int versionCode, String versionName, String label) {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.label = label;
    }

    /** Writes the apk: the manifest entry and payloadSize bytes of classes.dex. */
    public void write(File apk, int payloadSize) throws IOException {
        apk.getParentFile().mkdirs();
        Properties manifest = new Properties();
        manifest.setProperty("package", packageName);
        manifest.setProperty("versionCode", Integer.toString(versionCode));
        manifest.setProperty("versionName", versionName);
        manifest.setProperty("label", label);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        try {
            zip.putNextEntry(new ZipEntry(MANIFEST));
            manifest.store(zip, null);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("classes.dex"));
            byte[] payload = new byte[payloadSize];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) (packageName.hashCode() * 31 + i);
            }
            zip.write(payload);
            zip.closeEntry();
        } finally {
            zip.close();
        }
    }

    /** Reads an apk written by write; IOException when the file is no such apk. */
    public static StandInApk read(File apk) throws IOException {
        ZipFile zip = new ZipFile(apk);
        try {
            ZipEntry entry = zip.getEntry(MANIFEST);
            if (entry == null) {
                throw new IOException("no manifest in " + apk);
            }
            Properties manifest = new Properties();
            InputStream in = zip.getInputStream(entry);
            try {
                manifest.load(in);
            } finally {
                in.close();
            }
            String packageName = manifest.getProperty("package");
            if (packageName == null) {
                throw new IOException("no package in " + apk);
            }
            try {
                return new StandInApk(packageName, Integer.parseInt(manifest.getProperty("versionCode", "0")),
                        manifest.getProperty("versionName", ""), manifest.getProperty("label", packageName));
            } catch (NumberFormatException e) {
                throw new IOException("bad versionCode in " + apk);
            }
        } finally {
            zip.close();
        }
    }
}
