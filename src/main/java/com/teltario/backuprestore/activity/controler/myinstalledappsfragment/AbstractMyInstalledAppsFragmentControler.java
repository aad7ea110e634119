package com.teltario.backuprestore.activity.controler.myinstalledappsfragment;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.activity.controler.AbstractFragmentControler;
import com.teltario.backuprestore.activity.controler.IUIControler;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;

/**
 * Base for installed-apps controlers. Every getter reads through the fragment on each call, so it
 * reflects the fragment's current state.
 */
public abstract class AbstractMyInstalledAppsFragmentControler extends AbstractFragmentControler<MainActivity2, MyInstalledAppsFragment>
{
    /**
     * The base class of AsusBackup Installed App Fragment Controler
     * 
     * @param myInstalledAppsFragment
     *            use this to do controll
     */
    public AbstractMyInstalledAppsFragmentControler(MyInstalledAppsFragment myInstalledAppsFragment)
    {
        super(myInstalledAppsFragment);
    }

    /**
     * Get the main UI controler of the installed apps Fragment
     * 
     * @return The UIControler which used for all interaction between controler and UI
     */
    IUIControler getIUIControler()
    {
        return this.getFragment().getUIControlerInterface();
    }

    /**
     * Get the main controler of sort view group
     * 
     * @return The SortViewGroup which used for displayable
     */
    ISortViewGroup getISortViewGroup()
    {
        // This returns the same object as getIUIControler. It compiles only because that object is
        // both an IUIControler and an ISortViewGroup.
        return this.getFragment().getUIControlerInterface();
    }

    ListControler getListControler()
    {
        return this.getFragment().getListControler();
    }
}
