/*
 * Selection commands an action bar can issue, either for all items or for the group at an index.
 */
package com.teltario.backuprestore;

public interface IActionBarControl {
	public boolean isHavingItems();
    public void selectAll();
    public void deSelectAll();
    
    public void selectGroupAll(int index);
    public void deSelectGroupAll(int index);
    public boolean isGroupFullCheck(int index);
}
