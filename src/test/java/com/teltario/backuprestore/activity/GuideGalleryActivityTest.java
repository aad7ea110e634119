/*
 * Tests the guide pager, which the host starts by explicit intent with or without the "repeat"
 * extra. Which pages it shows depends on the stored "guide_content_version". With nothing stored
 * or 2 stored it shows five pages, with the welcome page first; with 0 stored it shows four,
 * without that page. The tests page through by fling and by the buttons, and follow the dot
 * indicator as it moves one step per page. They also check the finish: the toast, the stored
 * version 2, the start of MainActivity2, and the "is_showing_guide" flag on the repeat run.
 */
package com.teltario.backuprestore.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.backuprestore.Phone;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.resolution.Resolution;
import com.teltario.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideGalleryActivityTest {
    /**
     * Default preferences of the test application, written before each start to choose the stored
     * guide version.
     */
    private SharedPreferences prefs;

    @Before
    public void freshPhone() {
        Device.setUp();
        // A fresh process: no other screen has set Resolution up before the host starts the guide.
        ReflectionHelpers.setStaticField(Resolution.class, "context", null);
        // Read after the reset so the test sees the same default preferences the activity uses.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The host starts the guide by an explicit intent, as its manifest entry allows. */
    private ActivityController<GuideGalleryActivity> start(boolean repeat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideGalleryActivity.class);
        // The extra is added only for a repeat run; otherwise the intent carries nothing but the
        // class.
        if (repeat) intent.putExtra("repeat", true);
        // setup() drives the activity through create, start and resume, so its views are laid out
        // when the test reads them.
        ActivityController<GuideGalleryActivity> c = Robolectric.buildActivity(GuideGalleryActivity.class, intent).setup();
        Phone.settle();
        return c;
    }

    @Test
    public void firstRunPagesThroughAndDoneOpensMainWithToast() {
        GuideGalleryActivity g = start(false).get();
        ViewPager pager = g.findViewById(R.id.guide_view_pager);
        View prev = g.findViewById(R.id.btn_prev);
        Button next = g.findViewById(R.id.btn_next);
        ImageView dot = g.findViewById(R.id.dot_view);
        // The dot moves by one step per page: the drawable's intrinsic width plus its left and
        // right padding. On page 4 the test expects an x of 4 × step.
        int step = dot.getDrawable().getIntrinsicWidth() + dot.getPaddingLeft() + dot.getPaddingRight();

        View page = g.findViewById(R.id.scroll_view);
        assertEquals("Welcome to Backup and Restore",
                ((TextView) page.findViewById(R.id.guide_title)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.guide_text)).getText().toString()
                .startsWith("Backup and Restore keeps copies of your apps"));
        assertNotNull(((ImageView) page.findViewById(R.id.guide_image_view)).getDrawable());
        // Five pages when no version has been stored yet.
        assertEquals(5, pager.getAdapter().getCount());
        // The back button is hidden on the first page and shown from page 1 on.
        assertEquals(View.INVISIBLE, prev.getVisibility());

        // a fling that starts as a vertical scroll is the scroll view's; its sideways fling pages
        sidewaysFlingAfterScroll(g, page);
        // The fling turned exactly one page, and the dot moved one step.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(step, dot.getX(), 0f);
        assertEquals(View.VISIBLE, prev.getVisibility());
        Phone.click(prev);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0f, dot.getX(), 0f);
        assertEquals(View.INVISIBLE, prev.getVisibility());
        Phone.click(next);
        assertEquals(1, pager.getCurrentItem());

        // From page 1, three more clicks reach page 4, the last of the five.
        for (int i = 1; i < 4; i++) Phone.click(next);
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4f * step, dot.getX(), 0f);
        // On the last page the next button turns into Done.
        assertEquals("Done", next.getText().toString());
        Phone.click(next);

        assertTrue(g.isFinishing());
        assertEquals("To see these tips again, open More.", ShadowToast.getTextOfLatestToast());
        // Finishing the guide stores version 2.
        assertEquals(2, prefs.getInt("guide_content_version", -1));
        // The guide started the main screen as it finished.
        MainActivity2 main = Phone.follow(g, MainActivity2.class);
        assertNotNull(main.findViewById(R.id.start_btn));
    }

    @Test
    public void repeatRunShowsAllPagesAndSkipLeavesWithoutMain() {
        // Even with version 1 stored, the repeat run shows all five pages.
        prefs.edit().putInt("guide_content_version", 1).commit();
        ActivityController<GuideGalleryActivity> c = start(true);
        GuideGalleryActivity g = c.get();
        assertEquals(5, ((ViewPager) g.findViewById(R.id.guide_view_pager)).getAdapter().getCount());
        // The flag is true while the guide is open; after destroy it is read with a default of
        // true, so only a stored false passes.
        assertTrue(prefs.getBoolean("is_showing_guide", false));

        Phone.click(g.findViewById(R.id.btn_skip));
        assertTrue(g.isFinishing());
        // Skip on a repeat run starts nothing and shows no toast, yet still stores version 2.
        assertNull(shadowOf(g).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(2, prefs.getInt("guide_content_version", -1));
        c.pause().stop().destroy();
        assertFalse(prefs.getBoolean("is_showing_guide", true));
    }

    @Test
    public void storedVersionChoosesThePages() {
        // seen version 0: only the pages of versions 1 and 2
        prefs.edit().putInt("guide_content_version", 0).commit();
        ActivityController<GuideGalleryActivity> c = start(false);
        assertEquals(4, ((ViewPager) c.get().findViewById(R.id.guide_view_pager)).getAdapter().getCount());
        // The scroll view that the first test found on the welcome page is absent, so that page
        // was dropped.
        assertNull(c.get().findViewById(R.id.scroll_view));
        // The first activity is taken down before a second one is started with the new stored
        // version.
        c.pause().stop().destroy();

        // up to date: every version again
        prefs.edit().putInt("guide_content_version", 2).commit();
        GuideGalleryActivity g = start(false).get();
        assertEquals(5, ((ViewPager) g.findViewById(R.id.guide_view_pager)).getAdapter().getCount());
        assertNotNull(g.findViewById(R.id.scroll_view));
    }

    /** A finger that first scrolls up, so the pager lets the page have the gesture, then flings left. */
    private static void sidewaysFlingAfterScroll(GuideGalleryActivity g, View page) {
        // The gesture starts at 80% of the page's width and halfway down, which leaves room for
        // the 200-pixel move to the left.
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() * 0.8f;
        float y = at[1] + page.getHeight() / 2f;
        View decor = g.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The finger first moves 30 pixels up with no sideways motion, so the gesture begins as a
        // vertical scroll.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y - 30, 0));
        // Four moves follow, each 50 pixels further left and 10 ms apart.
        for (int i = 1; i <= 4; i++) {
            decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 10, MotionEvent.ACTION_MOVE, x - i * 50, y - 30, 0));
        }
        // Lifting at 200 pixels left, 60 ms after the down, makes the sideways part a quick fling.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y - 30, 0));
        Phone.settle();
    }
}
