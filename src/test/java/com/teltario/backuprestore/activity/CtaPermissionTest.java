/*
 * Robolectric tests of the CN launch path: the permission dialog shown after the EULA, then the
 * prompts and list on the Backup tab. Each test gets to that dialog through CnPhone, sets its
 * checkboxes, presses a button and follows the front door into MainActivity2. It then checks three
 * things through CnPhone: which prompt is on top, which prompts are showing, and which package
 * names the main screen lists. No state is shared between tests; each starts from its own launch.
 */
package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.teltario.backuprestore.CnPhone;
import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CN product: dialog 46 after the EULA, and the Backup tab's prompts 47, 48, 49 and 55. */
@RunWith(RobolectricTestRunner.class)
public class CtaPermissionTest {
    /**
     * The four package names the tests expect on the list only when their kind is allowed. After
     * everything is denied, none of them may appear.
     */
    private static final List<String> PHONE_DATA = Arrays.asList(
            "com.android.phone", "com.teltario.contacts", "com.teltario.message", "com.teltario.calendar");

    @Test
    public void allowingAndRememberingAllLeadsToMainAndNextLaunchGoesStraightThere() {
        BackupRestoreFrontDoor door = CnPhone.launchToPermissions();
        AlertDialog first = CnPhone.top();
        // The dialog names the five kinds in this order, each followed by a newline.
        assertTrue(CnPhone.text(first).contains("Call logs\nContacts\nMessages\nCalendar\nNetwork\n"));
        // All five kind boxes start checked, so pressing OK without touching them allows every
        // kind.
        for (int id : new int[] {R.id.cta_calllog_checkbox, R.id.cta_contacts_checkbox, R.id.cta_message_checkbox,
                R.id.cta_calendar_checkbox, R.id.cta_network_checkbox}) {
            assertTrue(((CheckBox) first.findViewById(id)).isChecked());
        }
        ((CheckBox) first.findViewById(R.id.cta_all_checkbox)).setChecked(true);
        // Every kind is checked and cta_all_checkbox is set; the test's name treats this as
        // allowing and remembering all.
        Phone.click(first, DialogInterface.BUTTON_POSITIVE);

        MainActivity2 main = Phone.follow(door, MainActivity2.class);
        // The message carries whatever prompts are showing, so a failure shows which ones
        // appeared.
        assertNull("no prompt: " + CnPhone.showing(), CnPhone.top());
        assertTrue(CnPhone.listed(main).containsAll(PHONE_DATA));

        // On a relaunch the front door goes straight on to MainActivity2, with no dialog in
        // between.
        BackupRestoreFrontDoor again = Phone.launchAgain();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), next.getComponent().getClassName());
        assertNull(CnPhone.top());

        // Settings dialog 54 with calendar no longer remembered: the next launch asks again.
        shadowOf(main).clickMenuItem(R.id.menu_action_encourage_cn);
        Phone.settle();
        AlertDialog settings = CnPhone.top();
        for (int id : new int[] {R.id.cta_setting_calllog_checkbox, R.id.cta_setting_contacts_checkbox,
                R.id.cta_setting_message_checkbox, R.id.cta_setting_network_checkbox}) {
            ((CheckBox) settings.findViewById(id)).setChecked(true);
        }
        ((CheckBox) settings.findViewById(R.id.cta_setting_calendar_checkbox)).setChecked(false);
        Phone.click(settings, DialogInterface.BUTTON_POSITIVE);
        // No started activity means the front door stays put instead of forwarding to the main
        // screen.
        assertNull(shadowOf(Phone.launchAgain()).getNextStartedActivity());
    }

    @Test
    public void backupTabAsksForEachKindNotYetAllowedAndListsOnlyAllowedOnes() {
        BackupRestoreFrontDoor door = CnPhone.launchToPermissions();
        AlertDialog first = CnPhone.top();
        ((CheckBox) first.findViewById(R.id.cta_message_checkbox)).setChecked(false);
        ((CheckBox) first.findViewById(R.id.cta_calendar_checkbox)).setChecked(false);
        ((CheckBox) first.findViewById(R.id.cta_all_checkbox)).setChecked(true);
        // Messages and calendar are unchecked before OK, so only those two kinds should be asked
        // about later.
        Phone.click(first, DialogInterface.BUTTON_POSITIVE);
        MainActivity2 main = Phone.follow(door, MainActivity2.class);

        // Call logs and contacts were allowed for good in dialog 46; messages (49) and calendar (55) are asked.
        assertEquals(Arrays.asList("Calendar", "Messages"), CnPhone.showing());
        // While their prompts are pending, neither unallowed package is on the list.
        assertFalse(CnPhone.listed(main).contains("com.teltario.message"));
        assertFalse(CnPhone.listed(main).contains("com.teltario.calendar"));

        // The prompt on top is the messages one, because only "Calendar" remains after it is
        // answered. Answered with (true, false), it leaves com.teltario.message off the list at
        // the end.
        CnPhone.answer(CnPhone.top(), true, false);
        assertEquals(Arrays.asList("Calendar"), CnPhone.showing());
        // The calendar prompt is answered with (true, true), and com.teltario.calendar then
        // appears on the list.
        CnPhone.answer(CnPhone.top(), true, true);

        List<String> listed = CnPhone.listed(main);
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList(
                "com.android.phone", "com.teltario.contacts", "com.teltario.calendar")));
        assertFalse(listed.contains("com.teltario.message"));
    }

    @Test
    public void denyingAllInTheFirstDialogLeavesThePhoneDataOutWithoutAsking() {
        BackupRestoreFrontDoor door = CnPhone.launchToPermissions();
        AlertDialog first = CnPhone.top();
        ((CheckBox) first.findViewById(R.id.cta_all_checkbox)).setChecked(true);
        // Cancel is pressed with cta_all_checkbox set, so every kind is refused.
        Phone.click(first, DialogInterface.BUTTON_NEGATIVE);
        MainActivity2 main = Phone.follow(door, MainActivity2.class);

        assertNull("no prompt: " + CnPhone.showing(), CnPhone.top());
        List<String> listed = CnPhone.listed(main);
        // None of the four phone-data packages is listed.
        for (String kind : PHONE_DATA) assertFalse(listed.toString(), listed.contains(kind));
        // An ordinary app is still listed, which shows the list is filtered rather than empty.
        assertTrue(listed.contains("com.example.notepad"));
    }
}
