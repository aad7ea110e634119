/*
 * Base for pane layout controllers. Each holds the UIControler it was built with and reaches it
 * through a package-private getter, while the static factory turns a pane count into a concrete
 * subclass.
 */
package com.teltario.backuprestore.activity.controler.mainfunctionfragment.pane;

import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.UIControler;

public abstract class PaneControlerType
        implements
            IFragmentControler {

    private final UIControler mUIControler;

    public PaneControlerType(UIControler controler) {
        mUIControler = controler;
    }

    public static PaneControlerType create(UIControler uiControler, int usePane) {
        // 1 gives OnePaneControler and 2 gives TwoPaneControler; any other value, such as 0 or 3,
        // throws IllegalArgumentException.
        switch (usePane) {
            case 1:
                return new OnePaneControler(uiControler);
            case 2:
                return new TwoPaneControler(uiControler);
            default:
                throw new IllegalArgumentException(
                        "No fit pane value to create PaneControler!!");
        }
    }

    UIControler getUIControler() {
        return mUIControler;
    }

}
