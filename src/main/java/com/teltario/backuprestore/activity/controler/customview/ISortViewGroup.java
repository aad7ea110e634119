/*
 * Read-only access to the current sort type code of a sort header.
 */
package com.teltario.backuprestore.activity.controler.customview;

public interface ISortViewGroup {
	public int getSortType();
}
