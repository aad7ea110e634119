/*
 * Joins IFragmentControler, IUIControler and ISortViewGroup into the one type that the
 * installed-apps UIControler below implements.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment;

import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.IUIControler;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;

public interface IBackupUIControler
        extends
            IFragmentControler,
            IUIControler,
            ISortViewGroup
{}
