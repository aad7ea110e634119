// Stand-in for the maker's android.app.backup.IBackupManager: the framework's backup service interface with the six
// calls the maker's phones added. Robolectric always loads android.app.backup.IBackupManager from android-all, which
// lacks them, so the stand-in has a package of its own; AppDataCopyHelper and MainActivity2 import it from here.
// BackupManagerService implements it; Device.setUp registers it as the "backup" service.
package com.teltario.device.backup;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IBackupManager extends IInterface {

    /** Streams the apk at sourceDir over pipes[1] as one record: path length, path (destPath), mode, size, bytes. */
    boolean appBackupApkCopy(String sourceDir, String destPath, ParcelFileDescriptor[] pipes) throws RemoteException;

    /**
     * Backup (isBackup): streams srcPath over pipes[1] as typed records under destPath, ending with type 0.
     * Restore: copies srcPath into destPath itself ("old method"); nothing goes over the pipes.
     */
    boolean appBackupDataCopy(PackageInfo pkg, String srcPath, String destPath, boolean isBackup,
            ParcelFileDescriptor[] pipes) throws RemoteException;

    /** Restore ("new method"): reads the app's records from pipes[0] and writes them into the package's data. */
    boolean appBackupDataRestore(PackageInfo pkg, ParcelFileDescriptor[] pipes) throws RemoteException;

    /** Ends the current copy for pkg; the copy's status stays readable through getDataCopyResult. */
    void appBackupTearDown(PackageInfo pkg) throws RemoteException;

    /** Status of the current copy: true at its start, false once the service side fails. */
    boolean getDataCopyResult() throws RemoteException;

    /** Present only on frameworks that have appBackupDataRestore. */
    boolean hasNewRestoreMethod() throws RemoteException;

    abstract class Stub extends Binder implements IBackupManager {
        private static final String DESCRIPTOR = "com.teltario.device.backup.IBackupManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IBackupManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IBackupManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
