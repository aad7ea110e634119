/*
 * Callbacks an implementer supplies for updating or finishing an action bar.
 */
package com.teltario.backuprestore;

public interface UpdateActionBarListener {

	void onActionBarUpdate();
	
	void onActionBarFinished();
	
	void onActionBarClearAndFinish();
	
	void onMenuActionBarUpdate();
}
