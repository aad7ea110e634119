/*
 * A parcelable record for one row of a backup list: either a file (id, path, name, timestamp,
 * size) or a header row whose title is kept in fileName, each with a checked flag. writeToParcel
 * and CREATOR.createFromParcel must write and read the fields in exactly the same order, and
 * booleans travel as ints.
 */
package com.teltario.backuprestore.activity;

import android.os.Parcel;
import android.os.Parcelable;

public class BackupFile implements Parcelable{

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format; createFromParcel reads in this same sequence, so
        // any field change must be made in both places.
        dest.writeLong(fileId);
        dest.writeString(filePath);
        dest.writeString(fileName);
        dest.writeLong(fileTimeStamp);
        dest.writeLong(fileSize);
        dest.writeInt(isHeader ? 1 : 0);
        dest.writeInt(isChecked ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<BackupFile> CREATOR = new Creator<BackupFile>() {

        @Override
        public BackupFile[] newArray(int size) {
            return new BackupFile[size];
        }

        @Override
        public BackupFile createFromParcel(Parcel source) {
            BackupFile item = new BackupFile();
            item.fileId = source.readLong();
            item.filePath = source.readString();
            item.fileName = source.readString();
            item.fileTimeStamp = source.readLong();
            item.fileSize = source.readLong();
            // Only 1 reads back as true; any other int gives false.
            item.isHeader = source.readInt() == 1 ? true : false ;
            item.isChecked = source.readInt() == 1 ? true : false;
            return item;
        }
    };
    public long fileId = -1;
    public String filePath = null;
    public String fileName = null;
    public long fileTimeStamp = 0;
    public long fileSize = 0;
    public boolean isHeader = false;
    public boolean isChecked = false;

    /**
     * Used only by CREATOR, which then fills every field from the parcel.
     */
    private BackupFile() {}

    /**
     * A header row keeps fileId at -1 and zero timestamp and size; its title goes in fileName.
     */
    public BackupFile(boolean _isHeader, String headerTitle) {
        isHeader = _isHeader;
        fileName = headerTitle;
    }
}
