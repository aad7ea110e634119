/*
 * Receives task progress: header length and version, per-package success, progress steps, header
 * parsing and final status.
 */
package com.teltario.backuprestore;

public interface IProgressTracker {
	void updateHeaderLength(int lens);
	void updateHeaderVersion(int version);
	void updateResultMap(String pkgname,
			Boolean isBackupSuccess);
	public void onCompleted(int status);
	public void onProgress(int current, int pkgName, String name);
	public void OnRestoreParsingHeader(boolean isBackup);
	
	
}
