package com.teltario.backuprestore.backup;

import android.content.Context;

import com.teltario.backuprestore.BackupAsyncTask;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.io.File;

/**
 * First check of a backup: room on the copy-to storage (dialog 28, or 38 for a quick backup),
 * then a backup folder of the same name (dialog 7). The following state is set before a dialog
 * shows, so this state is never the one to be recreated. A retry has no following state: it
 * starts the backup here, or dialog 28 starts it (its previous dialog is the retry dialog 32).
 */
public class CopySpaceCheckingState extends CheckingState {
	long mFileSize;

	public CopySpaceCheckingState(Context c, Flow f, long fileSize) {
		super(c, f, State.CHECK_COPY_SPACE);
		mFileSize = fileSize;
	}

	@Override
	public void process(FlowCheckingContext flowContext) {
		final MainActivity2 activity = (MainActivity2) mContext;
		final BackupAsyncTask.BackupData data = activity.backupGetBackupData();

		if (mFlow == Flow.RETRY) {
			flowContext.changeState(null);
		} else {
			flowContext.changeState(new PasswordCheckingState(mContext, mFlow));
		}

		if (data.getIsDuplicate()) {
			long needed = mFileSize;
			if (GeneralUtils.getStorageFromPath(data.getCopyPath()).contains(GeneralUtils.INTERNAL_PATH)) {
				// requires 3*filesize for backup in internal
				needed *= 3L;
			}
			if (GeneralUtils.getStorageFreeSpace(data.getCopyPath()) < needed) {
				activity.showDialogs((mFlow == Flow.QUICK_BACKUP) ? 38 : 28);
				return;
			}
		}

		if (mFlow == Flow.RETRY) {
			// the retry name is already chosen so that no such backup exists
			activity.startBackup(false);
			return;
		}

		File internal = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + data.getName());
		File external = new File(data.getCopyPath() + "/" + data.getName());
		if (internal.exists() || (data.getIsDuplicate() && external.exists())) {
			activity.showDialogs(7);
			return;
		}

		flowContext.nextState();
	}
}
