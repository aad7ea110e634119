package com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface;

/**
 * Implemented by whatever can switch quick backup on or off.
 */
public interface IQuickBackupFunction {

    /**
     * Update quick backup's state.
     * @param isTurnOn turn quick backup on if {@code true}, turn off otherwise.
     */
    void updateQuickBackup(boolean isTurnOn);
}
