/*
 * Abstract AsyncTask base that holds a replaceable Context, an IProgressTracker for callbacks and
 * an integer state id; subclasses supply the work, the IProgressTransport updates and
 * cleanupOnCancel.
 */
package com.teltario.backuprestore;

import android.content.Context;
import android.os.AsyncTask;

public abstract class GeneralAsyncTask extends AsyncTask<Void, Integer, Integer> 
	implements IProgressTransport {

	int mCurState = 0;
	public IProgressTracker mProgressTracker;
	
	Context mContext;
	
	public GeneralAsyncTask(Context context)
	{
		mContext = context;
	}
	
	public void setContext(Context context)
	{
		mContext = context;
	}
	
    public void setProgressTracker(IProgressTracker tracker)
    {
    	mProgressTracker = tracker;
    }
    
    public int getCurState()
    {
    	return mCurState;
    }
    
    public void setCurState(int stateId)
    {
    	mCurState = stateId;
    }
    
	public abstract void cleanupOnCancel();
}
