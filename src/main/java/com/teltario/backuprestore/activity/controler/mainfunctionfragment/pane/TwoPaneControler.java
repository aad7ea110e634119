/*
 * Two-pane variant for the main function fragment. Its only work is in onActivityCreated, where it
 * makes the right-hand container visible; it builds no view, saves nothing and ignores start and
 * stop.
 */
package com.teltario.backuprestore.activity.controler.mainfunctionfragment.pane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.UIControler;

/**
 * Two-pane layout: it only shows the right-hand container, and its other lifecycle callbacks do
 * nothing.
 */
public class TwoPaneControler extends PaneControlerType {

	public TwoPaneControler(UIControler controler) {
		super(controler);
	}

	@Override
	public void onCreated(Bundle savedInstanceState) {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		return null;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after the fragment's view exists. That view must contain
        // main_function_right_container, since the lookup result is used without a null check.
        View rightContainer = getUIControler().getFragment().getView()
                .findViewById(R.id.main_function_right_container);
        rightContainer.setVisibility(View.VISIBLE);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

}
