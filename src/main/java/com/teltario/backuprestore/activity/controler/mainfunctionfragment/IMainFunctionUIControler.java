/*
 * Gathers into one type the fragment's function-switch and control-panel listeners, the
 * IFragmentControler lifecycle callbacks and the quick-backup function, so a single controller can
 * be registered for all of them.
 */
package com.teltario.backuprestore.activity.controler.mainfunctionfragment;

import com.teltario.backuprestore.activity.MainFunctionFragment;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface.IQuickBackupFunction;

public interface IMainFunctionUIControler extends MainFunctionFragment.FunctionSwitchListener, MyInstalledAppsFragment.ControlPanelUpdateListener, IFragmentControler, IQuickBackupFunction {

}
