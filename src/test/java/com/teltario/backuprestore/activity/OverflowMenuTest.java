/*
 * Opens overflow menu items and the description icon on the main screen. For each it checks the
 * dialog text and, for the rate and feedback items, the activity that gets started. The helper
 * choose asserts that the item is visible before it performs the item's action and settles. Each
 * dialog is closed with its positive button before the next one is opened.
 */
package com.teltario.backuprestore.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.uservoice.uservoicesdk.FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverflowMenuTest {
    private static void choose(MainActivity2 main, int item) {
        Menu menu = shadowOf(main).getOptionsMenu();
        // A hidden item fails here rather than silently doing nothing.
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        Phone.settle();
    }

    private static String dialogTexts() {
        // Collects all the text shown in the dialog's window, for the contains checks.
        return Phone.texts(Phone.dialog().getWindow().getDecorView());
    }

    @Test
    public void aboutBackupDescriptionAndRateDialogs() {
        MainActivity2 main = Phone.launchToMain();

        choose(main, R.id.menu_action_openfolder);
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.about_content)));
        assertTrue(dialogTexts().contains(" 1.0"));
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);

        // The description icon sits in the bar that shows once something is selected.
        Phone.click((CheckBox) main.findViewById(R.id.check_all_check));
        // The data type bar becomes visible once something is selected.
        assertEquals(View.VISIBLE, main.findViewById(R.id.datatypebar).getVisibility());
        Phone.click(main.findViewById(R.id.content_info_icon));
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.backup_description_message)));
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);

        choose(main, R.id.menu_action_encourage);
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.encourage_title)));
        // Clears any activity already started, so the next read returns only the one started by
        // the rate dialog's OK.
        shadowOf(main).getNextStartedActivity();
        Phone.click((AlertDialog) Phone.dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store page is addressed by the app's own package name.
        assertEquals(Uri.parse("market://details?id=com.teltario.backuprestore"), store.getData());
    }

    @Test
    public void feedbackOpensTheFeedbackScreen() {
        MainActivity2 main = Phone.launchToMain();
        choose(main, R.id.menu_action_get_user_voice);
        FeedbackActivity feedback = Phone.follow(main, FeedbackActivity.class);
        String shown = Phone.texts(feedback.getWindow().getDecorView());
        // The feedback screen shows the forum and topic ids taken from the app's integer
        // resources.
        assertTrue(shown, shown.contains("Forum: " + main.getResources().getInteger(R.integer.FORUM_ID)));
        assertTrue(shown, shown.contains("Topic: " + main.getResources().getInteger(R.integer.TOPIC_ID)));
    }
}
