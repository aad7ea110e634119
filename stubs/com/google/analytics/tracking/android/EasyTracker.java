// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.EasyTracker), which no
// registry serves. It counts the activities it is told about and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
    private static EasyTracker sInstance;

    private int mActiveActivities = 0;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EasyTracker();
        }
        return sInstance;
    }

    public void activityStart(Activity activity) {
        mActiveActivities++;
    }

    public void activityStop(Activity activity) {
        mActiveActivities--;
    }
}
