/*
 * Narrows the V2 helpers to zip-and-encrypt with its own size total. setDataTotalSize fills both
 * the inherited doubled total and this class's single total, and zipAndEncrypt clears the
 * cumulative count when header handling is on, then logs against the single total.
 */
package com.teltario.backuprestore.backup;

import android.util.Log;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.DataOutputStream;
import java.io.File;

public class CompressAndEncryptUtilsV3 extends
		CompressAndEncryptUtilsV2 {
	// hides the inherited total; holds the size of the backup files only
	public long mTotalSize = 0;
	
	public CompressAndEncryptUtilsV3(IProgressTransport progressTransport) {
		super(progressTransport);
	}
	
	@Override
	public void updateEncryptProgress() {
	}
	
	@Override
	public void updateCompressProgress() {
		if ((mProgressTransport != null) && !mIsHandleHeader && mIsDuplicateNeeded) {
		}
	}

	@Override
	public void setDataTotalSize(File f) {
		super.setDataTotalSize(f);
		// Example: a 300-byte folder leaves 600 in the inherited field and 300 here. V2's own log
		// lines still read the inherited field.
		mTotalSize = sizeOf(f)*1;
	}
	
	@Override
	public int zipAndEncrypt(String directory, String password,
			DataOutputStream dos) throws Exception {
		// Runs the base class's zip-and-encrypt, since V2 does not override it.
		int result = super.zipAndEncrypt(directory, password, dos);
		//reset the value since we don't need archive blob status-bar progress
		if (mIsHandleHeader) {
			mTotalWritten = 0;
		}
		if (GeneralUtils.DEBUG) {
			Log.d("CompressAndEncryptUtilsV3","finish zip & encrypt "+directory);	
			Log.d("CompressAndEncryptUtilsV3","total written size: "+mTotalWritten+"/"+mTotalSize+" ("+(int)((double)mTotalWritten/mTotalSize*65.0 + 25.0)+")");
		}
		return result;
	}
}
