/*
 * Restores a backup file in two steps. It decrypts the file with an AES key derived from a
 * password into a hidden temporary file, then unzips that file into a target directory.
 * decryptAndUnzip drives the sequence and maps the outcome to an integer code. decrypt and unZip
 * update the shared size and counter fields and call the abstract progress hooks, which subclasses
 * turn into percentage updates. cancel sets a flag that the copy loops check between chunks and
 * between entries, so work stops at the next check rather than at once.
 */
package com.teltario.backuprestore.restore;

import android.util.Log;

import com.teltario.backuprestore.IProgressTransport;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractDecompressAndDecryptUtils {
    /**
     * Subclasses send their progress updates through this transport.
     */
    IProgressTransport mProgressTransport;
    // Size of the file currently being processed
    long mTotalSizeToProcess = 0L;
    // The total size that has be decryped
    long mSizeWritten = 0L;
    // If cancel button is pressed
    boolean mIsCancelled = false;
    // If a header is being handled; no progress is reported then
    boolean mIsHandleHeader = false;

    public AbstractDecompressAndDecryptUtils(boolean isHandleHeader, IProgressTransport progressTransport) {
        mProgressTransport = progressTransport;
        mIsHandleHeader = isHandleHeader;
    }

    public void cancel() {
        mIsCancelled = true;
    }

    /**
     * Returns -1 when cancelled during decryption and 103 after decrypt and unzip complete; a
     * cancel during unzip still yields 103. A BadPaddingException gives 405 when a header is
     * handled and 505 otherwise, and any other exception gives 501.
     */
    public int decryptAndUnzip(String srcFilePath, String destFilePath, String psw) {
        Key privateKey = generateKey(psw);
        // The temp path is the source path with a dot put before the file name, unless the name
        // already starts with one, plus "_temp". For example, /sdcard/bk/app.zip becomes
        // /sdcard/bk/.app.zip_temp, while /sdcard/bk/.app becomes /sdcard/bk/.app_temp. With no
        // slash, index is -1 and the dot goes at the front.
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
                Log.d("AbstractDecompressAndDecryptUtils", "decrypt from: " + srcFilePath + " to: " + temp.getAbsolutePath());
            }
            decrypt(srcFilePath, temp.getAbsolutePath(), privateKey);
            if (mIsCancelled) {
                // Cancelled
                result = -1;
            } else {
                if (GeneralUtils.DEBUG) {
                    Log.d("AbstractDecompressAndDecryptUtils", "decompress to: " + destFilePath);
                }
                // Success
                unZip(destFilePath, temp.getAbsolutePath());
                // The temp file is removed here only on success; after a cancel or an exception it
                // is left for deleteOnExit.
                temp.delete();
                result = 103;
            }
        } catch (BadPaddingException ex) {
            ex.printStackTrace();
            result = mIsHandleHeader ? 405 : 505;
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 501;
        }
        return result;
    }


    // Generate the key with the password
    public Key generateKey(String userPwd) {
        // The generator is seeded with the password bytes before generating the 128-bit key, so
        // the key is derived from the password. On any exception the trace is printed and null is
        // returned; decrypt then fails on getEncoded(), and decryptAndUnzip reports 501.
        SecretKey key = null;
        try {
            KeyGenerator kg = null;
            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            sr.setSeed(userPwd.getBytes());
            kg = KeyGenerator.getInstance("AES");
            kg.init(128, sr);
            key = kg.generateKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }


    /**
     * Builds an AES/CBC/PKCS5Padding cipher from the password for the given mode. The 128-bit key
     * encodes to 16 bytes, which matches the AES block size that CBC requires of the IV.
     */
    Cipher createCipher(int encryptMode, String psw) throws Exception {
        String alg = "AES/CBC/PKCS5Padding";

        Key privateKey = generateKey(psw);
        Cipher cipher = Cipher.getInstance(alg);
        SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        // The key bytes double as the IV
        IvParameterSpec spec = new IvParameterSpec(privateKey.getEncoded());
        cipher.init(encryptMode, privateKey, spec, sr);

        return cipher;
    }

    /**
     * Stream variant: every byte read goes through one CipherOutputStream, so padding is handled
     * once, when the stream is closed.
     */
    public void decrypt(String srcFile, String destFile, String psw) throws Exception {

        File file = new File(srcFile);
        if (GeneralUtils.DEBUG) {
            Log.d("AbstractDecompressAndDecryptUtils", "size of srcFile to decrypt: " + file.length());
        }
        mTotalSizeToProcess = file.length();

        DataInputStream dis = new DataInputStream(
                new BufferedInputStream(new FileInputStream(srcFile)));

        CipherOutputStream cos = new CipherOutputStream(new BufferedOutputStream(
                new FileOutputStream(destFile)), createCipher(Cipher.DECRYPT_MODE, psw));

        // Progress counts encrypted bytes read against the source file length; for example, 4096
        // of 8192 bytes gives a ratio of 0.5. mSizeWritten is reset to 0 afterwards, so the next
        // file starts from zero.
        byte[] b = new byte[2048];
        int writeCount = 0;
        while ((writeCount = dis.read(b)) != -1) {
            if (mIsCancelled) {
                Log.d("AbstractDecompressAndDecryptUtils", "It is cancelled, stop decrypting");
                break;
            }
            mSizeWritten += writeCount;

            updateDecryptProgress();

            cos.write(b, 0, writeCount);
        }
        mSizeWritten = 0;
        cos.close();
        dis.close();
    }


    /**
     * Chunk variant: reads up to 2064 bytes at a time and finishes the cipher on each chunk,
     * writing each chunk's plaintext straight to the file.
     */
    public void decrypt(String srcFile, String destFile, Key privateKey)
            throws Exception {
        SecureRandom sr;
        sr = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        Cipher ciphers = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec spec = new IvParameterSpec(privateKey.getEncoded());

        File file = new File(srcFile);
        if (GeneralUtils.DEBUG) {
            Log.d("AbstractDecompressAndDecryptUtils", "size of srcFile to decrypt: " + file.length());
        }
        mTotalSizeToProcess = file.length();

        ciphers.init(Cipher.DECRYPT_MODE, privateKey, spec, sr);
        FileInputStream fis = new FileInputStream(srcFile);
        DataInputStream dis = new DataInputStream(fis);
        FileOutputStream fos = new FileOutputStream(destFile);

        byte[] b = new byte[2064];

        int writeCount = 0;

        // Each chunk of the source file is decrypted on its own
        while ((writeCount = dis.read(b)) != -1) {
            if (mIsCancelled) {
                Log.d("AbstractDecompressAndDecryptUtils", "It is cancelled, stop decrypting");
                break;
            }
            mSizeWritten += writeCount;
            updateDecryptProgress();
            // doFinal returns this chunk's plaintext and resets the cipher to its initialized
            // state, so each chunk starts again from the same key and IV; a wrong key shows up
            // here as an exception such as BadPaddingException.
            fos.write(ciphers.doFinal(b, 0, writeCount));
        }
        mSizeWritten = 0;
        fos.close();
        dis.close();
        fis.close();
    }

    public abstract void updateDecryptProgress();

    /**
     * Creates the target directory and its parents, then extracts every entry. mTotalSizeToProcess
     * is set to the zip's size, but decompress progress is reported by entry count.
     */
    public void unZip(String directory, String zipFile) throws Exception {
        File zipFileToUnzip = new File(zipFile);
        mTotalSizeToProcess = zipFileToUnzip.length();
        LogUtils.showLog("AbstractDecompressAndDecryptUtils", "mFileToUnzipSize: " + mTotalSizeToProcess);
        ZipFile zf = new ZipFile(zipFile);
        File f = new File(directory);
        f.mkdirs();
        fileUnZip(zf, f);
        zf.close();
    }

    /**
     * Each entry's canonical path must equal the target directory or lie under it, else an
     * IOException stops extraction. For example, with base /data/x the entry "../y" resolves to
     * /data/y and is rejected. File entries are copied in 2048-byte chunks; directory entries only
     * get directories made. Progress is reported after each entry as (entries done, total
     * entries), and a cancel stops before the next entry.
     */
    private void fileUnZip(ZipFile zf, File file) throws Exception {
        int entrySize = zf.size();
        int unZipedEntryCount = 0;
        String basePath = file.getCanonicalPath();
        Enumeration<? extends ZipEntry> e = zf.entries();
        while (e.hasMoreElements()) {
            ZipEntry zip = e.nextElement();
            String name = zip.getName();
            File f = new File(file.getAbsolutePath() + "/" + name);
            String entryPath = f.getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new IOException("Zip entry is outside of the target directory: " + name);
            }
            if (zip.isDirectory() == false) {
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                byte[] b = new byte[2048];
                InputStream zis = zf.getInputStream(zip);
                int writeCount = 0;

                while ((writeCount = zis.read(b)) != -1) {
                    if (mIsCancelled) {
                        Log.d("AbstractDecompressAndDecryptUtils", "It is cancelled, stop decompressing");
                        break;
                    }
                    fos.write(b, 0, writeCount);
                }
                fos.close();
                zis.close();
            } else {
                f.mkdirs();
            }

            unZipedEntryCount++;
            updateDecompressProgress(unZipedEntryCount, entrySize);

            if (mIsCancelled) {
                Log.d("AbstractDecompressAndDecryptUtils", "It is cancelled, stop decompressing");
                break;
            }
        }
        zf.close();
    }

    public abstract void updateDecompressProgress(int unZipedEntryCount, int entrySize);

}
