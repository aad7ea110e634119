package com.teltario.backuprestore.backup;

import android.content.Context;

import java.util.HashMap;

/**
 * Holds the current state of the checks that run before a backup starts. Each state sets the
 * state that follows it before it shows its dialog, so a dialog's "continue" (nextState) always
 * goes on from the right place, also after the activity was recreated.
 */
public class FlowCheckingContext {
	Context mContext;
	CheckingState mCurrentState;

	public FlowCheckingContext(Context c) {
		mContext = c;
	}

	public void changeState(CheckingState state) {
		mCurrentState = state;
	}

	/**
	 * Runs the current state. Does nothing when there is none.
	 */
	public void nextState() {
		if (mCurrentState != null) {
			mCurrentState.process(this);
		}
	}

	public CheckingState getCurrentState() {
		return mCurrentState;
	}

	/**
	 * Puts the ordinals of the current state and flow under "backup_flow_state" and
	 * "backup_flow". Nothing is put when there is no current state.
	 */
	public void retainState(HashMap<String, Object> map) {
		if (mCurrentState != null) {
			map.put("backup_flow_state", mCurrentState.getCurrentState().ordinal());
			map.put("backup_flow", mCurrentState.getCurrentFlow().ordinal());
		}
	}

	/**
	 * Rebuilds the current state from the ordinals written by retainState or onSaveInstanceState.
	 * -1 stands for no state.
	 */
	public void handleRetainedState(int state, int flow) {
		if (state < 0 || flow < 0) {
			mCurrentState = null;
			return;
		}
		mCurrentState = CheckingState.State.values()[state].recreate(mContext,
				CheckingState.Flow.values()[flow]);
	}

	public void clear() {
		mCurrentState = null;
	}
}
