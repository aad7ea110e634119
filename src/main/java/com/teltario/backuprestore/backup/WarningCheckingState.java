package com.teltario.backuprestore.backup;

import android.content.Context;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.utils.GeneralUtils;

/**
 * Last check of a backup: the backup warning (dialog 5), whose OK starts the backup. When the
 * user chose not to see the warning again, the backup starts here.
 */
public class WarningCheckingState extends CheckingState {

	public WarningCheckingState(Context c, Flow f) {
		super(c, f, State.CHECK_WARNING);
	}

	@Override
	public void process(FlowCheckingContext flowContext) {
		MainActivity2 activity = (MainActivity2) mContext;
		if (GeneralUtils.shouldSkipWarning(mContext, GeneralUtils.Function.BACKUP)) {
			activity.startBackup(false);
		} else {
			activity.showDialogs(5);
		}
	}
}
