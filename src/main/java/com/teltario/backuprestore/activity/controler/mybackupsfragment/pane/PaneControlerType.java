/*
 * Base class for the backup screen's pane controlers, holding the shared UIControler. Its create
 * factory picks a one-pane or a two-pane controler from a pane mode number.
 */
package com.teltario.backuprestore.activity.controler.mybackupsfragment.pane;

import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.UIControler;

public abstract class PaneControlerType implements IFragmentControler
{
   private final UIControler mUIControler;

   public PaneControlerType(UIControler uiControler)
   {
      mUIControler = uiControler;
   }

   public static PaneControlerType create(UIControler iUIControler, int paneMode)
   {
      // Only modes 1 and 2 are accepted; 0 or any other value throws IllegalArgumentException, so
      // a caller must pass one of those two.
      switch(paneMode)
      {
         case 1:
            return new OnePaneControler(iUIControler);
         case 2:
            return new TwoPaneControler(iUIControler);
         default:
            throw new IllegalArgumentException("No fit pane value to create PaneControler!!");
      }
   }
}
