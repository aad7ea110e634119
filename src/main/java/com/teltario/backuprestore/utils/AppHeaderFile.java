package com.teltario.backuprestore.utils;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/***
 * This is the base class for app backup file headers
 */
public class AppHeaderFile {
    private static final String TAG = "AppHeaderFile";
    private static final boolean loggable = com.teltario.backuprestore.utils.GeneralUtils.DEBUG;

    private static final String MAGIC_HEADER_BEGIN = "A_App_HB";
    private static final String MAGIC_HEADER_END = "A_App_HE";

    int mVersion;
    String mData;
    int mDataLength = 0;
    int mDataIdentifier;

    private AppHeaderFile() {
    }

    /**
     * Returns null when the begin marker does not match or the version is unsupported. Throws
     * IOException from the stream, or from the V1 reader when the end marker is wrong.
     */
    public static AppHeaderFile parseHeader(DataInputStream dis) throws IOException {
        AppHeaderFile retVal = null;
        // Sized to the encoded marker length, and decoded with the same default charset, so the
        // string compare lines up byte for byte.
        byte [] buffer = new byte [MAGIC_HEADER_BEGIN.getBytes().length];
        // Read magic header string.
        dis.read(buffer, 0, buffer.length);
        String headerStr = new String(buffer);
        if (headerStr.equals(MAGIC_HEADER_BEGIN)) {
            int version = dis.readInt();
            if (loggable) {
                Log.d(TAG, "The backup file version is :" + version);
            }

            // Only version 1 has a reader, so any other version logs and yields null.
            if (version == 1) {
                retVal = new AppHeaderFileV1(dis);
            } else {
                Log.d(TAG, "This version header file is not supported yet!");
            }
        }

        return retVal;
    }

    public static AppHeaderFile createHeader() {
        return new AppHeaderFileV1();
    }

    /** Input app package name in this.
     *
     * @param appPkg  app package name
     */
    public void updateData(String appPkg) {
        mData = appPkg;
    }

    /** Input app package name in this.
     *
     * @param appPkg  app package name
     */
    public void updateData2(String appPkg) {
        mData = appPkg;
    }

    /**
     * The base class writes nothing; only AppHeaderFileV1 emits bytes.
     */
    public void writeToDataOutputStream(DataOutputStream dos) throws IOException {
        // Implemented by versioned subclasses.
    }

    public void writeToDataOutputStream2(DataOutputStream dos, String folderName) throws IOException {
        // Implemented by versioned subclasses.
    }

    /** Return the total length of the header.
     *
     * @return int
     */
    public int getHeaderLength() {
        // Must match the V1 write order. Each marker is 8 ASCII bytes, so 8 + 4 + 4 + 4 + 8 = 28
        // bytes.
        int headerLength = 0;

        byte [] magicHeaderBegin = MAGIC_HEADER_BEGIN.getBytes();
        // total length of magic header
        headerLength += magicHeaderBegin.length;

        // length of version(4 bytes) which is defined as type `int`
        headerLength += 4;

        // length of data identifier
        headerLength += 4;

        // length of data size
        headerLength += 4;

        byte [] magicHeaderEnd = MAGIC_HEADER_END.getBytes();
        // total length of magic header end
        headerLength += magicHeaderEnd.length;

        return headerLength;
    }

    /** Return data length field restored from backup file header.
     *
     * @return int
     */
    public int getDataLength() {
        return mDataLength;
    }

    /** Return data identifier.
     *
     * @return int
     */
    public int getDataIdentifier() {
        return mDataIdentifier;
    }

    /**
     * V1 layout is begin marker, version, identifier, data length, end marker. The ints are
     * big-endian as DataOutputStream writes them.
     */
    static class AppHeaderFileV1 extends AppHeaderFile {
        public AppHeaderFileV1() {
            mVersion = 1;
        }

        /**
         * Expects the stream just past the version int, which parseHeader has already read.
         */
        public AppHeaderFileV1(DataInputStream dis) throws IOException {
            mVersion = 1;

            // read the data identifier
            mDataIdentifier = dis.readInt();
            if (loggable) {
                Log.d(TAG, "data identifier: " + mDataIdentifier);
            }

            // read the data size
            mDataLength = dis.readInt();
            if (loggable) {
                Log.d(TAG, "data_length: " + mDataLength);
            }

            byte [] bufferEnd = new byte[MAGIC_HEADER_END.getBytes().length];
            dis.read(bufferEnd, 0, bufferEnd.length);

            String headerStr = new String(bufferEnd);
            if (loggable) {
                Log.d(TAG, "App Header end length: " + MAGIC_HEADER_END.getBytes().length);
                Log.d(TAG, "headerStr: " + headerStr);
            }

            if(!headerStr.equals(MAGIC_HEADER_END)) {
                throw new IOException("Cannot find magic header end.");
            }
        }

        /** Input app backup file name in this.
         * The package name between the leading "." and the ".aen" suffix is kept.
         *
         * @param appPkg  app backup file name
         */
        @Override
        public void updateData(String appPkg) {
            // For example ".pkg.name.aen" keeps "pkg.name". A null argument throws
            // NullPointerException here.
            if(!appPkg.startsWith(".") || !appPkg.endsWith(".aen")) {
                throw new IllegalArgumentException("invalid format of app backup file");
            }
            mData = appPkg.substring(1, appPkg.length() - ".aen".length());
            Log.d(TAG, "app " + mData + " header");
        }

        @Override
        public void writeToDataOutputStream(DataOutputStream dos) throws IOException {
            // get data file size
            StringBuilder sb = new StringBuilder(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);
            sb.append(".").append(mData).append(".aen");
            File f = new File(sb.toString());
            // A missing file gives 0, and sizes above Integer.MAX_VALUE are cut by the int cast.
            int dataTotalBytes = (int)f.length();

            byte [] magicHeaderBegin = MAGIC_HEADER_BEGIN.getBytes();
            byte [] magicHeaderEnd = MAGIC_HEADER_END.getBytes();

            // The write order must stay in step with the V1 reading constructor and
            // getHeaderLength.
            dos.write(magicHeaderBegin);
            dos.writeInt(mVersion);
            // use the app's package name's hashcode as the data identifier
            dos.writeInt(mData.hashCode());
            dos.writeInt(dataTotalBytes);
            dos.write(magicHeaderEnd);
        }

        /** Input app package name in this.
         * Package name is used as unique file name.
         *
         * @param appPkg  app package name
         */
        @Override
        public void updateData2(String appPkg) {
            mData = appPkg;
        }

        @Override
        public void writeToDataOutputStream2(DataOutputStream dos, String folderName) throws IOException {
            // get data file size
            StringBuilder sb = new StringBuilder(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + folderName + "/");
            // Unlike writeToDataOutputStream, this name has no leading dot and sits in the
            // folderName subfolder.
            sb.append(mData).append(".abu1");
            File f = new File(sb.toString());
            int dataTotalBytes = (int)f.length();
            byte [] magicHeaderBegin = MAGIC_HEADER_BEGIN.getBytes();
            byte [] magicHeaderEnd = MAGIC_HEADER_END.getBytes();

            dos.write(magicHeaderBegin);
            dos.writeInt(mVersion);
            // use the app's package name's hashcode as the data identifier
            dos.writeInt(mData.hashCode());
            dos.writeInt(dataTotalBytes);
            dos.write(magicHeaderEnd);
        }
    }
}
