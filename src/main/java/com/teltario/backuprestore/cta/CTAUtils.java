/*
 * Reads a system property flag and stores boolean settings in one private shared-preferences file.
 * The get and set helpers open that same file on each call, so a value written under a key by one
 * is read back by the other.
 */
package com.teltario.backuprestore.cta;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

public class CTAUtils{

    private static final String SYS_CN_PRODUCT_KEY = "persist.sys.cta.security";
    private static final String SHARED_PREF_FILE_NAME = "com.teltario.backuprestore.CTA.settting";

    public static boolean checkIsCNProduct()
    {
        // An unset property yields false.
        return SystemProperties.getBoolean(SYS_CN_PRODUCT_KEY, false);
    }

    public static boolean getSharedPreferBooleanValue(Context context, String sharedPreferKey, boolean initvalue) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);

        return sharedPref.getBoolean(sharedPreferKey, initvalue);
    }

    public static void setSharedPrefBooleanValue(Context context, String sharedPreferKey,
                                                 boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                SHARED_PREF_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(sharedPreferKey, value);
        // commit writes before returning, so a following get in the same process sees the new
        // value.
        editor.commit();
    }
}
