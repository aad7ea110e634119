/*
 * Tests the front door activity. The EULA gates the launch: its agree box is enabled only once the
 * terms are scrolled to the end, and OK follows the box. Declining finishes without starting
 * anything, and a second launch skips the EULA. The tests also cover too little free storage: it
 * ends the launch at the door, and it ends a running main screen when that screen resumes.
 */
package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstLaunchAcceptsEulaAndShowsBackupList() {
        BackupRestoreFrontDoor door = Phone.launch();
        AlertDialog eula = (AlertDialog) Phone.dialog();
        CheckBox agree = eula.findViewById(R.id.eula_agree_checkbox);
        assertFalse("the box opens only once the terms are read to the end", agree.isEnabled());
        Button ok = eula.getButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse("OK waits for the box", ok.isEnabled());
        ListView terms = eula.findViewById(R.id.eula_list);
        // Ten list heights is enough to reach the end of the terms, which enables the box.
        terms.scrollListBy(terms.getHeight() * 10);
        Phone.settle();
        assertTrue(agree.isEnabled());
        // Checking enables OK and unchecking disables it. The third click checks the box again
        // before OK is pressed.
        Phone.click(agree);
        assertTrue(ok.isEnabled());
        Phone.click(agree);
        assertFalse(ok.isEnabled());
        Phone.click(agree);
        Phone.click(eula, DialogInterface.BUTTON_POSITIVE);
        // The door finishes as it hands over to the main screen.
        assertTrue(door.isFinishing());
        MainActivity2 main = Phone.follow(door, MainActivity2.class);

        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment);
        assertEquals(main.getString(R.string.datapush), ((Button) main.findViewById(R.id.start_btn)).getText());
        ExpandableListView list = main.findViewById(android.R.id.list);
        // At least one group is listed once the main screen opens.
        assertTrue(list.getExpandableListAdapter().getGroupCount() > 0);
    }

    @Test
    public void decliningTheEulaClosesTheApp() {
        BackupRestoreFrontDoor door = Phone.launch();
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(door.isFinishing());
        // No started activity means the app closes instead of going on to the main screen.
        assertNull(shadowOf(door).getNextStartedActivity());
    }

    @Test
    public void secondLaunchSkipsTheEula() {
        Phone.launchToMain();
        BackupRestoreFrontDoor door = Phone.launchAgain();
        // No EULA dialog is shown on the second launch.
        assertNull(door.getFragmentManager().findFragmentByTag("dialog"));
        assertTrue(door.isFinishing());
        MainActivity2 main = Phone.follow(door, MainActivity2.class);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment);
    }

    @Test
    public void tooLittleFreeSpaceEndsTheStartAndTheMainScreen() {
        Device.setUp();
        // Internal storage is given 100 free and 100 available blocks, below what the door
        // accepts.
        ShadowStatFs.registerStats(Device.storage(), Device.STORAGE_BLOCKS, 100, 100);
        BackupRestoreFrontDoor door = Phone.launchAgain();
        assertTrue(door.isFinishing());
        // The door shows not_enough_storage, with no dialog and no next screen.
        assertEquals(door.getString(R.string.not_enough_storage), ShadowToast.getTextOfLatestToast());
        assertNull(door.getFragmentManager().findFragmentByTag("dialog"));
        assertNull(shadowOf(door).getNextStartedActivity());

        // With room at the start, the main screen checks again each time it comes back.
        ShadowStatFs.registerStats(Device.storage(), Device.STORAGE_BLOCKS, Device.STORAGE_FREE_BLOCKS,
                Device.STORAGE_FREE_BLOCKS);
        MainActivity2 main = Phone.launchToMain();
        assertFalse(main.isFinishing());
        // Space is shrunk again while the main screen is running; the pause and resume below make
        // it check.
        ShadowStatFs.registerStats(Device.storage(), Device.STORAGE_BLOCKS, 100, 100);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertTrue(main.isFinishing());
        // The main screen's toast uses a different string from the door's.
        assertEquals(main.getString(R.string.cta_insufficient_internal_storage), ShadowToast.getTextOfLatestToast());
    }
}
