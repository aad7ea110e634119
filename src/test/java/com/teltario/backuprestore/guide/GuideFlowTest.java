/*
 * Drives the backup screen through its first two dialogs while the coach-mark guide is switched
 * off. It checks that the flow still works and that the guide leaves no saved state. The test
 * launches to the main screen, ticks select-all and starts a backup, then confirms the name dialog
 * and backs out of the password dialog. At the end it asserts that the guide flag is false and
 * that the guide's preferences file is empty.
 */
package com.teltario.backuprestore.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GuideFlowTest {
    /** The backup screen and its dialogs call the coach-mark guide at each step; it is off, so each call only logs. */
    @Test
    public void backupScreenAndItsDialogsRunWithTheGuideOff() {
        MainActivity2 main = Phone.launchToMain();
        Phone.click(main.findViewById(R.id.check_all_check));
        Phone.click(main.findViewById(R.id.start_btn));
        AlertDialog file = (AlertDialog) Phone.dialog();
        assertTrue(file.isShowing());
        assertTrue(Phone.texts(file.getWindow().getDecorView()).contains("Save backup as"));

        // Confirming the name dialog must put a different dialog on top; assertNotSame fails if
        // the same dialog object is still the one shown.
        Phone.click(file, DialogInterface.BUTTON_POSITIVE);
        AlertDialog password = (AlertDialog) Phone.dialog();
        assertNotSame(file, password);
        assertTrue(Phone.texts(password.getWindow().getDecorView()).contains("Enter password"));
        // Back dismisses the password dialog, and settle lets the dismissal run before isShowing
        // is read.
        password.onBackPressed();
        Phone.settle();
        assertFalse(password.isShowing());
        // The select-all box is clicked once more, so one more screen step runs with the guide
        // off.
        Phone.click(main.findViewById(R.id.check_all_check));

        // Together these two checks show the guide stayed off for the whole walk: its flag is
        // false and nothing was written to its preferences file.
        assertFalse(GuideFlow.USE_APP_GUIDE);
        assertTrue(main.getSharedPreferences("com.teltario.backuprestore.guide", Context.MODE_PRIVATE)
                .getAll().isEmpty());
    }
}
