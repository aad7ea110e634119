/*
 * Front end for contact backup and restore. One ContactBackup and one ContactRestore are built
 * from the caller's context and reused by every call. Each call first hands the folder path to its
 * helper and then runs it. Folder creation and contact counting are small standalone helpers.
 */
package com.teltario.backuprestore.utils.Contact;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class ContactUtils {

	private ContactBackup mContactBackup;
	private ContactRestore mContactRestore;
	private Context mContext;
	
	private final String LOG_TAG = "ContactUtils";

	public ContactUtils(Context _context) {
		mContext = _context;

		mContactBackup = new ContactBackup(_context);
		mContactRestore = new ContactRestore(_context);
	 		
	}

	/**
	 * Backup all device contacts. 
	 * @param backupFolder: the backup file path
	 */
	public boolean backuContact(String backupFolder) {  

		
        // The path is set on the shared helper before the backup runs, and it remains set on that
        // helper for later calls.
        mContactBackup.setBackupFilePath(backupFolder);
        return mContactBackup.backupDeviceContacts();
        
	}   

	/**
	 * Restore device contacts from a backup file
	 * @param restoreFolder: the backup file path to restore contacts from
	 */
	public boolean RestoreContacts(String restoreFolder) {

		boolean bRet = false;
		
		mContactRestore.setRestoreFilePath(restoreFolder);
		
		// Any exception from the restore, checked or unchecked, is logged and produces false. True
		// only means restoreDeviceContacts returned without throwing.
		try {
			mContactRestore.restoreDeviceContacts();
			bRet = true;
		} catch (RemoteException e) {
			Log.e(LOG_TAG, "RestoreContacts ex " + e.getMessage());
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			Log.e(LOG_TAG, "RestoreContacts ex " + e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(LOG_TAG, "RestoreContacts ex " + e.getMessage());
			e.printStackTrace();
		}

		return bRet;
	}
	
	public boolean createBackupRestoreFolder(String _path) {
		
		boolean bRet = true;
		
		// Returns false only when an exception is thrown here. An existing folder is left as is,
		// and mkdirs also creates any missing parent folders.
		try {             			
			File destDir = new File(_path);

			// create folder if target folder doesn't exist.
			if (!destDir.exists()) {
				destDir.mkdirs();
			}						
			
		} catch (Exception e) {
			bRet = false;
			Log.e(LOG_TAG, "createBackupRestoreFolder ex " + e.getMessage());
			e.printStackTrace();
		}
		
		return bRet;
	}
	
	public long getContactNumber() {		
		// The count comes from ContactCommon for this instance's context and is logged at debug
		// level before it is returned.
		long ret = ContactCommon.getContactNumber(mContext);		
		Log.d(LOG_TAG, "contact num : " + ret);		
		return ret;
	}
}
