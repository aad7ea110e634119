/*
 * Adds a data total set to twice a folder's size. After zip or encrypt it clears the cumulative
 * written count when header handling is on, and it logs progress in debug builds.
 */
package com.teltario.backuprestore.backup;

import android.util.Log;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.DataOutputStream;
import java.io.File;

public class CompressAndEncryptUtilsV2 extends
		AbstractCompressAndEncryptUtils {
	public long mTotalSize = 0;
	public CompressAndEncryptUtilsV2(IProgressTransport progressTransport) {
		super(progressTransport);
	}

	public void setDataTotalSize(File f) {
		// Example: a 300-byte folder gives 600.
		mTotalSize = sizeOf(f)*2;
	}

	@Override
	public void zip(String directory, String zipFile) throws Exception {
		super.zip(directory, zipFile);
		//reset the value since we don't need archive blob status-bar progress
		if (mIsHandleHeader) {
			mTotalWritten = 0;
		}
		if (GeneralUtils.DEBUG) {
			Log.d("CompressAndEncryptUtilsV2","finish zip "+zipFile);	
			// The logged percent maps written/total onto 25 to 90: 150 of 600 bytes gives
			// 0.25*65+25 = 41. A zero total with nothing written gives NaN, which the int cast
			// turns into 0.
			Log.d("CompressAndEncryptUtilsV2","total written size: "+mTotalWritten+"/"+mTotalSize+" ("+(int)((double)mTotalWritten/mTotalSize*65.0 + 25.0)+")");
		}
	}
	
	@Override
	public void updateCompressProgress() {
		if ((mProgressTransport != null) && !mIsHandleHeader && mIsDuplicateNeeded) {
		}
	}

	@Override
	public void updateEncryptProgress() {
		if ((mProgressTransport != null) && !mIsHandleHeader && mIsDuplicateNeeded) {
		}
	}

	@Override
	public int encrypt(String srcFile, String psw, DataOutputStream dos)
			throws Exception {
		int result = super.encrypt(srcFile, psw, dos);
		//reset the value since we don't need archive blob status-bar progress
		if (mIsHandleHeader) {
			mTotalWritten = 0;
		}
		if (GeneralUtils.DEBUG) {
			Log.d("CompressAndEncryptUtilsV2","finish encrypt "+srcFile);	
			Log.d("CompressAndEncryptUtilsV2","total written size: "+mTotalWritten+"/"+mTotalSize+" ("+(int)((double)mTotalWritten/mTotalSize*65.0 + 25.0)+")");
		}
		// The superclass returns only -1 or 10, so the result passes through unchanged.
		return result == -1 ? result : 10;
	}
}
