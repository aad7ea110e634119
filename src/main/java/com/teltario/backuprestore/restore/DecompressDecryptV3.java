/*
 * Walks the archive and returns codes the same way as DecompressDecryptV2, but uses a
 * DecompressAndDecryptUtilsV3 helper and a channel-based readData. Chosen entries are copied by
 * memory-mapping their byte range of the source and writing it to the temporary file. Skipped
 * entries are passed over by moving the channel position instead of reading their bytes. cancel
 * reaches both the inherited helper and this one.
 */
package com.teltario.backuprestore.restore;

import android.util.Log;

import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.utils.AppHeaderFile;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class DecompressDecryptV3 extends DecompressDecryptV2 {

    /**
     * Hides the inherited mDadu of the V2 type; execute here assigns only this field, so cancel
     * reaches it here.
     */
    DecompressAndDecryptUtilsV3 mDadu;

    public DecompressDecryptV3(final ArrayList<RestoreAppListAdapter.AppListItem> restoreList) {
        super(restoreList);
    }

    @Override
    public void cancel() {
        // Sets mIsCancelled and cancels the inherited helper if one exists; the next lines cancel
        // the helper in this class's field.
        super.cancel();
        if (mDadu != null) {
            mDadu.cancel();
        }
    }

    /**
     * An overload, not an override; execute here calls only this four-argument form. The copy runs
     * only when isSkip is false and dest is non-null; otherwise the call just advances the
     * position.
     */
    void readData(FileInputStream fis, String dest, int dataSize, boolean isSkip) throws IOException {
        // The channel shares its position with fis and so with dis, which is how the next header
        // parse starts right after this entry.
        FileChannel fic = fis.getChannel();
        if (!isSkip && dest != null) {
            FileOutputStream fos = new FileOutputStream(dest);
            FileChannel foc = null;
            try {
                // Maps dataSize bytes from the current position; mapping does not move the channel
                // position, hence the explicit advance below.
                MappedByteBuffer fcb = fic.map(FileChannel.MapMode.READ_ONLY, fic.position(), dataSize);
                foc = fos.getChannel();
                foc.write(fcb);
            } finally {
                if (foc != null) {
                    foc.close();
                }
                // Closed in the finally, so a failed map or write still releases the temporary
                // file.
                FileUtils.closeStream(fos);
            }
        }
        // Runs for copied and skipped entries alike; from position 100 with dataSize 5000, the
        // next header starts at 5100.
        fic.position(fic.position() + dataSize);
    }

    @Override
    public int execute(String source, String dest) {
        int ret = 103;
        // Sets this class's field only; this execute never assigns the inherited V2 helper.
        mDadu = new DecompressAndDecryptUtilsV3(false, mProgressTransport);
        mDadu.setRestoreCount(mRestoreListPkg.size());
        File sourceFile = new File(source);
        // Each entry later subtracts its header and data length, and the loop stops once this
        // reaches zero or goes below.
        long totalDataSize = sourceFile.length();
        FileInputStream fis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(source);
            dis = new DataInputStream(fis);
            AppHeaderFile appHeader = null;
            StringBuilder appDataSrcSb = new StringBuilder();
            while (totalDataSize > 0 && !mIsCancelled) {
                appHeader = AppHeaderFile.parseHeader(dis);
                // A header that cannot be parsed ends the restore with 506.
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
                    appDataSrcSb.append(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH).append(".").append(appHeader.getDataIdentifier())
                            .append("_temp");
                    // false selects the mapped copy; the skip branch passes true with a null dest.
                    readData(fis, appDataSrcSb.toString(), appHeader.getDataLength(), false);
                    // check again after read app data file
                    if (mIsCancelled) {
                        ret = -1;
                        break;
                    }
                    File folder = new File(dest + "/" + mRestoreListPkg.get(appHeader.getDataIdentifier()));
                    folder.mkdirs();
                    // ret keeps only the latest unpack result, and a cancel after unpacking
                    // replaces it with -1.
                    ret = mDadu.decryptAndUnzip(appDataSrcSb.toString(), folder.getAbsolutePath(), mPassword);
                    File appDataFile = new File(appDataSrcSb.toString());
                    // The temporary copy is removed whether or not unpacking succeeded.
                    appDataFile.delete();
                    if (mIsCancelled) {
                        ret = -1;
                        break;
                    }
                } else {
                    Log.d("DecompressDecryptV3", "skip app: " + appHeader.getDataIdentifier());
                    readData(fis, null, appHeader.getDataLength(), true);
                    // check again after skip app data file
                    if (mIsCancelled) {
                        ret = -1;
                        break;
                    }
                }
                totalDataSize -= appHeader.getDataLength();
            }
            // A cancel gives -1; exceptions give 508, 507 or 501 as in the parent class.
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
