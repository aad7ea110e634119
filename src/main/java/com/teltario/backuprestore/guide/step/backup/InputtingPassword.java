/*
 * Drives the guide step that highlights the backup password dialog. run checks that apps are
 * installed and selected, then runScript reaches into the dialog fragment tagged "dialog", pins
 * its body to its laid-out size and installs StepHandler. Once the body has a nonzero screen
 * position, the handler fills a full-screen PopupWindow with a MultiCling overlay holding a hole
 * over the dialog and a touch area below the text_button view, then places the tips group beside
 * the password field. Touching either punch calls done; touching the hole also restores the
 * dialog's layout and opens the keyboard on the password field. The three view fields are filled
 * only by runScript and are read by every later callback.
 */
package com.teltario.backuprestore.guide.step.backup;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.cling.MultiCling;
import com.teltario.backuprestore.cling.Punch;
import com.teltario.backuprestore.guide.step.GuideStepHandlerImpl;
import com.teltario.backuprestore.utils.DialogUtils;
import com.teltario.backuprestore.utils.GeneralUtils;

public class InputtingPassword extends GuideStepHandlerImpl {
    /**
     * Hosts the MultiCling overlay; one instance is reused, and each handler pass replaces its
     * content view.
     */
    private PopupWindow mPopupWindow = new PopupWindow(
            getActivity().getApplicationContext(), null, android.R.attr.textSelectHandleWindowStyle);
    /**
     * Container, body and decor view of the backup dialog, set by runScript and null until it
     * succeeds; the touch listeners and StepHandler dereference them without checks.
     */
    private ViewGroup mDialogContainer;
    private ViewGroup mDialogBody;
    private ViewGroup mDecorView;

    public InputtingPassword(MainActivity2 activity) {
        super(activity);

        mPopupWindow.setSplitTouchEnabled(true);
        mPopupWindow.setClippingEnabled(false);
        // Full-size, unclipped and laid out in screen coordinates, so showAtLocation at (0,0)
        // lines the overlay up with values from getLocationOnScreen.
        mPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setAnimationStyle(android.R.attr.textSelectHandleWindowStyle);

        mPopupWindow.setLayoutInScreenEnabled(true);
        mPopupWindow.setLayoutInsetDecor(false);
    }

    @Override
    public void run() {
        super.run();

        // With no installed apps neither branch runs, so the step neither starts nor dismisses;
        // with apps but no selection it dismisses instead of showing the overlay.
        if (getActivity().backupGetInstalledAppsCount() > 0) {
            if (getActivity().getMyInstallAppsFragm().getBackupSelectedCount() > 0) {
                runScript();
            } else {
                dismiss();
            }
        }
    }

    private void runScript() {
        hideSoftKeyboard();

        try {
            DialogUtils.MyBackupDialogFragment dialog = (DialogUtils.MyBackupDialogFragment)
                    getActivity().getFragmentManager().findFragmentByTag("dialog");

            // Walks fixed child indices: the decor's first child, its first child as the
            // container, and that container's first child as the body; a missing fragment or
            // dialog surfaces as the NullPointerException caught below.
            mDecorView = (ViewGroup) dialog.getDialog().getWindow().peekDecorView();
            mDialogContainer = (ViewGroup) ((ViewGroup) mDecorView.getChildAt(0)).getChildAt(0);
            mDialogBody = (ViewGroup) mDialogContainer.getChildAt(0);

            mDialogBody.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            // Removed first so the body is pinned once; otherwise every later
                            // layout would re-read the already pinned size.
                            mDialogBody.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // The size is read before any params change, so after the container is
                            // stretched to fill the window the body keeps its measured size, e.g.
                            // 600x500.
                            int dialogOriWidth = mDialogBody.getWidth();
                            int dialogOriHeight = mDialogBody.getHeight();
                            mDialogContainer.setLayoutParams(
                                    new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            mDialogBody.setLayoutParams(
                                    new FrameLayout.LayoutParams(dialogOriWidth, dialogOriHeight));
                            // On sw1080dp screens the body is centred only vertically, so it sits
                            // at the container's left edge; elsewhere it is centred both ways.
                            if ( isSw1080dp() ){
                                ((FrameLayout.LayoutParams) mDialogBody.getLayoutParams()).gravity
                                        = Gravity.CENTER_VERTICAL;
                            } else {
                                ((FrameLayout.LayoutParams) mDialogBody.getLayoutParams()).gravity
                                        = Gravity.CENTER;
                            }
                        }
                    });

