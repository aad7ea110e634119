/*
 * Maps decrypt progress onto 10–40 percent and decompress progress onto 40–70, and reports nothing
 * while a header is handled. For example, half the bytes decrypted gives 0.5*30+10 = 25, and 3 of
 * 4 entries gives 0.75*30+40 = 62.5, truncated to 62.
 */
package com.teltario.backuprestore.restore;

import com.teltario.backuprestore.IProgressTransport;

public class DecompressAndDecryptUtilsV1 extends AbstractDecompressAndDecryptUtils {
    public DecompressAndDecryptUtilsV1(boolean isHandleHeader, IProgressTransport progressTransport) {
        super(isHandleHeader, progressTransport);
    }

    @Override
    public void updateDecryptProgress() {
        if (!mIsHandleHeader) {
            mProgressTransport.updateProgress((int) ((double) mSizeWritten / (double)
                    mTotalSizeToProcess * 30 + 10), 100);
        }
    }

    @Override
    public void updateDecompressProgress(int unZipedEntryCount, int entrySize) {
        if (!mIsHandleHeader) {
            mProgressTransport.updateProgress((int) ((double) unZipedEntryCount / (double) entrySize *
                    30 + 40), 100);
        }
    }

}
