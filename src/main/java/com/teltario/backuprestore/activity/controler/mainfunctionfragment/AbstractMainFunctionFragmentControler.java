/*
 * Fixes the generic controller base to MainActivity2 and MainFunctionFragment, so subclasses get
 * those types from getActivity and getFragment without casting.
 */
package com.teltario.backuprestore.activity.controler.mainfunctionfragment;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MainFunctionFragment;
import com.teltario.backuprestore.activity.controler.AbstractFragmentControler;

public abstract class AbstractMainFunctionFragmentControler extends AbstractFragmentControler<MainActivity2, MainFunctionFragment> {
	public AbstractMainFunctionFragmentControler(MainFunctionFragment fragment) {
		super(fragment);
	}
}
