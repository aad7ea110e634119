/*
 * Shows a guide hint over the quick-backup start button: a full-screen popup with a hole cut where
 * the button is. run() lets the step start only when no apps are selected for backup and no
 * fragment tagged "dialog" is present. runScript then installs StepHandler and schedules an
 * attempt. On message 1 the handler looks up the button on screen and retries later until the
 * button has a non-zero position. It then inflates the hint, adds a hole-shaped punch over the
 * button and shows the popup. Any touch on the hint calls done(), which records the step under
 * GUIDE_STEP_CLASS_NAME and dismisses the popup.
 */
package com.teltario.backuprestore.guide.step.highlight;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.cling.MultiCling;
import com.teltario.backuprestore.cling.Punch;
import com.teltario.backuprestore.guide.step.GuideStepHandlerImpl;
import com.teltario.backuprestore.utils.GeneralUtils;

public class PromoteQuickBackup extends GuideStepHandlerImpl {
    private ViewGroup mDecorView;
    private PopupWindow mPopupWindow = null;
    private static final String GUIDE_STEP_CLASS_NAME =
            "com.teltario.backuprestore.guide.stepStepHightlight_PromoteQuickBackup";
    private static final String TAG = "PromoteQuickBackup";

    /**
     * The popup is built once here and reused. It is sized MATCH_PARENT both ways, is not clipped
     * to the screen and uses the cling animation, so the overlay can cover the whole decor view.
     */
    public PromoteQuickBackup(MainActivity2 ma) {
        super(ma);
        mPopupWindow = new PopupWindow(getActivity().getApplicationContext(), null, android.R.attr.textSelectHandleWindowStyle);
        mPopupWindow.setSplitTouchEnabled(true);
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setAnimationStyle(R.style.Animation_Cling);
    }

    @Override
    public void run() {
        // Only show the hint when no app is selected for backup and no dialog is shown
        if (getActivity().getMyInstallAppsFragm().getBackupSelectedCount() <= 0) {
            if (getActivity().getFragmentManager().findFragmentByTag("dialog") == null) {
                super.run();
                runScript();
            }
        }
    }

    /**
     * Stores the decor view that the handler later searches for the button and anchors the popup
     * to, installs StepHandler, then schedules the first attempt with a value of 10.
     */
    private void runScript() {
        mDecorView = (ViewGroup) getActivity().getWindow().getDecorView();
        this.setHandler(new StepHandler());
        scheduleTimerReset(10);
    }

    private class StepHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final PopupWindow popupWindow = mPopupWindow;
                    ViewGroup decorView = mDecorView;
                    final View quickBackupBtn = decorView.findViewById(R.id.backup_startBtn);
                    int[] quickBackupLoc = new int[]{0, 0};
                    dpToPixel(10);

                    quickBackupBtn.getLocationOnScreen(quickBackupLoc);
                    // A location of (0, 0) is taken to mean the button has not been placed yet. In
                    // that case the handler reschedules with 200 and leaves without showing
                    // anything, so attempts repeat until the button has a real position.
                    if (decorView == null || (quickBackupLoc[0] == 0 && quickBackupLoc[1] == 0)) {
                        // Target button not laid out yet, try again later
                        if (GeneralUtils.DEBUG) {
                            Log.w(TAG, "Retry schedule task for get traget.");
                        }
                        scheduleTimerResetCount(200);
                        break;
                    }
                    View layout = getActivity().getLayoutInflater().inflate(R.layout.promote_first_backup, null);
                    TextView text = (TextView) layout.findViewById(R.id.text_view_toast);
                    text.setText(getActivity().getString(R.string.quick_backup_hint,
                            getActivity().getString(R.string.button_quickbackup_text)));
                    layout.setOnTouchListener(getTouchListener());
                    popupWindow.setContentView(layout);
                    // The content view is cast to MultiCling, so the root of promote_first_backup
                    // must be a MultiCling. Touches on the cling are forwarded to the layout,
                    // whose listener ends the step.
                    final MultiCling cling = (MultiCling) popupWindow.getContentView();
                    cling.setDispatchMultiClingTouchEventTo(layout);

                    final int[] dialogPunchSize = {
                            quickBackupBtn.getWidth(), quickBackupBtn.getHeight()
                    };

                    // The punch is a hole drawn at the button's position and sized to its current
                    // width and height; for example, a 200x80 button gives a 200x80 hole, leaving
                    // the button visible through the overlay.
                    final Punch punchButton = cling.addPunch("PunchButton");
                    punchButton.setDrawIdentifier(MultiCling.DRAW_ID_HOLE);
                    punchButton.registerClingViewToPosition(quickBackupBtn);
                    punchButton.setRectSize(dialogPunchSize);

                    // Shown with no gravity at (0, 0) over the decor view; with the match-parent
                    // layout mode this makes the overlay cover the window.
                    popupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public View.OnTouchListener getTouchListener() {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                done();
                return true;
            }

        };
    }

    @Override
    public void done() {
        super.done();
        recordDoneStep(GUIDE_STEP_CLASS_NAME);
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        dismissPopupWindow(mPopupWindow);
    }


}
