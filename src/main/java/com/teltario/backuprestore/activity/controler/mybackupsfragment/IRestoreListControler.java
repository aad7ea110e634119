package com.teltario.backuprestore.activity.controler.mybackupsfragment;

import com.teltario.backuprestore.IActionBarControl;
import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.mybackupsinterface.IRestoreFileControler;

/**
 * Exposes methods to restore component which required to response out-side listener.
 */
public interface IRestoreListControler
        extends
            IActionBarControl,
            IFragmentControler,
            IRestoreFileControler {

}
