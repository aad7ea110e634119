/*
 * Entry activity that gates the app before handing over to MainActivity2. It sets orientation and
 * theme, refuses to start when internal free space is too low, prepares the backup temp paths and
 * output folder, then shows an EULA dialog, a permission dialog on CN products, or forwards
 * straight on with the launch intent's data and type. Dialogs are DialogUtils fragments kept under
 * the single tag "dialog", so the two showDialogs overloads share one slot; the second hands the
 * current dialog's id to the next one as its previous id.
 */
package com.teltario.backuprestore.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.cta.CTAUtils;
import com.teltario.backuprestore.resolution.Resolution;
import com.teltario.backuprestore.utils.DialogUtils;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.ThemeUtils;
import com.teltario.backuprestore.utils.UserUtils;

import java.io.File;
import java.io.IOException;

public class BackupRestoreFrontDoor extends Activity {
    private static final String TAG = "BackupRestoreFrontDoor";
    /**
     * True only on builds whose ro.debuggable property is set.
     */
    private static final boolean LOGGABLE =
            android.os.SystemProperties.getBoolean("ro.debuggable", false);
    /**
     * Static, so both flags outlive this instance within the process; bIsFrontDoor is set again on
     * every onCreate, and bIsHome set true skips the CTA permission dialog.
     */
    public static boolean bIsFrontDoor =true;
    @SuppressWarnings("WeakerAccess")
    public static boolean bIsHome = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bIsFrontDoor =true;
        Resolution.Init(this);
        // Phones are locked to portrait; pads leave orientation to the system.
        if (!Resolution.IsPad()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        ThemeUtils.setTheme(this, ThemeUtils.sThemeAsusLightId, R.style.Theme_AbuCustomize_Light);

        // 10*1024*1024 = 10,485,760 bytes; below that the activity pauses 200 ms on the UI thread,
        // shows a toast and finishes before any setup.
        if(GeneralUtils.getInternalFreeSpace() < 10*1024*1024) {
            try{
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(BackupRestoreFrontDoor.this, R.string.not_enough_storage, Toast.LENGTH_LONG).show(); 
            finish();
            // Return so no path setup, dialog or activity start runs on an activity that is
            // finishing.
            return;
        }
        setTitle(R.string.app_name);
        UserUtils.checkCurrentUserIsOwner();
        // update backup tempMetA path
        GeneralUtils.initBackupTempMetaFullPath(this);
        // update backup temptmpHeader path
        GeneralUtils.initBackupTempHeaderFullPath(this);
        // check if the path is available and ensure the dir exists.
        ensureFolderExist();
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        setTitle(R.string.app_name);
        // Until "skip_eula" is true, dialog id 1 is shown and this activity stays open instead of
        // forwarding.
        if (!pref.getBoolean("skip_eula", false)) {
            // EULA dialog
            showDialogs(1);
        } else {
            // On CN products either the single all-check flag or all five separate remember flags
            // must be true to go on; the && chain stops at the first false flag.
            if (CTAUtils.checkIsCNProduct()) {
                // check CTA info
                boolean ctaActState = CTAUtils.getSharedPreferBooleanValue(this,
                        "cta_act_frist_page_all_check_statu", false);
                if (ctaActState) {
                    // turn to the next activity
                    shouldStartMainActivity2();
                } else {
                    // check signal info
                    ctaActState = CTAUtils.getSharedPreferBooleanValue(this,
                            "cat_act_write_callog_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(this,
                                    "cat_act_write_contacts_remeber",false)
                            && CTAUtils.getSharedPreferBooleanValue(this,
                                    "cat_act_write_MS_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(this,
                                    "cat_act_write_calendar_remeber", false)
                            && CTAUtils.getSharedPreferBooleanValue(this,
                                    "cat_act_write_network_remeber", false);
                    if (ctaActState) {
                        // turn to the next activity
                        shouldStartMainActivity2();
                    } else {
                        // the first time see this page,show a dialog
                        // for permission management
                        if (!bIsHome){
                            // Dialog 46 is shown only when bIsHome is false; otherwise the check
                            // is skipped.
                            showDialogs( 46 );
                        }else{
                            shouldStartMainActivity2();
                        }
                    }
                }
            } else {
                shouldStartMainActivity2();
            }
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses a MainActivity2 already at the top of the task, and finish
     * removes this activity from the back stack.
     */
    public void shouldStartMainActivity2() {
        Intent mainIntent = new Intent(this,
                MainActivity2.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.setDataAndType(getIntentData(), getIntentType());
        startActivity(mainIntent);
        finish();
    }
    
    /**
     * Builds INTERNAL_PATH/ASUS/ASUSBackup/; when the folder exists or was created it is
     * registered for MTP on a background thread so onCreate is not blocked, and a failure is only
     * logged, so startup goes on either way.
     */
    private void ensureFolderExist() {
        final String abuOutputPath = GeneralUtils.INTERNAL_PATH + "/ASUS" + "/ASUSBackup" + "/";

        if(FileUtils.ensureFolderExist(abuOutputPath)) {
            final Thread t = new Thread() {
                public void run() {
                    final String abuOutputPath = GeneralUtils.INTERNAL_PATH + "/ASUS" + "/ASUSBackup" + "/";
                    File file = new File(abuOutputPath);
                    try {
                        // An IOException from the MTP registration is logged and the thread ends.
                        GeneralUtils.addFileToMTP(getBaseContext(), file);
                    } catch (IOException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            };
            t.start();
        } else {
            Log.e(TAG, "failed to create dir: " + abuOutputPath);
        }
    }
    
    public String getIntentType() {
        return getIntent().getType();
    }

    public Uri getIntentData() {
        return getIntent().getData();
    }

    /** shows the given dialog unless a dialog is already showing */
    public void showDialogs(int whichDialog) {
        android.util.Log.d(TAG, "showDialog: " + whichDialog);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        // -1 tells the new dialog there is no previous one.
        int bkStatus = -1;
        // Does nothing if a dialog is already under the tag or the id is -1, so a second call
        // cannot stack dialogs.
        if (prev == null && whichDialog != -1) {
            DialogUtils.MyBackupDialogFragment fragment = DialogUtils.MyBackupDialogFragment
                    .newInstance(whichDialog, bkStatus);
            fragment.show(ft, "dialog");
        }
    }

    /** replaces the current dialog, passing its id on as the previous one */
    public void showDialogs(int whichNext, boolean saveAsPrevious) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        int bkStatus = -1;
        // A fragment that is already being removed is ignored, so its id is not passed on and it
        // is not removed twice.
        if (prev != null && !prev.isRemoving()) {
            // The cast requires every fragment under the "dialog" tag to be a
            // MyBackupDialogFragment.
            bkStatus = ((DialogUtils.MyBackupDialogFragment) prev).getCurDialogId();
            ft.remove(prev);
        }
        // -1 means only close the current dialog, so the removal alone is committed; otherwise
        // show commits the removal and the new dialog together.
        if (whichNext != -1) {
            DialogUtils.MyBackupDialogFragment fragment = DialogUtils.MyBackupDialogFragment
                    .newInstance(whichNext, bkStatus);
            try {
                fragment.show(ft, "dialog");
            } catch (Exception e) {
                // Any exception from show is logged, not thrown.
                Log.d(TAG, "showDialog: " + e);
            }
        } else {
            ft.commit();
        }
    }

}
