/*
 * Shared base for guide steps: the lifecycle methods log and cancel pending work, and subclasses
 * build on helpers for screen metrics, keyboard and menu control, popup teardown and saved step
 * records. Delayed work runs through scheduleTimerReset, which replaces any pending timer with a
 * new one. Its task moves to the UI thread and sends a message with what 1 to the Handler given to
 * setHandler; without a handler, nothing is sent. done and dismiss cancel that timer, and reset
 * clears the counter that caps scheduleTimerResetCount. Step records go to one private
 * SharedPreferences file, as a boolean for done or cleared and as a string for skip-all.
 */
package com.teltario.backuprestore.guide.step;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.android.internal.widget.AbsActionBarView;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.cling.MultiCling;
import com.teltario.backuprestore.utils.DialogUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.ResourceUtils;

import java.util.Timer;
import java.util.TimerTask;

public abstract class GuideStepHandlerImpl implements GuideStepHandler {

    /**
     * Resource ids supplied by ResourceUtils; closeAllPopupMenu uses them to find the main and
     * split action bar views.
     */
    protected static final int ACTION_BAR_VIEW_ID = ResourceUtils.sActionBarId;
    protected static final int ACTION_BAR_CONTEXT_VIEW_ID = ResourceUtils.sSplitActionBarId;
    //use retry count to prevent creating layout too much.
    private int mRetryCount = 0;
    private MainActivity2 mActivity;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Receiver of each timer tick's message; while it is null, a tick fires but sends nothing.
     */
    private Handler mHandler;
    //use mPrefs to record if user done this step.
    private SharedPreferences mPrefs;

    public GuideStepHandlerImpl(MainActivity2 activity) {
        this.mActivity = activity;
        // Mode 0 is Context.MODE_PRIVATE; every step instance shares this one file, so keys must
        // differ per step.
        this.mPrefs = mActivity.getBaseContext().getSharedPreferences("com.teltario.backuprestore.guide", 0);
    }

    @Override
    public void run() {
        if (GeneralUtils.DEBUG) {
            Log.i("AppBackupGuide_GuideStepHandle", "Running Guide : " + getClass().toString());
        }

    }

    @Override
    public void done() {
        if (GeneralUtils.DEBUG) {
            Log.i("AppBackupGuide_GuideStepHandle", "Done Guide : " + getClass().toString());
        }
        // Cancels any pending tick so a finished step is not rebuilt later.
        scheduleTimerCancel();
    }

    @Override
    public void reset() {
        if (GeneralUtils.DEBUG) {
            Log.i("AppBackupGuide_GuideStepHandle", "Reset Guide : " + getClass().toString());
        }
        resetRetryCount();
    }

    @Override
    public void dismiss() {
        if (GeneralUtils.DEBUG) {
            Log.i("AppBackupGuide_GuideStepHandle", "Dismiss Guide : " + getClass().toString());
        }
        scheduleTimerCancel();
    }

    /**
     * The default returns null; steps that react to touches on their overlay override it.
     */
    public View.OnTouchListener getTouchListener() {
        //implement by subclass
        return null;
    }

    protected MainActivity2 getActivity() {
        return mActivity;
    }

    private void unregisterAllPunchClingViewToPosition(MultiCling contentView) {
        contentView.unregisterAllPunchClingViewToPosition();
    }

    protected void dismissPopupWindow(PopupWindow popupWindow) {
        // Only a showing window is handled; a MultiCling content view first drops its registered
        // punch views, then the window closes.
        if (popupWindow != null && popupWindow.isShowing()) {
            if (popupWindow.getContentView() != null
                    && popupWindow.getContentView() instanceof MultiCling) {
                unregisterAllPunchClingViewToPosition((MultiCling) popupWindow.getContentView());
            }
            popupWindow.dismiss();
        }
    }

    protected int dpToPixel(int dp) {
        Resources resources = mActivity.getApplicationContext().getResources();
        // Converts by display density; the cast truncates, e.g. 10 dp at density 2.75 gives 27.5
        // and returns 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    protected boolean isSw600dp() {
        // True only when this integer resource is exactly 600; isSw1080dp reads the same resource
        // and tests for 1080, so at most one of them holds.
        return mActivity.getResources().getInteger(2131427340) == 600;
    }

    protected boolean isSw1080dp() {
        return mActivity.getResources().getInteger(2131427340) == 1080;
    }

