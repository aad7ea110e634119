/*
 * Lifecycle callbacks a fragment forwards to its controller, named after the matching fragment
 * methods, from creation and view inflation through state saving, start and stop.
 */
package com.teltario.backuprestore.activity.controler;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IFragmentControler {
	public void onCreated(Bundle savedInstanceState);

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	public void onActivityCreated(Bundle savedInstanceState);

	public void onSaveInstanceState(Bundle outState);

	public void onStart();

	public void onStop();
}
