/*
 * Keeps V2's progress slices and result codes, but decrypts through the password overload. That
 * overload streams all bytes through one cipher instead of finishing each chunk separately, so no
 * key is built up front here.
 */
package com.teltario.backuprestore.restore;

import android.util.Log;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.File;

import javax.crypto.BadPaddingException;

public class DecompressAndDecryptUtilsV3 extends DecompressAndDecryptUtilsV2 {
    public DecompressAndDecryptUtilsV3(boolean isHandleHeader, IProgressTransport progressTransport) {
        super(isHandleHeader, progressTransport);
    }

    /**
     * Uses the same hidden temp path rule as the base class: a dot before the file name and a
     * "_temp" suffix.
     */
    @Override
    public int decryptAndUnzip(String srcFilePath, String destFilePath, String psw) {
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
                Log.d("DecompressAndDecryptV3", "decrypt from: " + srcFilePath + " to: " + temp.getAbsolutePath());
            }
            // Decrypt as a stream with a cipher built from the password
            decrypt(srcFilePath, temp.getAbsolutePath(), psw);
            // Advances one slice after decryption so decompress progress continues from where
            // decrypt progress stopped.
            mCurrentProgress += mProgressLimit;

            if (mIsCancelled) {
                // Cancelled
                result = -1;
            } else {
                if (GeneralUtils.DEBUG) {
                    Log.d("DecompressAndDecryptV3", "decompress to: " + destFilePath);
                }
                // Success
                unZip(destFilePath, temp.getAbsolutePath());
                temp.delete();
                // The second slice completes this file's share, leaving mCurrentProgress as the
                // starting point for the next file.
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
            // Removes the temp file on every outcome, including cancel and exceptions.
            temp.delete();
        }

        return result;
    }
}
