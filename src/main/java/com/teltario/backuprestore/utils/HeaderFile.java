package com.teltario.backuprestore.utils;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/***
 * This is the base class for backup file headers. The header carries the encrypted zip of the
 * backed up apps' icons and infos (the meta data) in front of the app entries.
 */
public class HeaderFile {
    private static final String TAG = "HeaderFile";
    private static final boolean loggable = com.teltario.backuprestore.utils.GeneralUtils.DEBUG;

    private static final String MAGIC_HEADER_BEGIN = "A_Bak_HB";
    private static final String MAGIC_HEADER_END = "A_Bak_HE";

    int mVersion;
    File mMetaData;
    int mMetaDataLength = 0;

    private HeaderFile() {
    }

    /**
     * Returns null when the begin marker does not match or the version is unsupported. The meta
     * data is written to GeneralUtils.RESTORE_HEADER_TO_BE_PARSE_PATH. Throws IOException from the
     * streams, or from the V4 reader when the end marker is wrong.
     */
    public static HeaderFile parseHeader(DataInputStream dis) throws IOException {
        HeaderFile retVal = null;
        byte [] buffer = new byte [MAGIC_HEADER_BEGIN.getBytes().length];
        // Read magic header string.
        dis.read(buffer, 0, buffer.length);
        String headerStr = new String(buffer);
        if (headerStr.equals(MAGIC_HEADER_BEGIN)) {
            int version = dis.readInt();
            if (loggable) {
                Log.d(TAG, "The backup file version is :" + version);
            }

            if (version == 4 || version == 3) {
                // Version 3 has the same layout; the version it keeps picks its extractor.
                retVal = new HeaderFileV4(dis);
                retVal.mVersion = version;
            } else {
                Log.d(TAG, "This version header file is not supported yet!");
            }
        }

        return retVal;
    }

    public static HeaderFile createHeader() {
        return new HeaderFileV4();
    }

    /** Input the encrypted meta data file in this.
     *
     * @param metaData  encrypted zip of the header folder
     */
    public void updateMetaData(File metaData) {
        mMetaData = metaData;
        mMetaDataLength = (int) metaData.length();
    }

    /**
     * The base class writes nothing; only HeaderFileV4 emits bytes.
     */
    public void writeToDataOutputStream(DataOutputStream dos) throws IOException {
        // Implemented by versioned subclasses.
    }

    /** Return the total length of the header, which is where the app entries begin.
     *
     * @return int
     */
    public int getHeaderLength() {
        // Must match the V4 write order: 8 + 4 + 4 + meta data length + 8 bytes.
        int headerLength = 0;

        byte [] magicHeaderBegin = MAGIC_HEADER_BEGIN.getBytes();
        // total length of magic header
        headerLength += magicHeaderBegin.length;

        // length of version(4 bytes) which is defined as type `int`
        headerLength += 4;

        // length of meta data size
        headerLength += 4;

        // the meta data itself
        headerLength += mMetaDataLength;

        byte [] magicHeaderEnd = MAGIC_HEADER_END.getBytes();
        // total length of magic header end
        headerLength += magicHeaderEnd.length;

        return headerLength;
    }

    /** Return the version of the backup file, which decides how its app entries are extracted.
     *
     * @return int
     */
    public int getHeaderVersion() {
        return mVersion;
    }

    /**
     * V4 layout is begin marker, version, meta data length, meta data, end marker. The ints are
     * big-endian as DataOutputStream writes them.
     */
    static class HeaderFileV4 extends HeaderFile {
        public HeaderFileV4() {
            mVersion = 4;
        }

        /**
         * Expects the stream just past the version int, which parseHeader has already read.
         */
        public HeaderFileV4(DataInputStream dis) throws IOException {
            mVersion = 4;

            // read the meta data size
            mMetaDataLength = dis.readInt();
            if (loggable) {
                Log.d(TAG, "meta_data_length: " + mMetaDataLength);
            }

            // copy the meta data to where the restore parses it
            mMetaData = new File(GeneralUtils.RESTORE_HEADER_TO_BE_PARSE_PATH);
            FileUtils.mkdirs(mMetaData.getParent());
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(mMetaData);
                byte bb[] = new byte[2048];
                int remain = mMetaDataLength;
                while (remain > 0) {
                    int count = Math.min(remain, bb.length);
                    dis.readFully(bb, 0, count);
                    fos.write(bb, 0, count);
                    remain -= count;
                }
            } finally {
                FileUtils.closeStream(fos);
            }

            byte [] bufferEnd = new byte[MAGIC_HEADER_END.getBytes().length];
            dis.read(bufferEnd, 0, bufferEnd.length);

            String headerStr = new String(bufferEnd);
            if (loggable) {
                Log.d(TAG, "headerStr: " + headerStr);
            }

            if(!headerStr.equals(MAGIC_HEADER_END)) {
                throw new IOException("Cannot find magic header end.");
            }
        }

        @Override
        public void writeToDataOutputStream(DataOutputStream dos) throws IOException {
            byte [] magicHeaderBegin = MAGIC_HEADER_BEGIN.getBytes();
            byte [] magicHeaderEnd = MAGIC_HEADER_END.getBytes();

            // The write order must stay in step with the V4 reading constructor and
            // getHeaderLength.
            dos.write(magicHeaderBegin);
            dos.writeInt(mVersion);
            dos.writeInt(mMetaDataLength);

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mMetaData);
                byte bb[] = new byte[2048];
                int count;
                while ((count = fis.read(bb)) != -1) {
                    dos.write(bb, 0, count);
                }
            } finally {
                FileUtils.closeStream(fis);
            }

            dos.write(magicHeaderEnd);
        }
    }
}
