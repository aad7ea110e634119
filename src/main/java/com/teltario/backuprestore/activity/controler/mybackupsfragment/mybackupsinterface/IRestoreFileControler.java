/*
 * Declares the calls a restore screen needs: selection count and size, the viewed, to-be-deleted
 * and restore file names, deletion, rename refresh and choosing the restore file.
 */
package com.teltario.backuprestore.activity.controler.mybackupsfragment.mybackupsinterface;

public interface IRestoreFileControler
{
   int restoreGetSelectedCount();

   long restoreGetRestoreFileSize();

   String restoreGetViewBackupFile();

   String restoreGetToBeDeleteFile();

   void deleteSelectedFiles();

   void renameRefresh(String name);

   String getRestoreFile();

   boolean setFileToRestore(String name);
}
