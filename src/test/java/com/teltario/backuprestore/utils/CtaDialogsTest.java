/*
 * Tests the CN permission prompts around restore and feedback by answering the app's real dialogs
 * through the CnPhone helpers. main() answers the first permission dialog, with "remember" ticked
 * or not, and follows on to the main screen. The first test makes a backup and then restores
 * twice, checking how per-kind prompts, remembered answers and denied kinds change the restore
 * selection map. The second test checks that the settings dialog shows and edits the remembered
 * answers, and that the network prompt decides whether feedback opens.
 */
package com.teltario.backuprestore.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import com.teltario.backuprestore.CnPhone;
import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.BackupRestoreFrontDoor;
import com.teltario.backuprestore.activity.MainActivity2;
import com.uservoice.uservoicesdk.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CN product: the restore prompts 51, 52, 53 and 56, the permission settings (54) and the network prompt (50). */
@RunWith(RobolectricTestRunner.class)
public class CtaDialogsTest {
    /** Dialog 46 answered with every kind allowed, "remember" ticked or not: the main screen. */
    private static MainActivity2 main(boolean remember) {
        // Startup stops at the permission dialog before the main screen appears.
        BackupRestoreFrontDoor door = CnPhone.launchToPermissions();
        AlertDialog first = CnPhone.top();
        ((CheckBox) first.findViewById(R.id.cta_all_checkbox)).setChecked(remember);
        Phone.click(first, DialogInterface.BUTTON_POSITIVE);
        // The front door hands over to the main screen, which follow returns.
        return Phone.follow(door, MainActivity2.class);
    }

    @Test
    public void restoreAsksForEachKindNotYetAllowedAndLeavesADeniedOneOut() {
        // With nothing remembered, every kind can prompt again later.
        MainActivity2 main = main(false);
        // The Backup tab asks for the four kinds; each is allowed for now only.
        for (AlertDialog prompt; (prompt = CnPhone.top()) != null; ) CnPhone.answer(prompt, false, true);
        // A backup with the phone data, made through the program's screens.
        Phone.click(main.findViewById(R.id.check_all_check));
        Phone.click(main.findViewById(R.id.start_btn));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 3: name
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 4: default password
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 5: warning
        AlertDialog result = CnPhone.top();
        assertTrue(CnPhone.text(result), CnPhone.text(result).contains("Failed: 0"));
        // The number of items that succeeded is cut out of the result text with a regex. It is
        // used below to predict how many items the restore brings back.
        int backedUp = Integer.parseInt(CnPhone.text(result).replaceAll("(?s).*Succeeded: (\\d+).*", "$1"));
        Phone.click(result, DialogInterface.BUTTON_NEGATIVE);
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 42: a card is present; to the Restore tab

        // The button label shows the main screen is now on the Restore tab.
        assertEquals("Start restore", CnPhone.button(main));
        Phone.click(main.findViewById(R.id.start_btn));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 12: warning
        // The same map object is checked after the prompts, so its entries show the answers that
        // were given, with a denied kind turned to FALSE.
        HashMap<String, Boolean> chosen = main.restoreGetRestoreCheckMap();
        assertEquals(Boolean.TRUE, chosen.get("com.teltario.contacts"));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 14: restore the chosen items

        // One prompt comes per kind, in the order call logs, contacts, messages, calendar.
        // Contacts is allowed and remembered, calendar is denied and remembered, and the other two
        // are allowed for now only.
        assertEquals("Call logs", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), false, true);
        assertEquals("Contacts", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), true, true);
        assertEquals("Messages", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), false, true);
        assertEquals("Calendar", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), true, false);

        assertEquals("Restore", CnPhone.title(CnPhone.top())); // 15: confirm
        assertEquals(Boolean.TRUE, chosen.get("com.android.phone"));
        assertEquals(Boolean.TRUE, chosen.get("com.teltario.contacts"));
        assertEquals(Boolean.TRUE, chosen.get("com.teltario.message"));
        assertEquals(Boolean.FALSE, chosen.get("com.teltario.calendar"));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE);
        String restored = CnPhone.text(CnPhone.top());
        // With calendar left out, one item fewer than the backup succeeds. For example, 5 items
        // backed up give "Succeeded: 4" and no failures.
        assertTrue(restored, restored.contains("Succeeded: " + (backedUp - 1) + "\nFailed: 0"));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_NEGATIVE);

        // Again with all four chosen: remembered answers (contacts allowed, calendar denied) let the walk go on.
        Phone.click(main.findViewById(R.id.start_btn));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 12
        chosen = main.restoreGetRestoreCheckMap();
        // Starting again selects calendar once more, so the remembered denial has to take it out
        // again.
        assertEquals(Boolean.TRUE, chosen.get("com.teltario.calendar"));
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_POSITIVE); // 14
        // Only call logs and messages prompt this time; contacts and calendar are skipped because
        // their answers were remembered.
        assertEquals("Call logs", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), false, true);
        assertEquals("Messages", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), false, true);
        assertEquals("Restore", CnPhone.title(CnPhone.top()));
        // The remembered calendar denial shows as a toast, and calendar is set back to FALSE
        // without a prompt.
        assertEquals(main.getString(R.string.cta_fail_calendar), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, chosen.get("com.teltario.contacts"));
        assertEquals(Boolean.FALSE, chosen.get("com.teltario.calendar"));
    }

    @Test
    public void settingsShowAndChangeTheRememberedAnswersAndTheNetworkPromptGuardsFeedback() {
        // "Remember" ticked on the first dialog makes the settings show every kind, network and
        // calendar included, as allowed.
        MainActivity2 main = main(true);
        shadowOf(main).clickMenuItem(R.id.menu_action_encourage_cn);
        Phone.settle();
        AlertDialog settings = CnPhone.top();
        CheckBox network = settings.findViewById(R.id.cta_setting_network_checkbox);
        assertTrue(network.isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.cta_setting_calendar_checkbox)).isChecked());
        // Unticking network and confirming forgets the remembered network answer, which the
        // reopened settings confirm.
        network.setChecked(false);
        Phone.click(settings, DialogInterface.BUTTON_POSITIVE);

        shadowOf(main).clickMenuItem(R.id.menu_action_encourage_cn);
        Phone.settle();
        assertFalse(((CheckBox) CnPhone.top().findViewById(R.id.cta_setting_network_checkbox)).isChecked());
        Phone.click(CnPhone.top(), DialogInterface.BUTTON_NEGATIVE);

        // No remembered network answer: feedback asks first (50). Deny: a toast, no feedback screen.
        shadowOf(main).clickMenuItem(R.id.menu_action_get_user_voice);
        Phone.settle();
        assertEquals("Network", CnPhone.title(CnPhone.top()));
        CnPhone.answer(CnPhone.top(), false, false);
        assertEquals(main.getString(R.string.asus_cta_uservoice_no_permission), ShadowToast.getTextOfLatestToast());
        // No started activity shows that the denial blocked the feedback screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.menu_action_get_user_voice);
        Phone.settle();
        // Allowing with "remember" opens FeedbackActivity and keeps the network answer for the
        // next time.
        CnPhone.answer(CnPhone.top(), true, true);
        Intent feedback = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());

        // Remembered: the next feedback opens without asking.
        shadowOf(main).clickMenuItem(R.id.menu_action_get_user_voice);
        Phone.settle();
        // No prompt is on top, because the remembered answer is used.
        assertNull(CnPhone.top());
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
