/*
 * Host contract for fragments in the backup and restore flow. It joins three controller interfaces
 * with accessors for the backup data, its FlowCheckingContext, the per-package result map, the
 * restore app list and check map, and the current restore file name. It also has calls to continue
 * the backup check, release a wakelock and force cleanup of the restore task.
 */
package com.teltario.backuprestore;

import com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface.IForUserFunction;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.mybackupsinterface.IRestoreFileControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface.IBackupActivityDelegating;
import com.teltario.backuprestore.backup.FlowCheckingContext;

import java.util.HashMap;
import java.util.List;

public interface IFragmentCallback extends IForUserFunction,IRestoreFileControler,
                                           IBackupActivityDelegating
{	
	//flow
	public int getResultCount(boolean isRestoreSuccess);
	public void backupContinueCheck();
	
	public BackupAsyncTask.BackupData backupGetBackupData();
	public void backupCreateBackupData(
			String      description,
			boolean     hasPassword,
	        String      passwordText);
	
    public HashMap<String, Boolean> getResultMap();
    public FlowCheckingContext backupGetFlowCheckingContext();
    public boolean isBackupSelected();
    
    public List restoreGetRestoreAppsList();
    public HashMap<String, Boolean> restoreGetRestoreCheckMap();
	public String restoreGetCurRestoreFileName();
	public void releaseWakelockHelper();
	
	void forceCleanRestoreTask();
}
