/*
 * Robolectric tests of the About screen reached from the main screen's options menu. The first
 * test checks the version row and the licence dialog, then checks the result extras that the About
 * screen returns and the views they show once MainActivity2 receives them. The second test checks
 * that only a press held for seconds, and not a quick drag, on the CodeNameView reveals the code
 * name list. Both tests start from Phone.launchToMain and open the About screen through openAbout.
 */
package com.teltario.backuprestore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.teltario.backuprestore.activity.MainActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutPreferenceTest {
    /**
     * Picks the about item as a user would, lets pending work run through Phone.settle, and
     * returns the AboutPreference that Phone.follow yields for main.
     */
    private static AboutPreference openAbout(MainActivity2 main) {
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_action_about, 0);
        Phone.settle();
        return Phone.follow(main, AboutPreference.class);
    }

    /**
     * Returns an adapter position, not a child index: a match at child 2 with first visible
     * position 3 gives 5. Only rows that are laid out are searched, so a row scrolled off screen
     * fails the test.
     */
    private static int rowShowing(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(text)) return list.getFirstVisiblePosition() + i;
        }
        throw new AssertionError(text + " not in " + Phone.texts(list));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * The gesture view is found among the siblings of the list, under the list's parent.
     */
    private static CodeNameView codeNameView(AboutPreference about) {
        ViewGroup root = (ViewGroup) about.findViewById(android.R.id.list).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof CodeNameView) return (CodeNameView) root.getChildAt(i);
        }
        throw new AssertionError("no CodeNameView");
    }

    @Test
    public void aboutShowsVersionAndLicenceAndReturnsTheTitles() {
        MainActivity2 main = Phone.launchToMain();
        Phone.click(main.findViewById(R.id.right_camera));
        AboutPreference about = openAbout(main);

        ListView list = about.findViewById(android.R.id.list);
        String rows = Phone.texts(list);
        // The version summary is formatted with "1.0", so the test depends on that version name.
        assertTrue(rows, rows.contains(about.getString(R.string.pref_version_summary, "1.0")));
        int licence = rowShowing(list, about.getString(R.string.pref_license_title));
        // performItemClick needs the child view, so the position is turned back into a child
        // index.
        list.performItemClick(list.getChildAt(licence - list.getFirstVisiblePosition()), licence, 0);
        Phone.settle();
        AlertDialog eula = (AlertDialog) Phone.dialog();
        assertTrue(eula.isShowing());
        // Opened from About, the licence dialog is view-only: its agree checkbox is hidden.
        assertEquals(View.GONE, eula.findViewById(R.id.eula_agree_checkbox).getVisibility());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.settle();

        about.onBackPressed();
        Phone.settle();
        assertTrue(about.isFinishing());
        Intent result = shadowOf(about).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
        assertEquals(false, result.getBooleanExtra("isShowBackupTitle", true));
        assertEquals(true, result.getBooleanExtra("isShowTabTitle", false));
        // Pausing, delivering the result and resuming follows the order in which the framework
        // calls onActivityResult.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        shadowOf(main).receiveResult(new Intent(main, AboutPreference.class), Activity.RESULT_OK, result);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        Phone.settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.set_background2_2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tabbutton).getVisibility());
    }

    @Test
    public void holdingAndDraggingTheCodeNameViewShowsTheCodeNames() throws Exception {
        AboutPreference about = openAbout(Phone.launchToMain());
        CodeNameView gesture = codeNameView(about);
        View codeNames = about.findViewById(R.id.codename_listview);

        // A quick drag is no long press.
        touch(gesture, MotionEvent.ACTION_DOWN, 10, 10);
        // Down, a 190 px move and up, sent with no wait between them.
        touch(gesture, MotionEvent.ACTION_MOVE, 200, 10);
        touch(gesture, MotionEvent.ACTION_UP, 200, 10);
        assertEquals(View.GONE, codeNames.getVisibility());

        touch(gesture, MotionEvent.ACTION_DOWN, 10, 10);
        // Holding 3300 ms of real time before the move is what turns the same drag into a long
        // press; afterwards the list is shown and the gesture view is hidden.
        Thread.sleep(3300);
        touch(gesture, MotionEvent.ACTION_MOVE, 200, 10);
        touch(gesture, MotionEvent.ACTION_UP, 200, 10);
        Phone.settle();
        assertEquals(View.VISIBLE, codeNames.getVisibility());
        assertEquals(View.GONE, gesture.getVisibility());
        assertTrue(Phone.texts(codeNames), Phone.texts(codeNames).contains("Code Alpha"));
    }
}
