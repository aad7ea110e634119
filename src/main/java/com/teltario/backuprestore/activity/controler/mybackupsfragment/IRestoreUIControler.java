package com.teltario.backuprestore.activity.controler.mybackupsfragment;

import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.IUIControler;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;

/**
 * Exposes methods to view component of MyBackupsFramgent.
 */
public interface IRestoreUIControler
        extends
            IFragmentControler,
            IUIControler,
            ISortViewGroup {

}
