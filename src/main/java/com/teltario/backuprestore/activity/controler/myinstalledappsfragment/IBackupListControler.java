/*
 * One type for a list controler that acts as action bar control, fragment lifecycle controler and
 * backup-app controler at once.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment;

import com.teltario.backuprestore.IActionBarControl;
import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface.IBackupAppControler;

public interface IBackupListControler
        extends
            IActionBarControl,
            IFragmentControler,
            IBackupAppControler
{}
