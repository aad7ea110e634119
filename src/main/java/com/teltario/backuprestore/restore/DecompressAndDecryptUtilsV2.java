/*
 * Splits a 60-percent band across several restored files, starting from 10 percent. Each file gets
 * two equal slices, one for decryption and one for decompression. decryptAndUnzip repeats the base
 * sequence and result codes, but advances mCurrentProgress after each phase and deletes the temp
 * file in finally on every outcome. Until setRestoreCount runs, mProgressLimit is 0 and every
 * update reports just mCurrentProgress.
 */
package com.teltario.backuprestore.restore;

import android.util.Log;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.File;
import java.security.Key;

import javax.crypto.BadPaddingException;

public class DecompressAndDecryptUtilsV2 extends AbstractDecompressAndDecryptUtils {
    private static int DECRYPT_AND_DECOMPRESS_PERCENT = 60;

    float mCurrentProgress = 10;
    float mProgressLimit = 0;
    private int mRestoreCount = 0;

    public DecompressAndDecryptUtilsV2(boolean isHandleHeader, IProgressTransport progressTransport) {
        super(isHandleHeader, progressTransport);
    }

    /**
     * With a count of 3 each slice is 60/3/2 = 10, so the three files cover 10–30, 30–50 and 50–70
     * percent.
     */
    public void setRestoreCount(int count) {
        mRestoreCount = count;
        mProgressLimit = (float) (DECRYPT_AND_DECOMPRESS_PERCENT) / mRestoreCount / 2;
    }

    @Override
    public int decryptAndUnzip(String srcFilePath, String destFilePath, String psw) {
        Key privateKey = generateKey(psw);
        new File(srcFilePath);

        StringBuilder hiddenTargetFilePath = new StringBuilder(srcFilePath);
        int index = srcFilePath.lastIndexOf("/");
        if (srcFilePath.charAt(index + 1) != '.') {
            hiddenTargetFilePath.delete(0, hiddenTargetFilePath.length());
            hiddenTargetFilePath.append(srcFilePath.substring(0, index + 1));
            hiddenTargetFilePath.append(".");
            hiddenTargetFilePath.append(srcFilePath.substring(index + 1, srcFilePath.length()));
        }
        File temp = new File(hiddenTargetFilePath + "_temp");

        // new temp file will be deleted when jvm is termianted
        temp.deleteOnExit();

        int result = 0;
        try {
            if (GeneralUtils.DEBUG) {
                Log.d("DecompressAndDecryptV1", "decrypt from: " + srcFilePath + " to: " + temp.getAbsolutePath());
            }
            decrypt(srcFilePath, temp.getAbsolutePath(), privateKey);
            // Moving the base by one slice here makes decompress progress start where decrypt
            // progress ended; with slices of 10 from 10, decrypt reports 10–20 and decompress
            // 20–30.
            mCurrentProgress += mProgressLimit;

            if (mIsCancelled) {
                // Cancelled
                result = -1;
            } else {
                if (GeneralUtils.DEBUG) {
                    Log.d("DecompressAndDecryptV1", "decompress to: " + destFilePath);
                }
                // Success
                unZip(destFilePath, temp.getAbsolutePath());
                temp.delete();
                mCurrentProgress += mProgressLimit;
                result = 103;
            }
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
            result = mIsHandleHeader ? 405 : 505;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 501;
        } finally {
            // Unlike the base class, the temp file is removed whether the restore succeeded, was
            // cancelled or threw.
            temp.delete();
        }
        return result;
    }

    @Override
    public void updateDecryptProgress() {
        if (!mIsHandleHeader) {
            // Within a slice, 25 of 100 bytes with a slice of 10 and a base of 20 gives 0.25*10+20
            // = 22.5, reported as 22.
            mProgressTransport.updateProgress((int) ((double) mSizeWritten / (double) mTotalSizeToProcess * mProgressLimit
                            + mCurrentProgress),
                    100);
        }
    }

    @Override
    public void updateDecompressProgress(int unZipedEntryCount, int entrySize) {
        if (!mIsHandleHeader) {
            mProgressTransport.updateProgress((int) ((double) unZipedEntryCount / (double) entrySize * mProgressLimit
                            + mCurrentProgress),
                    100);
        }
    }
}
