/*
 * Wraps a single CompressEncryptV3 built in the constructor and passes every call straight to it,
 * so cancel and setInfo act on the same object that runs execute.
 */
package com.teltario.backuprestore.backup;

import android.content.Context;

import com.teltario.backuprestore.IProgressTransport;

/**
 * Forwards compression and encryption to a concrete actor.
 */
public class CompressEncryptDelegator {
	CompressEncryptV3 mConcreteActor;
	public CompressEncryptDelegator(Context context, boolean isDup, String password, IProgressTransport progressTransport) {
		// The field is always null during construction, so each delegator creates its own
		// CompressEncryptV3.
		if (mConcreteActor == null) {
			mConcreteActor = new CompressEncryptV3(context, isDup, password, progressTransport);
		}
	}

	public int execute(String destFile){
		return mConcreteActor.execute(destFile);
	}

	public int execute2(String destFile){
		return mConcreteActor.execute2(destFile);
	}

	public void cancel() {
		mConcreteActor.cancel();
	}
	
	public void setInfo(String date, String pkgName) {
		mConcreteActor.setInfo(date, pkgName);
	}
}
