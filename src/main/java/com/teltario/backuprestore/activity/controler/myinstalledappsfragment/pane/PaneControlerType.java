/*
 * Base for the pane controllers. create picks the one-pane or two-pane subclass from a number, and
 * each instance keeps the UIControler it was given so subclasses can reach it.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment.pane;

import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.UIControler;

public abstract class PaneControlerType implements IFragmentControler {

	private final UIControler mUIControler;

	public PaneControlerType(UIControler mUIControler) {
		super();
		this.mUIControler = mUIControler;
	}

	/**
	 * Only 1 and 2 are valid: 1 gives OnePaneControler, 2 gives TwoPaneControler, and any other
	 * value throws IllegalArgumentException.
	 */
	public static PaneControlerType create(UIControler uiControler, final int usePane) {
		final PaneControlerType ret;
		switch (usePane) {
			case 1: {
				ret = new OnePaneControler(uiControler);
				break;
			}
			case 2: {
				ret = new TwoPaneControler(uiControler);
				break;
			}
			default:
				throw new IllegalArgumentException("No fit pane value to create PaneControler!!");
		}
		return ret;
	}

	/**
	 * Package-private, so only the pane subclasses in this package use it.
	 */
	UIControler getUIControler() {
		return mUIControler;
	}
}
