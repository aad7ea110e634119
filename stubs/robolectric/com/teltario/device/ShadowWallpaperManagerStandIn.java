// Stand-in for the phone's wallpaper service, as a Robolectric shadow of WallpaperManager: Robolectric 4.18.1's own
// ShadowWallpaperManager fails on android-all 15 (NoClassDefFoundError: android/app/wallpaper/WallpaperDescription).
// The wallpaper is one file of the device stand-in (/data/system/users/0/wallpaper), set by setStream or setBitmap
// and read back by getWallpaperFile, peekDrawable and getDrawable. Listed under "shadows" in robolectric.properties.
package com.teltario.device;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes every set call to one single file, ignoring the crop hint, backup flag and which flag, so
 * system and lock wallpapers are never kept apart.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerStandIn {

    static File wallpaperFile() {
        return new File(DeviceFolders.root(), "data/system/users/0/wallpaper");
    }

    @Implementation
    protected int setStream(InputStream bitmapData, Rect visibleCropHint, boolean allowBackup, int which)
            throws IOException {
        File file = wallpaperFile();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = bitmapData.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return 1;
    }

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which)
            throws IOException {
        File file = wallpaperFile();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            fullImage.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return 1;
    }

    @Implementation
    protected ParcelFileDescriptor getWallpaperFile(int which) {
        File file = wallpaperFile();
        if (which != WallpaperManager.FLAG_SYSTEM || !file.isFile()) {
            return null;
        }
        try {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Implementation
    protected Drawable peekDrawable() {
        File file = wallpaperFile();
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
    }

    @Implementation
    protected Drawable getDrawable() {
        // Unlike WallpaperManager, which falls back to the built-in default wallpaper, this stub
        // gives null when no wallpaper file has been set.
        return peekDrawable();
    }
}
