/*
 * Static helpers for screen class and orientation that read from the Context stored by Init. Init
 * must run before IsPad or IsPortrait; IsInitOk reports whether it has.
 */
package com.teltario.backuprestore.resolution;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.WindowManager;

public class Resolution {
    private static Display mDisplay = null;
    private static Context context = null;

    public static void Init(Context ctx) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        mDisplay = wm.getDefaultDisplay();
        context = ctx;
    }

    /**
     * A device counts as a pad when the configured largest-smallest-width integer resource is at
     * least 600.
     */
    public static boolean IsPad() {
        return context.getResources().getInteger(
                com.teltario.backuprestore.R.integer.config_largest_small_screen_width) >= 600;
    }

    public static boolean IsPortrait() {
        return context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean IsInitOk() {
        return context != null;
    }

}
