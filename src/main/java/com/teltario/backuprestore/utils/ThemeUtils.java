/*
 * Looks up device-default theme style ids by name and applies a theme with one style layered on
 * top. getIdentifier returns 0 for a name it cannot find, and setTheme treats 0 as do nothing.
 */
package com.teltario.backuprestore.utils;

import android.content.Context;
import android.content.res.Resources;

public class ThemeUtils {
    public static int sThemeAsusLightId = 0;
    public static int sThemeAsusDialogId = 0;
    public static int sThemeAsusDialogAlertId = 0;
    public static int sThemeAsusLightDialogAlertId = 0;
    public static int sThemeAsusNoActionBarId = 0;

    /**
     * Must run before the static ids are used; until then each stays 0.
     */
    public static void retrieveAsusThemeId(Resources res) {
        sThemeAsusLightId = res.getIdentifier(
                "android:style/Theme.DeviceDefault.Light", null, null);
        sThemeAsusDialogId = res.getIdentifier(
                "android:style/Theme.DeviceDefault.Dialog", null, null);
        sThemeAsusDialogAlertId = res.getIdentifier(
                "android:style/Theme.DeviceDefault.Dialog.Alert", null, null);
        sThemeAsusLightDialogAlertId = res.getIdentifier(
                "android:style/Theme.DeviceDefault.Light.Dialog.Alert", null, null);
        sThemeAsusNoActionBarId = res.getIdentifier(
                "android:style/Theme.DeviceDefault.NoActionBar", null, null);
    }

    /**
     * applyStyle with force true lets deviceDefaultLightId override attributes that themeResId
     * already set.
     */
    public static void setTheme(Context context, int themeResId, int deviceDefaultLightId) {
        if (themeResId == 0)
            return;
        context.setTheme(themeResId);
        context.getTheme().applyStyle(deviceDefaultLightId, true);
    }
}