    protected int getScreenOrientation() {
        return mActivity.getResources().getConfiguration().orientation;
    }

    protected int[] getScreenSize() {
        // Display.getSize reports the app's usable area in pixels, which can leave out system
        // bars; index 0 holds the width and index 1 the height.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new int[]{size.x, size.y};
    }

    protected int getScreenWidth() {
        return getScreenSize()[0];
    }

    /**
     * Needs a MyBackupDialogFragment tagged "dialog" with a live dialog; it changes that dialog
     * window's soft input mode rather than hiding the keyboard directly.
     */
    protected void hideSoftKeyboard() {
        ((DialogUtils.MyBackupDialogFragment) getActivity().getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void showSoftKeyboard(View focusView) {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 asks for an explicit show; the view should hold focus for the request to take
        // effect.
        inputMgr.showSoftInput(focusView, 0);
    }

    protected void closeAllPopupMenu() {
        // Closes the options menu first, then the popup menus of whichever action bar views exist
        // in this layout.
        getActivity().closeOptionsMenu();
        AbsActionBarView actionBar = (AbsActionBarView) getActivity().findViewById(ACTION_BAR_VIEW_ID);
        ViewGroup actionBarContext = (ViewGroup) getActivity().findViewById(ACTION_BAR_CONTEXT_VIEW_ID);
        if (actionBar != null) {
            actionBar.dismissPopupMenus();
        }
        if (actionBarContext != null && actionBarContext instanceof AbsActionBarView) {
            ((AbsActionBarView) actionBarContext).dismissPopupMenus();
        }
    }

    private void scheduleTimer(Timer timer, TimerTask task, int delayInMilliseconds) {
        long delay = (long) delayInMilliseconds;
        try {
            // Timer throws IllegalStateException if it was cancelled or the task was already
            // scheduled; that is logged and swallowed here, so callers never see it.
            timer.schedule(task, delay);
        } catch (IllegalStateException e) {
            if (GeneralUtils.DEBUG) {
                Log.i("AppBackupGuide_GuideStepHandle", "Guide task has been scheduled.");
            }
            e.printStackTrace();
        }
    }

    //reset timer and count retry count
    protected void scheduleTimerResetCount(int waitMillisecond) {
        int maxRetry = 5;
        // The post-increment compares the old value: counts 0 through 4 schedule, so five retries
        // run, and the sixth call and later only log until resetRetryCount.
        if (mRetryCount++ < maxRetry) {
            scheduleTimerReset(waitMillisecond);
        } else {
            if (GeneralUtils.DEBUG) {
                Log.w("AppBackupGuide_GuideStepHandle", "Retry layout prepared too much, maybe should check your if-else statement");
            }
        }
    }

    //reset timer
    protected void scheduleTimerReset(int waitMillisecond) {
        // Cancelling first leaves at most one pending task; a new Timer is needed because a
        // cancelled Timer rejects new tasks.
        scheduleTimerCancel();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only checks that a handler exists; the send is posted to the UI
                // thread, where mHandler is read again.
                final Message message = new Message();
                message.what = 1;
                if (mHandler != null) {
                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mHandler.sendMessage(message);
                                }
                            }
                    );
                }
            }
        };
        mTimer = new Timer();
        scheduleTimer(mTimer, mTimerTask, waitMillisecond);
    }

    private void scheduleTimerCancel() {
        // Either may be null before the first schedule; cancelling an already cancelled task or
        // timer has no effect.
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    protected void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    protected void resetRetryCount() {
        mRetryCount = 0;
    }

    protected void recordDoneStep(String key) {
        putRecordKey(key, true);
    }

    protected void cleanDoneRecord(String key) {
        putRecordKey(key, false);
    }

    protected void skipAllGuide(String key) {
        // Stores a string instead of a boolean, so the same key can hold either type depending on
        // which call wrote it last.
        putRecordKey(key, "Skip All");
    }

    private void putRecordKey(String key, String record) {
        SharedPreferences.Editor prefsEdit = mPrefs.edit();
        prefsEdit.putString(key, record);
        // commit writes synchronously on the calling thread, so the record is saved before the
        // caller continues.
        prefsEdit.commit();
    }

    private void putRecordKey(String key, boolean record) {
        SharedPreferences.Editor prefsEdit = mPrefs.edit();
        prefsEdit.putBoolean(key, record);
        prefsEdit.commit();
    }
}
