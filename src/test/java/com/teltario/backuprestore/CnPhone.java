package com.teltario.backuprestore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.BackupRestoreFrontDoor;
import com.teltario.backuprestore.activity.MainActivity2;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;

/** Test driver for a CN product: the phone's persist.sys.cta.security set, and the permission prompts answered. */
public final class CnPhone {
    private CnPhone() {
    }

    /** A fresh CN phone launched, the EULA accepted: dialog 46 is showing. */
    public static BackupRestoreFrontDoor launchToPermissions() {
        ShadowSystemProperties.override("persist.sys.cta.security", "true");
        BackupRestoreFrontDoor door = Phone.launch();
        AlertDialog eula = (AlertDialog) Phone.dialog();
        ((CheckBox) eula.findViewById(R.id.eula_agree_checkbox)).setChecked(true);
        Phone.click(eula, DialogInterface.BUTTON_POSITIVE);
        return door;
    }

    /** The dialog on top among those showing, or null. */
    public static AlertDialog top() {
        AlertDialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) top = (AlertDialog) d;
        }
        return top;
    }

    /** The titles of the dialogs showing, oldest first, each once. */
    public static List<String> showing() {
        List<String> titles = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && !titles.contains(title(d))) titles.add(title(d));
        }
        return titles;
    }

    public static String title(Dialog d) {
        return Phone.texts(d.getWindow().getDecorView()).split("\n")[0];
    }

    /** Answers a one-kind prompt (47-53, 55, 56, 50): ticks "remember my choice" or not, then allow or deny. */
    public static void answer(AlertDialog prompt, boolean remember, boolean allow) {
        CheckBox box = prompt.findViewById(R.id.cta_calllog_checkbox);
        if (box == null) box = prompt.findViewById(R.id.cta_calendar_checkbox);
        box.setChecked(remember);
        Phone.click(prompt, allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }

    /** The packages the Backup tab lists, in order. */
    public static List<String> listed(MainActivity2 main) {
        ExpandableListAdapter a = ((ExpandableListView) main.findViewById(android.R.id.list)).getExpandableListAdapter();
        List<String> pkgs = new ArrayList<>();
        for (int g = 0; g < a.getGroupCount(); g++) {
            for (int c = 0; c < a.getChildrenCount(g); c++) pkgs.add(((AppEntry) a.getChild(g, c)).pkgName);
        }
        return pkgs;
    }

    public static String text(AlertDialog d) {
        return Phone.texts(d.getWindow().getDecorView());
    }

    public static String button(MainActivity2 main) {
        return ((TextView) main.findViewById(R.id.start_btn)).getText().toString();
    }
}
