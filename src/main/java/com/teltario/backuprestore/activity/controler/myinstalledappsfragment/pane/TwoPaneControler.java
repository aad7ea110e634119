package com.teltario.backuprestore.activity.controler.myinstalledappsfragment.pane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.UIControler;

/**
 * Two-pane layout: it builds no view of its own and only shows the second layout.
 */
public class TwoPaneControler extends PaneControlerType {

    public TwoPaneControler(UIControler mUIControler) {
        super(mUIControler);
    }

    /**
     * Returns null; this pane adds no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Nothing
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Show layout2
        getUIControler().getFragment().getView().findViewById(R.id.layout2).setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreated(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        // Nothing to do
    }

    @Override
    public void onStop() {
        // Nothing to do
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing to save
    }
}
