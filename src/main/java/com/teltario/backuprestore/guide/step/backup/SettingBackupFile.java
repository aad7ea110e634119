/*
 * Walks the user through the save-as settings of the backup dialog by laying a full-screen popup
 * over it, with a hole around the dialog and callouts pointing at its controls. run() goes on only
 * when apps are installed and some are selected; runScript() then finds the dialog's views, pins
 * the dialog body at its measured size and hooks a pre-draw listener that installs StepHandler and
 * schedules a timer. StepHandler reads the on-screen positions of the dialog controls and asks for
 * another attempt until they are laid out, then shows the popup and places its callouts by
 * orientation and screen width. A touch on either punch ends the step through done(), which
 * records it and calls dismiss(); a touch on the dialog hole also gives the dialog back its normal
 * layout and shows the keyboard. The decor view, container and body fields are set only in
 * runScript() and are read by all these callbacks.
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckBox;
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

public class SettingBackupFile extends GuideStepHandlerImpl {

    /**
     * Full-screen overlay that hosts the MultiCling; it is created once in the constructor and
     * reused, and StepHandler replaces its content view on each successful attempt.
     */
    private PopupWindow mPopupWindow;

    /**
     * The dialog's first child inside the container; its screen position and size define the hole
     * punched in the overlay.
     */
    private ViewGroup mDialogBody;
    /**
     * Child of the decor view's first child; it is made to fill the window so the body can be
     * placed by gravity inside it.
     */
    private ViewGroup mDialogContainer;
    /**
     * Decor view of the dialog found by the tag "dialog"; view ids are looked up here, and the
     * cling forwards punch touches to it.
     */
    private ViewGroup mDecorView;
    /**
     * Kept so dismiss() can remove it; it stays null until runScript() reaches its creation, which
     * is why dismiss() checks it.
     */
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener;

    public SettingBackupFile(MainActivity2 activity) {
        super(activity);
        // No clipping, match-parent layout mode and layout in screen let the popup span the whole
        // screen from (0,0), so screen coordinates of dialog views can be used directly as
        // positions inside it.
        mPopupWindow = new PopupWindow(getActivity().getApplicationContext(), null, android.R.attr.textSelectHandleWindowStyle);
        mPopupWindow.setSplitTouchEnabled(true);
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setWindowLayoutMode(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mPopupWindow.setAnimationStyle(android.R.attr.textSelectHandleWindowStyle);
        mPopupWindow.setLayoutInsetDecor(false);
        mPopupWindow.setLayoutInScreenEnabled(true);
    }

    @Override
    public void run() {
        super.run();
        // With no installed apps nothing happens after super.run(); with apps but none selected,
        // the step is dismissed instead of shown.
        if (getActivity().backupGetInstalledAppsCount() > 0) {
            if (getActivity().getMyInstallAppsFragm().getBackupSelectedCount() > 0) {
                getActivity().getGuideControl().callDismissGuideOnEvent("Backup_fragment_listitem_onclick");
                runScript();
            } else {
                dismiss();
            }
        }
    }

    private void runScript() {
        hideSoftKeyboard();
        try {
            // Dialog window hierarchy: decor view -> content -> container -> body
            mDecorView = (ViewGroup) ((DialogUtils.MyBackupDialogFragment) getActivity().
                    getFragmentManager().findFragmentByTag("dialog")).getDialog().getWindow().getDecorView();
            // Relies on the fixed hierarchy described above; a missing fragment or child raises
            // the NullPointerException caught below.
            mDialogContainer = (ViewGroup) ((ViewGroup) mDecorView.getChildAt(0)).getChildAt(0);
            mDialogBody = (ViewGroup) mDialogContainer.getChildAt(0);
            mDialogBody.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // One-shot: the listener removes itself on its first call, so the body's size
                    // is captured once, before this code changes it.
                    mDialogBody.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final int dialogOriWidth = mDialogBody.getWidth();
                    final int dialogOriHeight = mDialogBody.getHeight();
                    // The container fills the window while the body is pinned to its measured
                    // pixel size, so the body keeps its size and is placed only by gravity.
                    mDialogContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    mDialogBody.setLayoutParams(new FrameLayout.LayoutParams(dialogOriWidth, dialogOriHeight));

                    // On sw1080dp screens only vertical centering is set, which leaves the body at
                    // the FrameLayout's start edge horizontally.
                    if (isSw1080dp()) {
                        ((FrameLayout.LayoutParams) mDialogBody.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
                    } else {
                        ((FrameLayout.LayoutParams) mDialogBody.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                    }
                }
            });

            // Stays registered until dismiss() removes it, so every frame the body draws installs
            // a new StepHandler and calls scheduleTimerReset(200) again; returning true lets the
            // frame draw.
            mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    setHandler(new StepHandler());
                    scheduleTimerReset(200);
                    return true;
                }
            };

            mDialogBody.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
            // Starts the layout pass that fires the one-shot layout listener above and then the
            // pre-draw listener.
            mDecorView.requestLayout();
        } catch (NullPointerException e) {
            // A missing dialog fragment or view ends up here; the step is only logged and is not
            // retried from this method.
            if (GeneralUtils.DEBUG)
                Log.w("AppBackupGuide_GuideStepHandle", "NullPointerException when guide want to get location," +
                        " if this message appears always, check view id whether has been changed.");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            if (GeneralUtils.DEBUG)
                Log.w("AppBackupGuide_GuideStepHandle", "IllegalStateException when guide want to get location," +
                        " this is because of the view not yet created, wait a minute to retry again.");
            e.printStackTrace();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles message 1 only: it gathers the screen positions of the dialog controls, then builds,
     * shows and arranges the overlay.
     */
    private class StepHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Every array starts at {0,0}, which the check below reads as "not placed on
                    // screen yet".
                    int[] locationDialog, locationSaveAs, locationSaveAsLoc, locationCopyCheck, locationCopyFolder;
                    locationDialog = new int[]{0, 0};
                    locationSaveAs = new int[]{0, 0};
                    locationSaveAsLoc = new int[]{0, 0};
                    locationCopyCheck = new int[]{0, 0};
                    locationCopyFolder = new int[]{0, 0};

                    final int paddingDP = 10;
                    // For example, if dpToPixel turns 10 dp into 20 pixels, the hole is inset 10
                    // pixels per side and the callouts shift by 20.
                    final int paddingPixel = dpToPixel(paddingDP);

                    try {
                        final ViewGroup decorView = mDecorView;
                        mDialogBody.getLocationOnScreen(locationDialog);

                        final TextView saveAsTitle = (TextView) decorView.findViewById(R.id.title_save_as);
                        saveAsTitle.getLocationOnScreen(locationSaveAs);

                        final TextView saveAsLoc = ((TextView) decorView.findViewById(R.id.savelocationtext));
                        saveAsLoc.getLocationOnScreen(locationSaveAsLoc);

                        final CheckBox copyToCheck = (CheckBox) decorView.findViewById(R.id.copy_backupfile_to_storage);
                        copyToCheck.getLocationOnScreen(locationCopyCheck);

                        final ImageView copyFolder = (ImageView) decorView.findViewById(R.id.backup_folder_path_btn);
                        copyFolder.getLocationOnScreen(locationCopyFolder);

                        // Targets not laid out yet: try again later
                        if (decorView == null ||
                                ((locationDialog[0] == 0 && locationDialog[1] == 0) || (locationCopyCheck[0] == 0 && locationCopyCheck[1] == 0)
                                        || (locationCopyFolder[0] == 0 && locationCopyFolder[1]==0))) {
                            if (GeneralUtils.DEBUG) {
                                Log.w("AppBackupGuide_GuideStepHandle", "Retry schedule task for get traget.");
                            }
                            // Only the dialog, the check box and the folder button are tested;
                            // scheduleTimerResetCount(200) asks for another attempt, and break
                            // leaves without showing anything.
                            scheduleTimerResetCount(200);
                            break;
                        }

                        // A new cling is inflated on every successful attempt and replaces the
                        // popup's previous content; touches on its punches are passed on to the
                        // dialog's decor view.
                        final MultiCling multiCling = (MultiCling) getActivity().getLayoutInflater().inflate(R.layout.guide_multicling_setting_file, null);
                        mPopupWindow.setContentView(multiCling);
                        final MultiCling clingLayout = (MultiCling) mPopupWindow.getContentView();
                        clingLayout.setDispatchAllPunchTouchEventTo(decorView);

                        // The hole is inset by half the padding on each side: with paddingPixel
                        // 20, a body at (100,300) sized 600x800 gives a hole at (110,310) sized
                        // 580x780.
                        int[] dialogPunchPosition = new int[]{locationDialog[0] + paddingPixel/2, locationDialog[1] + paddingPixel/2};
                        int[] dialogPunchSize = new int[]{mDialogBody.getWidth() - paddingPixel, mDialogBody.getHeight() - paddingPixel};

                        // The touch-area punch only ends the step via getTouchListener2(); the
                        // hole punch uses getTouchListener(), which also restores the dialog
                        // layout.
                        final Punch punchButton = clingLayout.addPunch("PunchButton");
                        final Punch punchDialog = clingLayout.addPunch("PunchDialog");

                        punchButton.setDrawIdentifier(MultiCling.DRAW_ID_TOUCH_AREA);
                        punchButton.setOnClingTouchListener(getTouchListener2());

                        punchDialog.setDrawIdentifier(MultiCling.DRAW_ID_HOLE);
                        punchDialog.setPosition(dialogPunchPosition);
                        punchDialog.setRectSize(dialogPunchSize);
                        punchDialog.setOnClingTouchListener(getTouchListener());

                        // Shown before the margins below are set; the requestLayout() at the end
                        // applies them.
                        mPopupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);

                        // Callout groups are placed by margins inside the cling's RelativeLayout,
                        // taken from screen coordinates because the popup starts at (0,0).
                        final LinearLayout copyLocationGroup = (LinearLayout) clingLayout.findViewById(R.id.guide_save_as_location_layout);
                        final LinearLayout copyCheckGroup = (LinearLayout) clingLayout.findViewById(R.id.guide_save_as_copy_backup_layout);
                        final LinearLayout copyFolderGroup = (LinearLayout) clingLayout.findViewById(R.id.guide_save_as_copy_backup_to_pc_layout);
                        final RelativeLayout.LayoutParams copyLocationGroupLP = (RelativeLayout.LayoutParams) copyLocationGroup.getLayoutParams();
                        final RelativeLayout.LayoutParams copyCheckGroupLP = (RelativeLayout.LayoutParams) copyCheckGroup.getLayoutParams();
                        final RelativeLayout.LayoutParams copyFolderGroupLP = (RelativeLayout.LayoutParams) copyFolderGroup.getLayoutParams();
                        final Drawable bulletImage = getActivity().getResources().getDrawable(R.drawable.guide_bullet);

                        final ImageView copyLocationLine = (ImageView) copyLocationGroup.findViewById(R.id.saveaslocation_line);
                        final ImageView copyCheckLine = (ImageView) copyCheckGroup.findViewById(R.id.saveaslocation_check_line);
                        final ImageView copyFolderLine = (ImageView) copyFolderGroup.findViewById(R.id.saveaslocation_line_to_pc);
                        final LinearLayout.LayoutParams copyLocationLineLP = (LinearLayout.LayoutParams) copyLocationLine.getLayoutParams();
                        final LinearLayout.LayoutParams copyCheckLineLP = (LinearLayout.LayoutParams) copyCheckLine.getLayoutParams();
                        final LinearLayout.LayoutParams copyFolderLineLP = (LinearLayout.LayoutParams) copyFolderLine.getLayoutParams();

                        // Button punch covers the dialog area below the folder button
                        punchButton.setPosition(dialogPunchPosition[0], locationCopyFolder[1] + copyFolder.getHeight());
                        // The height runs from the button's bottom to the hole's bottom: with the
                        // hole from the example above and a button at y 900 that is 60 high, the
                        // area starts at 960 and is 1090 - 960 = 130 high.
                        punchButton.setRectSize(dialogPunchSize[0],
                                (dialogPunchSize[1] + dialogPunchPosition[1]) - (locationCopyFolder[1] + copyFolder.getHeight()));

                        // Only portrait and landscape move the callouts; any other orientation
                        // keeps the margins from the layout file.
                        switch (getScreenOrientation()) {
                            case Configuration.ORIENTATION_PORTRAIT:
                                if (GeneralUtils.DEBUG) {
                                    Log.i("AppBackupGuide_GuideStepHandle", "ScreenOrientation: PORT MODE");
                                }
                                if(isSw600dp()) {
                                    if(GeneralUtils.DEBUG) {
                                        Log.i("AppBackupGuide_GuideStepHandle", "Screen is sw600dp");
                                    }
                                    // The location line's drawable ends paddingPixel left of the
                                    // save-location text, after the line's own left margin: text
                                    // at x 400, a 120-pixel drawable, margin 10 and padding 20
                                    // give 400 - 120 - 10 - 20 = 250.
                                    copyLocationGroupLP.leftMargin = (locationSaveAsLoc[0] - copyLocationLine.getDrawable().
                                            getIntrinsicWidth() - copyLocationLineLP.leftMargin) - paddingPixel;
                                    // Stacking the bullet height, the line's top margin and the
                                    // line height from the group's top ends paddingPixel below the
                                    // text's vertical middle.
                                    copyLocationGroupLP.topMargin = (locationSaveAsLoc[1] + saveAsLoc.getHeight() / 2) -
                                            bulletImage.getIntrinsicHeight() - copyLocationLineLP.topMargin - copyLocationLineLP.height + paddingPixel;
                                    copyCheckGroupLP.leftMargin = locationCopyCheck[0] + paddingPixel - copyCheckLineLP.leftMargin;
                                    copyCheckGroupLP.topMargin = locationCopyCheck[1] + copyToCheck.getHeight() / 2;
                                    // The folder group is centred on the button's horizontal
                                    // middle, then moved right by the line's right margin, half
                                    // its drawable width and two paddings.
                                    copyFolderGroupLP.leftMargin = (locationCopyFolder[0] +copyFolder.getWidth()/2 -copyFolderGroupLP.width/2)
                                            + copyFolderLineLP.rightMargin + copyFolderLine.getDrawable().getIntrinsicWidth()/2 + 2*paddingPixel;
                                    copyFolderGroupLP.topMargin = locationCopyFolder[1]+copyFolder.getHeight() -paddingPixel;
                                } else {
                                    if(GeneralUtils.DEBUG) {
                                        Log.i("AppBackupGuide_GuideStepHandle", "Screen isn't sw600dp");
                                    }
                                    // Smaller portrait screens align with the drawable's full size
                                    // and use fractions of the padding in place of the line
                                    // margins.
                                    copyLocationGroupLP.leftMargin = locationSaveAsLoc[0] - copyLocationLine.getDrawable().getIntrinsicWidth();
                                    copyLocationGroupLP.topMargin = (locationSaveAsLoc[1] + saveAsLoc.getHeight()) -
                                            copyLocationLine.getDrawable().getIntrinsicHeight() + paddingPixel/2;
                                    copyCheckGroupLP.leftMargin = locationCopyCheck[0] + paddingPixel/3 - copyCheckLineLP.leftMargin;
                                    copyCheckGroupLP.topMargin = locationCopyCheck[1] + copyToCheck.getHeight()/2 - paddingPixel/4;
                                    copyFolderGroupLP.leftMargin = (locationCopyFolder[0] +copyFolder.getWidth()/2 -copyFolderGroupLP.width/2)
                                            + copyFolderLineLP.rightMargin + copyFolderLine.getDrawable().getIntrinsicWidth()/2 - paddingPixel;
                                    copyFolderGroupLP.topMargin= locationCopyFolder[1]+copyFolder.getHeight()-paddingPixel;
                                }
                                break;
                            case Configuration.ORIENTATION_LANDSCAPE:
                                if (GeneralUtils.DEBUG) {
                                    Log.i("AppBackupGuide_GuideStepHandle", "ScreenOrientation: LAND MODE");
                                }
                                if(isSw600dp()) {
                                    if(GeneralUtils.DEBUG) {
                                        Log.i("AppBackupGuide_GuideStepHandle", "Scree is sw600sp");
                                    }

                                    // anchorY1 and anchorY2 are offsets from a group's top to the
                                    // middle of its line, both measured from the check line's top
                                    // margin; subtracting one from a target's vertical middle
                                    // lines the callout up with that target.
                                    final int copyLocationLineWidth = copyCheckLineLP.width;
                                    final int anchorY1 = copyCheckLineLP.topMargin + copyCheckLine.getDrawable().getIntrinsicHeight() / 2;
                                    final int anchorY2 = copyCheckLineLP.topMargin + copyFolderLine.getDrawable().getIntrinsicHeight() / 2;

                                    // A group of this width ends two paddings right of the hole's
                                    // left edge; the location group's left margin is not set in
                                    // landscape, so it keeps its layout position horizontally.
                                    copyCheckGroupLP.leftMargin = (dialogPunchPosition[0] - copyLocationLineWidth) + paddingPixel * 2;
                                    copyLocationGroupLP.topMargin = (locationSaveAs[1] + saveAsTitle.getHeight() / 2) - anchorY1;
                                    // dpToPixel(4) lifts the check callout slightly above the
                                    // computed alignment.
                                    copyCheckGroupLP.topMargin = ((locationCopyCheck[1] + copyToCheck.getHeight() / 2) - anchorY1) -
                                            dpToPixel(4);

                                    // The folder callout starts two paddings left of the button's
                                    // right edge.
                                    copyFolderGroupLP.leftMargin =  locationCopyFolder[0] + copyFolder.getWidth() - paddingPixel * 2;
                                    copyFolderGroupLP.topMargin = (locationCopyFolder[1] + copyFolder.getHeight()/2) - anchorY2;
                                } else {
                                    if (GeneralUtils.DEBUG) {
                                        Log.i("AppBackupGuide_GuideStepHandle", "Screen isn't sw600dp");
                                    }

                                    TextView textView = (TextView) copyCheckGroup.findViewById(R.id.guide_save_as_copy_backup_text);
                                    LinearLayout.LayoutParams textViewLP = (LinearLayout.LayoutParams) textView.getLayoutParams();

                                    // Here the check group's width is rebuilt from the bullet, the
                                    // text's layout width and the line drawable, not taken from
                                    // the line's layout width.
                                    final int copyLocationLineWidth = bulletImage.getIntrinsicWidth() + textViewLP.width
                                            + copyCheckLine.getDrawable().getIntrinsicWidth();
                                    final int anchorY1 = copyCheckLineLP.topMargin + copyCheckLine.getDrawable().getIntrinsicHeight() / 2;
                                    final int anchorY2 = copyCheckLineLP.topMargin + copyFolderLine.getDrawable().getIntrinsicHeight() / 2;
                                    copyCheckGroupLP.leftMargin = (dialogPunchPosition[0] - copyLocationLineWidth) + paddingPixel * 2;
                                    copyLocationGroupLP.topMargin = (locationSaveAs[1] + saveAsTitle.getHeight() / 2) - anchorY1;
                                    copyCheckGroupLP.topMargin = ((locationCopyCheck[1] + copyToCheck.getHeight() / 2) - anchorY1) -
                                            dpToPixel(4);

                                    copyFolderGroupLP.leftMargin = locationCopyFolder[0] + copyFolder.getWidth() - paddingPixel * 2;
                                    copyFolderGroupLP.topMargin = (locationCopyFolder[1]+copyFolder.getHeight()/2) - anchorY2;
                                }
                                break;
                            default:
                                break;
                        }

                        // Applies the margins set above to the cling that is already showing.
                        clingLayout.requestLayout();
                    } catch (NullPointerException e) {
                        // Any failure here leaves the step without an overlay, and this handler
                        // asks for no further attempt.
                        if (GeneralUtils.DEBUG)
                            Log.w("AppBackupGuide_GuideStepHandle", "NullPointerException when guide want to get location," +
                                    " if this message appears always, check view id whether has been changed.");
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        if (GeneralUtils.DEBUG)
                            Log.w("AppBackupGuide_GuideStepHandle", "IllegalStateException when guide want to get location," +
                                    " this is because of the view not yet created, wait a minute to retry again.");
                        e.printStackTrace();
                    }catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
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
                // done() already dismisses the popup, so the rest of this method only restores the
                // dialog.
                done();

                final ViewTreeObserver decorVT;
                decorVT = mDecorView.getViewTreeObserver();

                // Although added first, this runs after the layout listener in the pass started by
                // requestLayout(); posting moves the visibility change past that pass.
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

                // One-shot: undoes the pinned size set in runScript() and hides the container
                // while the new layout takes effect.
                decorVT.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mDecorView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        mDialogContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                        mDialogBody.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        mDialogContainer.setVisibility(View.INVISIBLE);
                    }
                });

                mDecorView.requestLayout();
                showSoftKeyboard(mDecorView.findViewById(R.id.savedfilename_edittext));
                return true;
            }
        };
    }

    /**
     * Used for the touch area below the folder button; it consumes the touch and only ends the
     * step.
     */
    public View.OnTouchListener getTouchListener2() {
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
        recordDoneStep("com.teltario.backuprestore.guide.step.StepBackup_SettingBackupFile");
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (mOnPreDrawListener != null) {
            mDialogBody.getViewTreeObserver().removeOnPreDrawListener(mOnPreDrawListener);
        }
        dismissPopupWindow(mPopupWindow);
        resetRetryCount();
    }

    @Override
    public void reset() {
        super.reset();
        cleanDoneRecord("com.teltario.backuprestore.guide.step.StepBackup_SettingBackupFile");
        dismiss();
    }
}
