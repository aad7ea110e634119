package com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface;

import com.teltario.backuprestore.activity.MainFunctionFragment;

/**
 * Exposes method to third party {@link Fragment}.
 * 
 *
 */
public interface IForUserFunction {
    /**
     * Switch to specified {@link MainFunctionFragment.Function}.
     * @param function function to switch to.
     */
    void switchFunction(MainFunctionFragment.Function function);

    /**
     * Force switch to specified {@link MainFunctionFragment.Function}.
     * @param function function to switch to.
     */
    void forceSwitchFunction(MainFunctionFragment.Function function);

    /**
     * Lunch quick backup process immediately.
     */
    void lunchQuickBackup();
}
