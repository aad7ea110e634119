/*
 * Runs once per process before any activity: loads theme and resource ids from the app resources,
 * then initialises the analytics tracker with the application.
 */
package com.teltario.backuprestore;

import android.app.Application;

import com.teltario.backuprestore.ga.AsusTracker;
import com.teltario.backuprestore.utils.ResourceUtils;
import com.teltario.backuprestore.utils.ThemeUtils;

public class AppBackupApplication extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		ThemeUtils.retrieveAsusThemeId(getResources());
        ResourceUtils.retrieveResId(getResources());
		AsusTracker.init(this);
	}
}
