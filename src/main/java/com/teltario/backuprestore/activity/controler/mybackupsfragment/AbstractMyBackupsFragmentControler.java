/*
 * Base for the My Backups fragment's controllers. It binds each one to the fragment and offers
 * package-private shortcuts that go through the fragment to its UI controller interface and its
 * list controller, which is how the list and UI controllers call each other.
 */
package com.teltario.backuprestore.activity.controler.mybackupsfragment;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyBackupsFragment;
import com.teltario.backuprestore.activity.controler.AbstractFragmentControler;
import com.teltario.backuprestore.activity.controler.IUIControler;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;

public abstract class AbstractMyBackupsFragmentControler extends
        AbstractFragmentControler<MainActivity2, MyBackupsFragment> {

    public AbstractMyBackupsFragmentControler(MyBackupsFragment fragment) {
        super(fragment);
    }

    IUIControler getIUIControler() {
        return getFragment().getUIControlerInterface();
    }

    /**
     * This is the same call as getIUIControler, typed as ISortViewGroup so callers can read the
     * sort type.
     */
    ISortViewGroup getISortViewGroup() {
        return getFragment().getUIControlerInterface();
    }

    ListControler getListControler() {
        return getFragment().getListControler();
    }

}
