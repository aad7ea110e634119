/*
 * Base for backup workers that hold a password, a progress sink and a duplicate flag, expose two
 * execute entry points that take a destination name, and leave mIsCancelled for subclasses to set
 * and poll.
 */
package com.teltario.backuprestore.backup;

import com.teltario.backuprestore.IProgressTransport;

public abstract class AbstractCompressEncrypt {
	String mPassword;
	IProgressTransport mProgressTransport;
	boolean mIsCancelled = false;
	boolean mIsDuplicate = true;
	
	public AbstractCompressEncrypt(boolean isDup, String password, IProgressTransport progressTransport) {
		mPassword = password;
		mProgressTransport = progressTransport;
		mIsDuplicate = isDup;
	}

	public abstract int execute(String destFileName);

	public abstract int execute2(String destFileName);

	public abstract void cancel();
}
