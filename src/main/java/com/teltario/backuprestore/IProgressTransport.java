/*
 * Progress and state updates that a running task publishes.
 */
package com.teltario.backuprestore;

public interface IProgressTransport {
	public void updateProgress(int pos, int size);
	public void updateState(int stateId, String[] scVals);
	
}
