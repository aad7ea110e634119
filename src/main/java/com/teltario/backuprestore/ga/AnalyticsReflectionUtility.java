package com.teltario.backuprestore.ga;

import android.content.Context;
import android.database.ContentObserver;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Reads the system setting that allows analytics. The phone's framework names the key in a
 * Settings.System field, looked up by reflection; without that field the key's value is used
 * directly. The setting is an int, 1 allowing analytics; when it is unset, analytics is off.
 */
public class AnalyticsReflectionUtility {
    private static final String TAG = "AnalyticsReflectionUtility";
    private static final String ANALYTICS_FIELD_NAME = "ASUS_ANALYTICS";
    private static final String ANALYTICS_KEY = "asus_analytics";

    private static String getAnalyticsKey() {
        try {
            Field field = Settings.System.class.getField(ANALYTICS_FIELD_NAME);
            return (String) field.get(null);
        } catch (Exception e) {
            Log.v(TAG, "no " + ANALYTICS_FIELD_NAME + " in Settings.System, use " + ANALYTICS_KEY);
            return ANALYTICS_KEY;
        }
    }

    public static boolean getEnableAsusAnalytics(Context context) {
        return Settings.System.getInt(context.getContentResolver(), getAnalyticsKey(), 0) == 1;
    }

    public static void registerContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(getAnalyticsKey()), false, observer);
    }

    public static void unregisterContentObserver(Context context, ContentObserver observer) {
        context.getContentResolver().unregisterContentObserver(observer);
    }
}
