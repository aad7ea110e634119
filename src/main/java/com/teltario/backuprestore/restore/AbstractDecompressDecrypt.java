/*
 * Base for the restore strategies that DataExtractFactory picks. init stores the header flag,
 * progress transport and password that subclasses use in execute, so init has to be called before
 * execute.
 */
package com.teltario.backuprestore.restore;

import com.teltario.backuprestore.IProgressTransport;

public abstract class AbstractDecompressDecrypt {
    boolean mHandleHeader = true;
    boolean mIsCancelled = false;
    IProgressTransport mProgressTransport = null;
    String mPassword;

    public void init(boolean handleHeader, IProgressTransport pt, String psw) {
        mHandleHeader = handleHeader;
        mProgressTransport = pt;
        mPassword = psw;
    }

    public abstract int execute(String srcFile, String destFile);

    public abstract void cancel();
}
