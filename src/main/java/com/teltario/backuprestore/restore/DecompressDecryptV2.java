/*
 * Restores chosen apps from one backup archive made of back-to-back entries, each a parsed header
 * followed by that app's data bytes. The constructor maps the hash code of each chosen package
 * name to the name. execute walks the archive through one stream. Each matching entry is copied to
 * a temporary file, decrypted and unzipped by a DecompressAndDecryptUtilsV2 into a folder named
 * after the package, and then deleted; other entries are read and dropped. cancel sets the flag
 * every stage checks and forwards to the helper that execute creates.
 */
package com.teltario.backuprestore.restore;

import android.util.Log;

import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.utils.AppHeaderFile;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DecompressDecryptV2 extends AbstractDecompressDecrypt {
    /**
     * Keyed by the package name's hashCode, which headers carry as their data identifier; two
     * names with the same hash keep only the later one.
     */
    final HashMap<Integer, String> mRestoreListPkg;

    /**
     * Created by execute, so a cancel before execute only sets the flag.
     */
    DecompressAndDecryptUtilsV2 mDadu;

    public DecompressDecryptV2(final ArrayList<RestoreAppListAdapter.AppListItem> restoreList) {
        mRestoreListPkg = new HashMap<Integer, String>();
        for (RestoreAppListAdapter.AppListItem app : restoreList) {
            mRestoreListPkg.put(app.getPackage().hashCode(), app.getPackage());
        }
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        if (mDadu != null) {
            mDadu.cancel();
        }
    }

    /**
     * Reads dataSize bytes in chunks of at most 2048 and writes them to dest when it is non-null,
     * so a null dest only moves the stream past the entry. For 5000 bytes the chunks are 2048,
     * 2048 and 904, and dataSizeRead goes 5000, 2952, 904, 0. A cancel or end of stream stops the
     * loop early, and dest is closed either way.
     */
    void readData(FileInputStream fis, String dest, int dataSize) throws IOException {
        FileOutputStream fos = null;
        if (dest != null) {
            fos = new FileOutputStream(dest);
        }
        int buffSize = dataSize >= 2048 ? 2048 : dataSize;
        int count = 0;
        byte[] buffer = new byte[buffSize];
        int dataSizeRead = dataSize;
        try {
            while (dataSizeRead > 0) {
                count = fis.read(buffer, 0, buffSize);
                if (count == -1 || mIsCancelled) {
                    break;
                }
                if (fos != null) {
                    fos.write(buffer, 0, count);
                }
                dataSizeRead -= buffSize;
                buffSize = dataSizeRead >= 2048 ? 2048 : dataSizeRead;
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    @Override
    public int execute(String source, String dest) {
        // Returned unchanged when the loop never runs, as for an empty source file or a cancel
        // before the start.
        int ret = 103;
        mDadu = new DecompressAndDecryptUtilsV2(false, mProgressTransport);
        mDadu.setRestoreCount(mRestoreListPkg.size());
        File sourceFile = new File(source);
        // Counts the bytes still to walk; each entry subtracts its header and data length.
        long totalDataSize = sourceFile.length();
        FileInputStream fis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(source);
            // Headers are parsed through dis and data is read from fis directly; they share one
            // position because dis wraps fis.
            dis = new DataInputStream(fis);
            AppHeaderFile appHeader = null;
            StringBuilder appDataSrcSb = new StringBuilder();
            while (totalDataSize > 0 && !mIsCancelled) {
                appHeader = AppHeaderFile.parseHeader(dis);
                // A null from parseHeader means the header could not be read, so the streams are
                // closed and 506 is returned at once.
                if (appHeader == null) {
                    dis.close();
                    fis.close();
                    // malformed header
                    return 506;
                }
                // check again after read header file
                if (mIsCancelled) {
                    ret = -1;
                    break;
                }
                totalDataSize -= appHeader.getHeaderLength();
                if (mRestoreListPkg.containsKey(appHeader.getDataIdentifier())) {
                    appDataSrcSb.delete(0, appDataSrcSb.length());
                    // Temporary name is the backup location path, ".", the identifier and "_temp",
                    // rebuilt for each entry.
                    appDataSrcSb.append(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH).append(".").append(appHeader.getDataIdentifier())
                            .append("_temp");
                    readData(fis, appDataSrcSb.toString(), appHeader.getDataLength());
                    // check again after read app data file
                    if (mIsCancelled) {
                        ret = -1;
                        break;
                    }
                    File folder = new File(dest + "/" + mRestoreListPkg.get(appHeader.getDataIdentifier()));
                    folder.mkdirs();
                    // ret holds only the most recent unpack result, so the returned value reflects
                    // the last restored app.
                    ret = mDadu.decryptAndUnzip(appDataSrcSb.toString(), folder.getAbsolutePath(), mPassword);
                    File appDataFile = new File(appDataSrcSb.toString());
                    // Removed after the unpack attempt whatever its result.
                    appDataFile.delete();
                    if (mIsCancelled) {
                        ret = -1;
                        break;
                    }
                } else {
                    Log.d("DecompressDecryptV2", "skip app: " + appHeader.getDataIdentifier());
                    readData(fis, null, appHeader.getDataLength());
                    // check again after skip app data file
                    if (mIsCancelled) {
                        ret = -1;
                        break;
                    }
                }
                totalDataSize -= appHeader.getDataLength();
            }
            // -1 means cancelled; exceptions map to 508 for a missing source, 507 for other I/O
            // errors and 501 for anything else.
            return ret;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 508;
        } catch (IOException e) {
            e.printStackTrace();
            return 507;
        } catch (Exception e) {
            e.printStackTrace();
            return 501;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