            mDecorView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {

                        @Override
                        public boolean onPreDraw() {
                            mDialogBody.getViewTreeObserver().removeOnPreDrawListener(this);
                            // The handler is installed only at the first pre-draw, after the pass
                            // that pinned the body, and its first attempt is scheduled with 200.
                            setHandler(new StepHandler());
                            scheduleTimerReset(200);
                            return true;
                        }
                    });

            // Forces a layout pass so both listeners fire even when the dialog is already laid
            // out.
            mDecorView.requestLayout();
        } catch (NullPointerException e) {
            if(GeneralUtils.DEBUG) Log.w("AppBackupGuide_GuideStepHandle", "NullPointerException when guide want to get location, " +
                    "if this message appears always, check view id whether has been changed.");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            if(GeneralUtils.DEBUG) Log.w("AppBackupGuide_GuideStepHandle", "IllegalStateException when guide want to get location, " +
                    "this is because of the view not yet created, wait a minute to retry again.");
            e.printStackTrace();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener for the dialog hole: it ends the step, then restores the dialog to a full-width,
     * wrap-content body inside a full container.
     */
    @Override
    public OnTouchListener getTouchListener() {
        return new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                done();

                ViewTreeObserver decorVT = mDecorView.getViewTreeObserver();
                decorVT.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        mDecorView.getViewTreeObserver().removeOnPreDrawListener(this);

                        mDialogContainer.post(new Runnable() {

                            @Override
                            public void run() {
                                mDialogContainer.setVisibility(View.VISIBLE);
                            }
                        });

                        return true;
                    }
                });
                // Global layout runs before pre-draw in a traversal: this callback applies the
                // restored params and hides the container, then the pre-draw callback posts making
                // it visible, so it reappears on a later message rather than in the same pass.
                decorVT.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        mDialogContainer.setLayoutParams(
                                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                        mDialogBody.setLayoutParams(
                                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                        mDialogContainer.setVisibility(View.INVISIBLE);

                    }
                });
                mDecorView.requestLayout();

                // The keyboard opens on the password field that runScript hid it from; the touch
                // is consumed by returning true.
                showSoftKeyboard(mDecorView.findViewById(R.id.edit2_password));
                return true;
            }
        };
    }

    /**
     * Listener for the touch area under the button: it only ends the step, leaving the dialog
     * layout pinned as runScript set it.
     */
    public OnTouchListener getTouchListener2() {
        return new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                done();
                return true;
            }
        };
    }

    /**
     * Builds the overlay when message 1 arrives; any other message is ignored.
     */
    private class StepHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int dpOffset = 10;

                    int[] locationDialog = {0, 0};
                    int[] locationPass = {0, 0};
                    int[] locationButton = {0, 0};

                    // Ten dp converted to pixels, e.g. 30 at three pixels per dp; it sets both the
                    // hole inset and a portrait tip offset.
                    int paddingPx = dpToPixel(dpOffset);

                    try {
                        ViewGroup decorView = mDecorView;
                        mDialogBody.getLocationOnScreen(locationDialog);

                        EditText passEdit = (EditText) decorView.findViewById(R.id.edit2_password);
                        passEdit.getLocationOnScreen(locationPass);

                        View checkBox = decorView.findViewById(R.id.text_button);
                        checkBox.getLocationOnScreen(locationButton);

                        // A body still at (0,0) is taken as not yet placed on screen, which leads
                        // to the retry branch.
                        if (decorView != null && (locationDialog[0] != 0 || locationDialog[1] != 0)) {
                            MultiCling layout = (MultiCling)
                                    getActivity().getLayoutInflater().inflate(R.layout.multi_punch_multi_linear_popup, null);
                            // A fresh MultiCling layout is inflated on every pass, so earlier
                            // punches are not carried over.
                            mPopupWindow.setContentView(layout);

                            MultiCling mcg = (MultiCling) mPopupWindow.getContentView();
                            // Touches on punches are passed through to the dialog's decor view.
                            mcg.setDispatchAllPunchTouchEventTo(decorView);

                            int punchXGap = paddingPx/2;
                            int punchYGap = paddingPx/2;
                            // The dialog punch is inset by half the padding on each side. If
                            // paddingPx is 30 and the body is at (100,400) with size 600x500, the
                            // punch is at (115,415) with size 570x470.
                            int[] scr_position_dialog = {locationDialog[0] + punchXGap, locationDialog[1] + punchYGap};
                            int[] scr_size_dialog = {
                                    mDialogBody.getWidth() - paddingPx,
                                    mDialogBody.getHeight() - paddingPx};

                            // The button punch is a touch area calling getTouchListener2; the
                            // dialog punch is a hole over the inset body calling getTouchListener.
                            Punch pb = mcg.addPunch("PunchButton");
                            Punch pd = mcg.addPunch("PunchDialog");
                            pb.setDrawIdentifier(MultiCling.DRAW_ID_TOUCH_AREA);
                            pb.setOnClingTouchListener(getTouchListener2());
                            pd.setDrawIdentifier(MultiCling.DRAW_ID_HOLE);
                            pd.setPosition(scr_position_dialog);
                            pd.setRectSize(scr_size_dialog);
                            pd.setOnClingTouchListener(getTouchListener());

                            mPopupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);

                            LinearLayout tipsGroup = (LinearLayout) mcg.findViewById(R.id.multi_linear_popup_tipstexts_group);
                            RelativeLayout.LayoutParams tipsGroupLP = (RelativeLayout.LayoutParams) tipsGroup.getLayoutParams();

                            Drawable bullet = getActivity().getResources().getDrawable(R.drawable.common_guide_bullet);

                            TextView firstText = (TextView) tipsGroup.findViewById(R.id.tips_first_text);
                            ImageView firstLine = (ImageView) tipsGroup.findViewById(R.id.tips_first_line);

                            LinearLayout.LayoutParams firstTextLP = (LinearLayout.LayoutParams) firstText.getLayoutParams();
                            LinearLayout.LayoutParams firstLineLP = (LinearLayout.LayoutParams) firstLine.getLayoutParams();

                            int left = locationPass[0];
                            int top = locationPass[1];

                            // (punch) button position
                            pb.setPosition(scr_position_dialog[0],
                                    locationButton[1] + checkBox.getHeight());
                            // The touch area spans from the bottom of the text_button view to the
                            // bottom of the hole: with the hole at y 415 and height 470 (bottom
                            // 885) and the button at y 700 with height 60 (bottom 760), its height
                            // is 125 and its width matches the hole's.
                            pb.setRectSize(scr_size_dialog[0],
                                    scr_position_dialog[1] + scr_size_dialog[1] - (locationButton[1] + checkBox.getHeight()));

                            // Only portrait and landscape are handled; any other orientation
                            // leaves the tips group's margins as inflated.
                            switch (getScreenOrientation()) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    if(GeneralUtils.DEBUG) Log.i("AppBackupGuide_GuideStepHandle", "ScreenOrientation: PORT MODE");
                                    if (isSw600dp()) {
                                        if(GeneralUtils.DEBUG) Log.i("AppBackupGuide_GuideStepHandle", "Screen is sw600dp");
                                        // Portrait sw600 example: password field at (200,600) with
                                        // height 80, line width 40 and left margin 10 gives left
                                        // 150; bullet height 20, line top margin 8, line height 30
                                        // and padding 30 give top 600+40-58+30 = 612.
                                        left -= firstLine.getDrawable().getIntrinsicWidth() + firstLineLP.leftMargin;
                                        top += passEdit.getHeight() / 2; // vertical center
                                        top -= bullet.getIntrinsicHeight() + firstLineLP.topMargin + firstLineLP.height;
                                        top += paddingPx;
                                    } else {
                                        if(GeneralUtils.DEBUG) Log.i("AppBackupGuide_GuideStepHandle", "Screen isn't sw600dp");
                                        // Smaller portrait screens shift only by the line image's
                                        // own size, so its end points at the field's vertical
                                        // centre.
                                        left -= firstLine.getDrawable().getIntrinsicWidth();
                                        top += passEdit.getHeight() / 2; // vertical center
                                        top -= firstLine.getDrawable().getIntrinsicHeight();
                                    }

                                    tipsGroupLP.leftMargin = left;
                                    tipsGroupLP.topMargin = top;
                                    break;
                                case Configuration.ORIENTATION_LANDSCAPE:
                                    if(GeneralUtils.DEBUG) Log.i("AppBackupGuide_GuideStepHandle", "ScreenOrientation: LAND MODE");
                                    if (isSw600dp()) {
                                        if(GeneralUtils.DEBUG) Log.i("AppBackupGuide_GuideStepHandle", "Screen is sw600dp");
                                        // Landscape sw600 shifts left by the line's layout width
                                        // and up by its top margin plus half its image height,
                                        // aligning the line's middle with the field's centre.
                                        int adjustLeft = firstLineLP.width;
                                        int adjustTop = firstLineLP.topMargin + firstLine.getDrawable().getIntrinsicHeight() / 2;

                                        tipsGroupLP.leftMargin = left - adjustLeft;
                                        tipsGroupLP.topMargin = top + passEdit.getHeight() / 2 - adjustTop;
                                    } else {
                                        if(GeneralUtils.DEBUG) Log.i("AppBackupGuide_GuideStepHandle", "Screen isn't sw600dp");
                                        // Smaller landscape screens shift left by the bullet, the
                                        // first text's layout width and the line image together,
                                        // placing the whole tip row left of the field.
                                        int adjustLeft = bullet.getIntrinsicWidth() + firstTextLP.width + firstLine.getDrawable().getIntrinsicWidth();
                                        int adjustTop = firstLineLP.topMargin + firstLine.getDrawable().getIntrinsicHeight() / 2;

                                        tipsGroupLP.leftMargin = left - adjustLeft;
                                        tipsGroupLP.topMargin = top + passEdit.getHeight() / 2 - adjustTop;
                                    }
                                    break;
                            }

                            // Relayout applies the margins and the button punch bounds set after
                            // the popup was shown.
                            mcg.requestLayout();
                            return;
                        } else {

                            if(GeneralUtils.DEBUG) Log.w("AppBackupGuide_GuideStepHandle", "Retry schedule task for get traget.");

                            // Schedules another attempt through scheduleTimerResetCount with 200,
                            // unlike runScript's first scheduleTimerReset.
                            scheduleTimerResetCount(200);
                        }
                    } catch (NullPointerException e) {
                        if(GeneralUtils.DEBUG) Log.w("AppBackupGuide_GuideStepHandle", "NullPointerException when guide want to get location, " +
                                "if this message appears always, check view id whether has been changed.");
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        if(GeneralUtils.DEBUG) Log.w("AppBackupGuide_GuideStepHandle", "IllegalStateException when guide want to get location, " +
                                "this is because of the view not yet created, wait a minute to retry again.");
                        e.printStackTrace();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Records this step under its fixed key before dismissing, so reset can clear the same record.
     */
    @Override
    public void done() {
        super.done();
        recordDoneStep("com.teltario.backuprestore.guide.step.StepBackup_InputtingPassword");
        dismiss();
    }

    /**
     * Besides the base dismissal, closes the overlay popup and resets the retry count so a later
     * run starts afresh.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        dismissPopupWindow(mPopupWindow);
        resetRetryCount();
    }

    /**
     * Clears the done record for this step's key and closes any overlay.
     */
    @Override
    public void reset() {
        super.reset();
        cleanDoneRecord("com.teltario.backuprestore.guide.step.StepBackup_InputtingPassword");
        dismiss();
    }
}
