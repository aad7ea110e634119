/*
 * Shows the backup-button guide: a full-window popup overlay with a hole punched over the backup
 * menu button, and an arrow and message placed beside it. run starts it when apps are installed,
 * some are selected and no dialog is up. runScript then finds the button by a fixed path through
 * the window's view tree and registers a pre-draw listener. On each pre-draw the listener
 * refreshes the over-size warning; when the overlay is hidden or the punch no longer matches the
 * button, it schedules a 10 ms tick that makes StepHandler rebuild and show the overlay. Touching
 * the hole completes the step, and dismiss undoes what run set up.
 */
package com.teltario.backuprestore.guide.step.backup;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.cling.MultiCling;
import com.teltario.backuprestore.cling.Punch;
import com.teltario.backuprestore.guide.step.GuideStepHandlerImpl;
import com.teltario.backuprestore.utils.GeneralUtils;

public class ExplainStartBackupButton extends GuideStepHandlerImpl {

    /**
     * Set when run starts the script and cleared by dismiss, so repeated run calls do not register
     * a second listener while the guide is active.
     */
    private boolean mIsClicked = false;
    /**
     * Created once and reused; each build in StepHandler replaces its content view.
     */
    private PopupWindow mPopupWindow;
    private View mBackupMenuButton;
    /**
     * Kept so dismiss can remove this same instance from the decor view's observer.
     */
    private ViewTreeObserver.OnPreDrawListener mViewTreePreDrawListener;
    private ViewGroup mDecorView;

    public ExplainStartBackupButton(MainActivity2 activity) {
        super(activity);
        this.mPopupWindow = new PopupWindow(getActivity().getApplicationContext(), null, android.R.attr.textSelectHandleWindowStyle);
        mPopupWindow.setSplitTouchEnabled(true);
        // With clipping off, the popup may extend past the screen bounds; with the MATCH_PARENT
        // layout mode below, it covers the whole window.
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setAnimationStyle(2131361823);
    }

    @Override
    public void run() {
        super.run();
        //1. Has installed apps.
        //2. User had checked out some apps
        //3. Haven't click on it.
        //4. No dialog showing.
        if ((getActivity().backupGetInstalledAppsCount() > 0)
                && (getActivity().getMyInstallAppsFragm().getBackupSelectedCount() > 0)
                && mIsClicked == false
                && getActivity().getFragmentManager().findFragmentByTag("dialog") == null) {
            // The flag is set before runScript, so even if the script fails, the guide counts as
            // running until dismiss.
            mIsClicked = true;
            runScript();
        }
    }

