package com.teltario.backuprestore.utils;

import android.content.res.Resources;

public class ResourceUtils {
    public static int sActionBarId = 0;
    public static int sSplitActionBarId = 0;

    /**
     * Looks up the framework's action bar view ids by name; getIdentifier returns 0 for an id
     * that isn't found.
     */
    public static void retrieveResId(Resources res) {
        sActionBarId = res.getIdentifier(
                "android:id/action_bar", null, null);
        sSplitActionBarId = res.getIdentifier(
                "android:id/split_action_bar", null, null);
    }
}
