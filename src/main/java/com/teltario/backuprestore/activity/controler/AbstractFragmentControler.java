/*
 * Holds one fragment for a controller and derives the host activity, context, loader manager and
 * content resolver from it on each call, caching none of them.
 */
package com.teltario.backuprestore.activity.controler;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;

public abstract class AbstractFragmentControler<MainActivityClass extends Activity, FragmentClass extends Fragment> {
	private final FragmentClass mFragment;

	public AbstractFragmentControler(FragmentClass fragment) {
		mFragment = fragment;
	}

	public FragmentClass getFragment() {
		return mFragment;
	}

	/**
	 * The cast is unchecked and erased, so a wrong activity type fails only where the caller uses
	 * the result; Fragment.getActivity returns null while the fragment is detached.
	 */
	@SuppressWarnings("unchecked")
	protected MainActivityClass getActivity() {
		return (MainActivityClass) getFragment().getActivity();
	}

	protected Context getContext() {
		return getActivity();
	}

	protected LoaderManager getLoaderManager() {
		return getFragment().getLoaderManager();
	}

	protected ContentResolver getContentResolver() {
		return getActivity().getContentResolver();
	}
}
