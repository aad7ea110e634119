/*
 * Runs the single-file restore by creating a fresh DecompressAndDecryptUtilsV1 on each execute
 * with the values stored by init.
 */
package com.teltario.backuprestore.restore;

public class DecompressDecryptV1 extends AbstractDecompressDecrypt {
    DecompressAndDecryptUtilsV1 mDadu;

    @Override
    public void cancel() {
        mIsCancelled = true;
        if (mDadu != null) {
            mDadu.cancel();
        }
    }

    @Override
    public int execute(String srcFile, String destFile) {
        mDadu = new DecompressAndDecryptUtilsV1(mHandleHeader, mProgressTransport);
        return mDadu.decryptAndUnzip(srcFile, destFile, mPassword);
    }

}
