/*
 * Compresses and encrypts each entry of the temporary meta folder into its own hidden .aen file in
 * the backup location, reporting the app's name to the progress sink before each one. Cancellation
 * is set on the parent, on this object and on the utils helper, and handleData polls its own flag
 * before and after each progress update. A failure ends the loop and maps to a code: 203 for a
 * missing file, 204 for other I/O errors and 200 for anything else. Otherwise the result is 10, or
 * -1 when cancelled.
 */
package com.teltario.backuprestore.backup;

import android.content.Context;
import android.content.pm.PackageManager;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressEncryptV3 extends CompressEncryptV2 {
	String mDate = "";
	String mPkgName = "";
	
	CompressAndEncryptUtilsV3 mCompressEncryptUtils;

	public CompressEncryptV3(Context context, boolean isDup, String password,
			IProgressTransport progressTransport) {
		super(context, isDup, password, progressTransport);
		mCompressEncryptUtils = new CompressAndEncryptUtilsV3(progressTransport);
		mCompressEncryptUtils.duplicateNeeded(isDup);
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// handleData polls this class's own flag, so it is set here as well as in the parent.
		mIsCancelled = true;
		mCompressEncryptUtils.cancel();
	}
	
	public void setInfo(String date, String pkgName){
		mDate = date;
		mPkgName = pkgName;
	}
	
	@Override
	int handleData() {
		int resultCode = 10;
		File dataFolder = new File(GeneralUtils.BACKUP_TEMP_META_FULLPATH);
		File[] appToBeCompressed = dataFolder.listFiles();
		DataOutputStream dos = null;
		
		try {
			mCompressEncryptUtils.setDataTotalSize(dataFolder);
			// If the folder is missing, listFiles returns null and this loop throws a
			// NullPointerException, which the generic catch turns into code 200.
			for (File app : appToBeCompressed) {
				if(mIsCancelled){
					resultCode = -1;
					break;
				}
				final String backupApp = getAppName(app.getName());
				if(backupApp!=null){
					mProgressTransport.updateState(6, new String[]{backupApp});
				}
				if(mIsCancelled){
					resultCode = -1;
					break;
				}
				// Example: an entry named com.app gives the backup location followed by
				// ".com.app.aen".
				String backupFile = GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH +
						"." + app.getName()+".aen";
				dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(backupFile)));
				mCompressEncryptUtils.zipAndEncrypt(app.getAbsolutePath(), mPassword, dos);
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			resultCode = 200;
		} catch (FileNotFoundException e) {
			// This catch comes before IOException, its supertype, so a missing file gets 203
			// rather than 204.
			e.printStackTrace();
			resultCode = 203;
		} catch (IOException e) {
			e.printStackTrace();
			resultCode = 204;
		} catch (Exception e) {
			e.printStackTrace();
			resultCode = 200;
		}finally{
			FileUtils.closeStream(dos);
		}
		return resultCode;
	}
}
