/*
 * Records which backup flow and which check step a concrete checking state belongs to, while
 * process carries out that step against a FlowCheckingContext.
 */
package com.teltario.backuprestore.backup;

import android.content.Context;

public abstract class CheckingState {
	Flow mFlow = Flow.STANDBY;
	State mState = State.NONE;
	Context mContext;

	public CheckingState(Context c, Flow f, State s) {
		mContext = c;
		mFlow = f;
		mState = s;
	}

	public State getCurrentState() {
		return mState;
	}
	
	public Flow getCurrentFlow() {
		return mFlow;
	}
	
	public abstract void process(FlowCheckingContext flowContext);

	public enum State {
		NONE {
			@Override
			public CheckingState recreate(Context c, Flow f) {
				return null;
			}
		},
		CHECK_COPY_SPACE {
			@Override
			public CheckingState recreate(Context c, Flow f) {
				return null;
			}
		},
		CHECK_PASSWORD {
			@Override
			public CheckingState recreate(Context c, Flow f) {
				return new PasswordCheckingState(c, f);
			}
		},
		CHECK_WARNING {
			@Override
			public CheckingState recreate(Context c, Flow f) {
				return new WarningCheckingState(c, f);
			}
		};
		
		/**
		 * Rebuilds a state object for this step. NONE and CHECK_COPY_SPACE yield null, so callers
		 * must handle a missing state.
		 */
		public abstract CheckingState recreate(Context c, Flow f);
	}

	public enum Flow {
		STANDBY,
		NORMAL_BACKUP,
		QUICK_BACKUP,
		RETRY
	}

}
