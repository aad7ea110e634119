/*
 * Checks that three pairs of tab controls each switch the main screen between Backup and Restore.
 * The pairs are the action bar's custom view, the screen's right and left camera buttons, and the
 * fragment's restore and backup tabs. After each click, assertShows checks four things: the
 * fragment in main_function, the label on the start button, which background is visible, and which
 * tab text has the selected size.
 */
package com.teltario.backuprestore.activity;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    private static void assertShows(MainActivity2 main, boolean backup) {
        // The fragment is looked up by container id, so this is whichever fragment currently fills
        // main_function.
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.main_function);
        assertTrue(String.valueOf(shown), backup ? shown instanceof MyInstalledAppsFragment
                : shown instanceof MyBackupsFragment);
        assertEquals(main.getString(backup ? R.string.datapush : R.string.phone_restore_button_restore),
                ((Button) main.findViewById(R.id.start_btn)).getText());
        assertEquals(View.VISIBLE, main.findViewById(backup ? R.id.set_background1 : R.id.set_background2_2)
                .getVisibility());
        // getDimension and getTextSize both give pixels at the configured density, so the two
        // sizes compare exactly.
        assertEquals(main.getResources().getDimension(R.dimen.tab_selected_text_size),
                ((TextView) main.findViewById(backup ? R.id.backup_tab_text : R.id.restore_tab_text)).getTextSize(), 0f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void eachTabControlSwitchesBetweenBackupAndRestore() {
        MainActivity2 main = Phone.launchToMain();
        View bar = main.getActionBar().getCustomView();

        // The bar's own right camera button, found within the custom view.
        Phone.click(bar.findViewById(R.id.right_camera));
        assertShows(main, false);
        Phone.click(bar.findViewById(R.id.left_camera));
        assertShows(main, true);

        // The same ids looked up from the activity's hierarchy.
        Phone.click(main.findViewById(R.id.right_camera));
        assertShows(main, false);
        Phone.click(main.findViewById(R.id.left_camera));
        assertShows(main, true);

        // The fragment's own tab controls.
        Phone.click(main.findViewById(R.id.restore_tab));
        assertShows(main, false);
        Phone.click(main.findViewById(R.id.backup_tab));
        assertShows(main, true);

        // Tab controls used in turn: back to Backup by the fragment's tab, then Restore by the screen's.
        Phone.click(main.findViewById(R.id.right_camera));
        Phone.click(main.findViewById(R.id.backup_tab));
        assertShows(main, true);
        Phone.click(main.findViewById(R.id.right_camera));
        assertShows(main, false);
    }
}
