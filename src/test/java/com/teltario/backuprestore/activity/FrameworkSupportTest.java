/*
 * Clears the app's FLAG_SYSTEM and then checks two things after the EULA. First, the main screen
 * shows the framework_not_supported dialog, and it does not come back after a pause and resume.
 * Second, the app list then holds exactly five package names, compared in sorted order.
 */
package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameworkSupportTest {
    @Test
    public void withoutFrameworkSupportItSaysSoOnceAndListsOnlyPhoneData() {
        Device.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // The flag is cleared both in the package manager's stored info and in the live
        // ApplicationInfo. Whichever one the app reads, it sees a non-system package.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags &= ~ApplicationInfo.FLAG_SYSTEM;
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;

        MainActivity2 main = Phone.acceptEula(Phone.launchAgain());

        // The dialog is expected right after the EULA is accepted, with no other step first.
        AlertDialog notSupported = (AlertDialog) Phone.dialog();
        assertTrue(notSupported.isShowing());
        String shown = Phone.texts(notSupported.getWindow().getDecorView());
        assertTrue(shown, shown.contains(main.getString(R.string.framework_not_supported)));
        Phone.click(notSupported, DialogInterface.BUTTON_POSITIVE);
        // A pause and resume of the main screen gives it the chance to raise the dialog again; the
        // assertion below requires that it does not.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        Phone.settle();
        assertNull("dialog 41 comes once", main.getFragmentManager().findFragmentByTag("dialog"));

        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(android.R.id.list))
                .getExpandableListAdapter();
        List<String> items = new ArrayList<>();
        // Every child of every group is collected. The later sort by natural order makes the
        // comparison independent of the groups and their order.
        for (int g = 0; g < list.getGroupCount(); g++) {
            for (int c = 0; c < list.getChildrenCount(g); c++) {
                items.add(((AppEntry) list.getChild(g, c)).pkgName);
            }
        }
        items.sort(null);
        assertEquals(Arrays.asList("com.android.phone", "com.teltario.calendar", "com.teltario.contacts",
                "com.teltario.launcher", "com.teltario.message"), items);
    }
}