    private void runScript() {
        mDecorView = (ViewGroup) getActivity().getWindow().getDecorView();
        try {
            final ViewTreeObserver decorVT = mDecorView.getViewTreeObserver();
            // Walks the fixed child-index path 0, 0, 1, 1, 0 from the decor view; a missing
            // intermediate child is null, so the following getChildAt throws NullPointerException,
            // which is caught below.
            mBackupMenuButton = ((ViewGroup)
                    ((ViewGroup)
                            ((ViewGroup)
                                    ((ViewGroup) mDecorView.getChildAt(0))
                                            .getChildAt(0))
                                    .getChildAt(1))
                            .getChildAt(1))
                    .getChildAt(0);
            //register ViewTreeObserver.
            //use ViewTreeObserver.OnPreDrawListener for avoiding mistake of display.
            decorVT.addOnPreDrawListener(mViewTreePreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (GeneralUtils.DEBUG) {
                        Log.i("AppBackupGuide_GuideStepHandle", "calling ViewTreeObserver.onPreDraw");
                    }
                    // Runs on every frame, so the warning follows selection changes while the
                    // overlay shows.
                    checkOverSize();
                    if (checkRunable()) {
                        if (GeneralUtils.DEBUG) {
                            Log.i("AppBackupGuide_GuideStepHandle", "runable");
                        }
                        // Created on the UI thread, so the handler uses the main looper;
                        // scheduleTimerReset cancels any earlier tick, so a burst of pre-draws
                        // yields one rebuild 10 ms after the last.
                        setHandler(new StepHandler());
                        scheduleTimerReset(10);
                    } else {
                        if (GeneralUtils.DEBUG) {
                            Log.i("AppBackupGuide_GuideStepHandle", "no runable");
                        }
                    }

                    // Returning true lets the current draw go ahead.
                    return true;
                }
            });
            // Forces a draw pass so the listener fires soon even if nothing else redraws.
            mDecorView.invalidate();
        } catch (NullPointerException e) {
            if (GeneralUtils.DEBUG) {
                Log.w("AppBackupGuide_GuideStepHandle", "NullPointerException when guide want to get location, if this message appears always, check view id whether has been changed.");
            }
            e.printStackTrace();
        } catch (IllegalStateException e) {
            if (GeneralUtils.DEBUG) {
                Log.w("AppBackupGuide_GuideStepHandle", "IllegalStateException when guide want to get location, this is because of the view not yet created, wait a minute to retry again.");
            }
            e.printStackTrace();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }


    }

    private void checkOverSize() {
        if (GeneralUtils.DEBUG) {
            Log.i("AppBackupGuide_GuideStepHandle", "checkOverSize");
        }
        // Acts only while the overlay shows; the visibility checks make each branch run once per
        // change rather than on every frame.
        if (mPopupWindow.isShowing()) {
            TextView mWarnMsg = (TextView) mPopupWindow.getContentView().findViewById(R.id.backup_warn_over_size);
            //turn on.
            if (getActivity().getMyInstallAppsFragm().isBackupOversize() && mWarnMsg.getVisibility() == View.GONE) {
                // Formats a fixed byte count with getSizeStr and inserts the result into a string
                // resource to make the warning text.
                String sizeStr = GeneralUtils.getSizeStr(getActivity(), 2147483648L);
                String sizeTypeString = getActivity().getResources().getString(2131165502, sizeStr);
                mWarnMsg.setText(sizeTypeString);
                mWarnMsg.setVisibility(View.VISIBLE);
                if (GeneralUtils.DEBUG) {
                    Log.i("AppBackupGuide_GuideStepHandle", "turn on OverSize string");
                }
            }
            //turn off.
            else if (!getActivity().getMyInstallAppsFragm().isBackupOversize() && mWarnMsg.getVisibility() == View.VISIBLE) {
                mWarnMsg.setVisibility(View.GONE);
                if (GeneralUtils.DEBUG) {
                    Log.i("AppBackupGuide_GuideStepHandle", "turn off OverSize string");
                }
            }
        }
    }

    private boolean checkRunable() {
        boolean result = false;
        // do/while(false) gives a breakable block. The result is true when the overlay is hidden,
        // or when the button's window location differs from the punch, e.g. a button at (980, 40)
        // against a punch at (900, 40) after a layout shift; a null button while showing gives
        // false.
        do {
            if (!mPopupWindow.isShowing()) {
                result = true;
                break;
            }
            if (mBackupMenuButton == null) {
                //nothing to handle.
                break;
            }
            //block for check the global coordinate of mBackupMenuButton is identical to punch.
            int[] locationBackup = new int[]{0, 0};
            int[] locationBackup_Punch = new int[]{0, 0};
            mBackupMenuButton.getLocationInWindow(locationBackup);
            //Get visible punch.
            MultiCling multiCling_temp = (MultiCling) mPopupWindow.getContentView();
            // Looked up by the same name StepHandler gives the punch when building the overlay.
            Punch punchBackup = multiCling_temp.getPunch("punch_backup");
            //check same x/y
            locationBackup_Punch = punchBackup.getPosition();
            if (locationBackup_Punch[0] != locationBackup[0] || locationBackup_Punch[1] != locationBackup[1]) {
                result = true;
                break;
            }
        } while (false);
        return result;
    }

    @Override
    public View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the hole completes the step; returning false means this listener
                // does not report the touch as consumed.
                done();
                return false;
            }
        };
    }

    @Override
    public void done() {
        // super.done cancels the pending tick; the key is recorded as true before the overlay is
        // taken down.
        super.done();
        recordDoneStep("com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton");
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        //unregister ViewTreeObserver
        if (mDecorView != null && mViewTreePreDrawListener != null) {
            // Without this removal, the listener would keep scheduling rebuilds on later frames.
            mDecorView.getViewTreeObserver().removeOnPreDrawListener(mViewTreePreDrawListener);
        }
        dismissPopupWindow(mPopupWindow);
        // Clearing the flag and the retry count lets a later run start from the beginning.
        mIsClicked = false;
        resetRetryCount();
    }

    @Override
    public void reset() {
        super.reset();
        // Stores false under the step's key so the step counts as not done, then takes down any
        // showing overlay.
        cleanDoneRecord("com.teltario.backuprestore.guide.step.StepBackup_ExplainStartBackupButton");
        dismiss();

    }

    /**
     * Receives the what-1 message on the UI thread and builds the overlay; if the re-check below
     * fails, the guide is dismissed instead.
     */
    private class StepHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            //check again for avoiding late response of view creating.
            //1. User had checked out some apps
            //2. No dialog showing.
            if (getActivity().getMyInstallAppsFragm().getBackupSelectedCount() > 0
                    && getActivity().getFragmentManager().findFragmentByTag("dialog") == null) {
                switch (msg.what) {
                    case 1:
                        // Ten dp in pixels, the margin unit below; at density 2 it is 20.
                        int DP_10 = dpToPixel(10);

                        PopupWindow pw = mPopupWindow;

                        ViewGroup decorView = mDecorView;
                        View backupButton = mBackupMenuButton;
                        //catch the global coordinate of backupButton on Screen.
                        int[] locationBackup = new int[]{0, 0};
                        try {
                            // A null button throws NullPointerException here, which is logged
                            // below.
                            backupButton.getLocationInWindow(locationBackup);
                            // A missing decor view retries after 200 ms through the capped
                            // counter; break leaves the switch with nothing shown.
                            if (decorView == null) {
                                if (GeneralUtils.DEBUG) {
                                    Log.w("AppBackupGuide_GuideStepHandle", "Retry schedule task for get traget.");
                                }
                                scheduleTimerResetCount(200);
                                break;
                            }

                            // Inflates a new overlay from a layout resource each time, so a
                            // rebuild never reuses old punches.
                            MultiCling multiCling_inflate = (MultiCling) getActivity().getLayoutInflater().inflate(2130968618, null);
                            pw.setContentView(multiCling_inflate);
                            MultiCling multiCling = (MultiCling) pw.getContentView();

                            multiCling.setDispatchMultiClingTouchEventTo(decorView);

                            int[] backupPunchPosition = new int[]{locationBackup[0], locationBackup[1]};
                            // The height is cut by half of DP_10, e.g. a 96 by 112 button with
                            // DP_10 at 20 gives a 96 by 102 hole at the button's window location.
                            int[] backupPunchSize = new int[]{backupButton.getWidth(), backupButton.getHeight() - DP_10 / 2};

                            // This name must match the one checkRunable looks up.
                            Punch punchBackup = multiCling.addPunch("punch_backup");

                            punchBackup.setDrawIdentifier(MultiCling.DRAW_ID_HOLE);

                            punchBackup.setPosition(backupPunchPosition);
                            punchBackup.setRectSize(backupPunchSize);
                            // Touches on the hole go to this step's listener, which calls done.
                            punchBackup.setOnClingTouchListener(ExplainStartBackupButton.this.getTouchListener());

                            //show popup window
                            //the "window" should be top-level one.
                            pw.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
                            //close menu
                            closeAllPopupMenu();

                            LinearLayout backupGroup = (LinearLayout) multiCling.findViewById(R.id.menu_group_backup);

                            //finding out the right border for Backup group
                            ImageView backupArrow = (ImageView) backupGroup.findViewById(R.id.backup_arrow);
                            LinearLayout.LayoutParams backupArrowLP = (LinearLayout.LayoutParams) backupArrow.getLayoutParams();
                            // Right edge of the arrow inside its group: its left margin plus the
                            // drawable's natural width.
                            int backupArrowRightAnchor = backupArrowLP.leftMargin
                                    + backupArrow.getDrawable().getIntrinsicWidth();


                            FrameLayout.LayoutParams backupLP = (FrameLayout.LayoutParams) backupGroup.getLayoutParams();

                            // The margins below change the group's and arrow's layout params in
                            // place; any other orientation keeps them as inflated.
                            switch (getScreenOrientation()) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    if (GeneralUtils.DEBUG) {
                                        Log.i("AppBackupGuide_GuideStepHandle", "ScreenOrientation: PORT MODE");
                                    }

                                    //Right alignment
                                    int backPrePosX = getScreenWidth() - DP_10 - backupPunchPosition[0] - backupPunchSize[0] * 1 / 2; // Center of key
                                    int backMaxPosX = backupLP.width - DP_10 - backupArrow.getDrawable().getIntrinsicWidth();
                                    // The arrow's right margin puts it under the button's center,
                                    // measured from the screen's right edge less DP_10, and it is
                                    // capped so the arrow stays inside the group; e.g. width 1080,
                                    // DP_10 20, punch x 960 and width 96 give 1080 - 20 - 960 - 48
                                    // = 52.
                                    backupArrowLP.rightMargin = Math.min(backMaxPosX, backPrePosX);
                                    // The group's top sits DP_10 above the hole's bottom edge,
                                    // e.g. y 40 plus height 102 minus 20 gives 122.
                                    backupLP.topMargin = backupPunchPosition[1] + backupPunchSize[1] - DP_10;
                                    break;

                                case Configuration.ORIENTATION_LANDSCAPE:
                                    if (GeneralUtils.DEBUG) {
                                        Log.i("AppBackupGuide_GuideStepHandle", "ScreenOrientation: LAND MODE");
                                    }
                                    // DP_10 * 3 / 2 is integer math, 30 when DP_10 is 20; the
                                    // arrow's right edge lands 30 px past the hole's left edge,
                                    // e.g. x 1700 with anchor 60 gives a left margin of 1670.
                                    backupLP.leftMargin = backupPunchPosition[0] - backupArrowRightAnchor + DP_10 * 3 / 2;
                                    // The top margin likewise sits 1.5 DP_10 above the hole's
                                    // bottom edge.
                                    backupLP.topMargin = backupPunchPosition[1] + backupPunchSize[1] - DP_10 * 3 / 2;
                                    break;
                            }

                            //str of Warning message
                            TextView mWarnMsg = (TextView) pw.getContentView().findViewById(2131755194);
                            // Default text comes from string resources; since the popup is now
                            // showing, checkOverSize then turns its own warning view on or off for
                            // the current selection.
                            String sizeStr = getActivity().getString(2131165509);
                            String sizeTypeString = getActivity().getResources().getString(2131165522, sizeStr);
                            mWarnMsg.setText(sizeTypeString);

                            ExplainStartBackupButton.this.checkOverSize();

                            //need to refresh view ,otherwise show empty content view.
                            multiCling.requestLayout();
                        } catch (NullPointerException e) {
                            // Each catch only logs and nothing is rescheduled here, so any further
                            // attempt comes from a later pre-draw check.
                            if (GeneralUtils.DEBUG) {
                                Log.w("AppBackupGuide_GuideStepHandle", "NullPointerException when guide want to get location, if this message appears always, check view id whether has been changed.");
                            }
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            if (GeneralUtils.DEBUG) {
                                Log.w("AppBackupGuide_GuideStepHandle", "IllegalStateException when guide want to get location, this is because of the view not yet created, wait a minute to retry again.");
                            }
                            e.printStackTrace();
                        } catch (WindowManager.BadTokenException e) {
                            // showAtLocation throws this when the decor view's window token is no
                            // longer valid, e.g. once the activity window has gone.
                            e.printStackTrace();
                        }

                        break;
                }
            } else {
                // The selection emptied or a dialog appeared during the delay, so the overlay is
                // taken down and the step can run again.
                dismiss();
            }
        }
    }
}
