package com.teltario.backuprestore.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the "new" badge flag ("show_n") in a private preferences file of its own.
 */
public class NInfo {

    private static final String SHARED_PREF_FILE_NAME = "com.teltario.backuprestore.N.setting";

    /**
     * Returns initvalue when the key has never been stored.
     */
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
        editor.commit();
    }
}
