/*
 * Picks a restore strategy from the map's "header_version". Version 3 builds DecompressDecryptV2
 * and version 4 builds DecompressDecryptV3; both need a non-null "restore_list" and throw
 * IllegalArgumentException without one. Any other version falls back to DecompressDecryptV1. A
 * missing "header_version" fails on unboxing with a NullPointerException, and a non-Integer value
 * fails with a ClassCastException.
 */
package com.teltario.backuprestore.restore;

import com.teltario.backuprestore.adapter.RestoreAppListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DataExtractFactory {
    public static AbstractDecompressDecrypt createExtractMethod(HashMap<String, Object> par) {
        int version = (Integer) par.get("header_version");
        ArrayList<RestoreAppListAdapter.AppListItem> restoreList = null;
        Object temp = par.get("restore_list");
        if (temp != null) {
            restoreList = (ArrayList<RestoreAppListAdapter.AppListItem>) temp;
        }

        AbstractDecompressDecrypt obj = null;
        switch (version) {
            case 3:
                if (temp == null) {
                    throw new IllegalArgumentException("must pass in the valid restore list");
                }
                obj = new DecompressDecryptV2(restoreList);
                break;
            case 4:
                if (temp == null) {
                    throw new IllegalArgumentException("must pass in the valid restore list");
                }
                obj = new DecompressDecryptV3(restoreList);
                break;
            default:
                obj = new DecompressDecryptV1();
        }

        return obj;
    }
}
