/*
 * UI actions: show a dialog, toggle header-parsing progress, set check-all, and show the empty
 * view when needed.
 */
package com.teltario.backuprestore.activity.controler;

public interface IUIControler {
	void displayDialog(int dialog, String fragmentId);

	void turnOnHeaderParsingProgress(boolean turnOn);

	void setCheckAll(boolean checkAll);

	void displayEmptyViewIfNeeded(int displayCount);
}
