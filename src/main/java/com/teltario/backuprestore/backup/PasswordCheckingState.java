package com.teltario.backuprestore.backup;

import android.content.Context;

import com.teltario.backuprestore.activity.MainActivity2;

/**
 * Asks for the backup password (dialog 4). Its OK sets the password and continues with the
 * warning state, which is set before the dialog shows.
 */
public class PasswordCheckingState extends CheckingState {

	public PasswordCheckingState(Context c, Flow f) {
		super(c, f, State.CHECK_PASSWORD);
	}

	@Override
	public void process(FlowCheckingContext flowContext) {
		flowContext.changeState(new WarningCheckingState(mContext, mFlow));
		((MainActivity2) mContext).showDialogs(4);
	}
}
