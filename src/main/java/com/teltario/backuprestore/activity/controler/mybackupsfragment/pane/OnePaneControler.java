/*
 * Gives the single-pane backups list a pane controller that adds no behaviour. onCreateView
 * returns null, so the pane adds no view. onSaveInstanceState writes nothing, so onCreated and
 * onActivityCreated have nothing to restore, and the calls may come in any order.
 */
package com.teltario.backuprestore.activity.controler.mybackupsfragment.pane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.backuprestore.activity.controler.mybackupsfragment.UIControler;

/**
 * Single-pane layout of the backups list: the layout needs no pane handling, so every
 * callback does nothing.
 */
public class OnePaneControler extends PaneControlerType
{
   /**
    * Keeps no fields of its own; the UIControler is only handed to the base class.
    */
   public OnePaneControler(UIControler uiControler)
   {
      super(uiControler);
   }

   @Override
   public void onCreated(Bundle savedInstanceState)
   {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      return null;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
   }

   @Override
   public void onStart()
   {
   }

   @Override
   public void onStop()
   {
   }
}
