/*
 * A callback that receives the new checked state when the backup type option changes.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface;

public interface IBackupTypeControler {

	void onBackupTypeChanged(boolean isChecked);
}
