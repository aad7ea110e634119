/*
 * Callbacks for backup and restore lifecycle events, MTP scan completion and result-state updates.
 */
package com.teltario.backuprestore;

public interface OnTaskStateChangeListener {
    public void onBackupEndClearUI();
    public void onRestoreFinished(int mResultCount);
    public void onMTPScanCompleted();
    public void onRestoreParsingHeader(boolean success);
    public void onBackupFinished();
    public void updateResultState(int mUpdateInfoStatus);
}
