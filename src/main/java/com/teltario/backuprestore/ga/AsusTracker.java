/*
 * Sends Google Analytics events through one static tracker that is created lazily, and passes
 * activity start and stop to EasyTracker. The first call to getInstanceTracker runs init before it
 * builds the tracker. init reads the analytics flag from AnalyticsReflectionUtility and sets
 * app-wide opt-out to match. Later calls reuse the cached tracker.
 */
package com.teltario.backuprestore.ga;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class AsusTracker {
	public static boolean isDebug = false;
	private static Tracker sGaTracker = null;

	public static void activityStart(Context context, Activity activity) {
		EasyTracker.getInstance(context).activityStart(activity);
	}

	public static void activityStop(Context context, Activity activity) {
		EasyTracker.getInstance(context).activityStop(activity);
	}

	public static void sendEvents(Context context, String category,
			String action, String label, Long value) {
		Tracker tracker = getInstanceTracker(context);
		tracker.send(MapBuilder.createEvent(category, action, label, value)
				.build());
	}

	public static Tracker getInstanceTracker(Context context) {
		String strTRACKER_ID;
		if (isDebug) {
			strTRACKER_ID = "UA-XXXXXXXX-X";
		} else {
			strTRACKER_ID = "UA-XXXXXXXX-X";
		}		
		// Opt-out is applied only when the tracker is first created, so a later change in the flag
		// is not seen here; calling init again is the only way to apply it.
		if (sGaTracker == null) {
			init(context);
			sGaTracker = GoogleAnalytics.getInstance(context).getTracker(
					strTRACKER_ID);
		}
		return sGaTracker;
	}

	public static void init(Context context) {
		boolean isEnable = AnalyticsReflectionUtility.getEnableAsusAnalytics(context);
		Log.v("AsusBackupTracker", "AsusBackupRestore GA isEnable = " + isEnable);
		// A false flag opts the whole app out of sending hits. A true flag opts it back in.
		if (!isEnable) {
			GoogleAnalytics.getInstance(context).setAppOptOut(true);
		} else {
			GoogleAnalytics.getInstance(context).setAppOptOut(false);
		}
	}
}
