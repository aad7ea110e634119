package com.teltario.backuprestore.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageEventListener;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.backuprestore.BackupAsyncTask;
import com.teltario.backuprestore.IFragmentCallback;
import com.teltario.backuprestore.UpdateActionBarListener;
import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.BackupRestoreFrontDoor;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MainFunctionFragment;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.adapter.ResultAdapter;
import com.teltario.backuprestore.adapter.RetryListAdapter;
import com.teltario.backuprestore.backup.CheckingState;
import com.teltario.backuprestore.backup.CopySpaceCheckingState;
import com.teltario.backuprestore.backup.FlowCheckingContext;
import com.teltario.backuprestore.cta.CTAUtils;
import com.teltario.backuprestore.database.AppBackup;
import com.teltario.backuprestore.schedule.BackupScheduleService;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container with only static members and nested types; the dialogs live in MyBackupDialogFragment,
 * and the two text helpers at the bottom are shared by its builders.
 */
public final class DialogUtils {
	/**
	 * Sort choice shared by every fragment instance because it is static; createSortDialog passes
	 * it as the preselected item, so the default 0 preselects the first entry of the sort array
	 * until setDialogSortType changes it.
	 */
	private static int mType;
	
	/**
	 * Must be called before the sort dialog (id 40) is created, because createSortDialog reads
	 * mType only once, when it builds the single-choice list; a later call does not change an open
	 * dialog.
	 */
	public static void setDialogSortType(int type) {
		mType = type;
	}
		
    /**
     * One fragment class serves every dialog id, so most fields are meaningful only for some ids;
     * onSizeChanged comes from MyInstalledAppsFragment.AppSizeUpdateListener and refreshes the app
     * info dialog when sizes finish loading.
     */
    public static class MyBackupDialogFragment extends DialogFragment
            implements MyInstalledAppsFragment.AppSizeUpdateListener {
        /**
         * Copied from GeneralUtils.DEBUG when the class loads; it only gates the Log.d calls,
         * never behaviour.
         */
        private static final boolean loggable = GeneralUtils.DEBUG;
        /**
         * mId selects the dialog built by onCreateDialog and the branch taken in every callback;
         * mPrevId is the dialog that led here, -1 when newInstance was not given one, and only
         * backupInsufficientSpaceDialog reads it (comparing against 32).
         */
        int mId, mPrevId;
        /**
         * Set in onAttach to the host activity; every builder, preference read and system-service
         * lookup goes through it, so no dialog can be built before the fragment is attached.
         */
        Context mContext;
        PackageManager mPackageManager;
        /**
         * mListener and mFragCallback both stay null until setListener is called; handlers
         * dereference them without checks, so an unset callback fails only when the button is
         * pressed or the builder reaches them.
         */
        UpdateActionBarListener mListener;
        /**
         * Position of the stored update frequency inside PREF_FREQLIST, written by setFreqList and
         * used as the preselected row of the frequency dialog.
         */
        int index= 0;
        IFragmentCallback mFragCallback;
        /**
         * Created in onCreate and registered only between onResume and onPause, so storage changes
         * are observed only while the dialog is in the foreground.
         */
        ExternalStorageMountListener mStorageMountListener;
        /**
         * Labels of the frequency dialog, loaded by initUI; the dialog maps a row position
         * straight into PREF_FREQLIST, so these labels must stay in the same order as that array.
         */
        static public String[] freq_menu;
        /**
         * True between onResume and onPause, mirroring the registration of the storage listener.
         */
        boolean mAttached;
        /**
         * Frequency values stored under "updatefreq", in row order; the default read by
         * getUpdateFreq is entry 2, which is 7.
         */
        final static int[] PREF_FREQLIST ={-1,1,7,30};
        /**
         * Row last tapped in the frequency dialog; being static, it is shared by every instance,
         * and createFreqDialog resets it to index each time the dialog is built, so a cancelled
         * choice does not leak into the next dialog.
         */
        static int SELECT_INDEX=0;
        /**
         * Opened lazily by initPredt on the schedule preferences file; preEdt is the single editor
         * reused by setFreqList and the frequency dialog's OK button.
         */
        private SharedPreferences pref;
		private SharedPreferences.Editor preEdt;
		/**
		 * Log tag shared with the schedule service log lines, so frequency changes can be followed
		 * in one filter.
		 */
		final String SCHE_TAG = "BackupScheduleService";
        
        // Factory
        public static MyBackupDialogFragment newInstance(int id, int prevId) {
            // Putting the ids in the arguments Bundle lets them survive fragment recreation, since
            // the framework restores the arguments and onCreate reads them again.
            MyBackupDialogFragment f = new MyBackupDialogFragment();
            Bundle args = new Bundle();
            args.putInt("id", id);
            args.putInt("prev_id", prevId);
            f.setArguments(args);
            return f;
        }

        /**
         * Returns 0 until onCreate has copied the id from the arguments.
         */
        public int getCurDialogId() {
            return mId;
        }

        /**
         * Keeps the activity as the context; onCreate reads mContext right away, so this must run
         * first, which the fragment lifecycle guarantees.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mContext = activity;
        }
        

        /**
         * getArguments() is assumed non-null, so the fragment has to be created through
         * newInstance; the optional prev_id falls back to -1.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Pick up the data for the dialog to display
            // id is required
            mId = getArguments().getInt("id");
            // prev_id is optional
            mPrevId = getArguments().getInt("prev_id", -1);

            // Needed only by the about dialog (id 24) to read the installed version name.
            mPackageManager = mContext.getPackageManager();
            // One listener per fragment so the same object can be registered in onResume and
            // unregistered in onPause.
            mStorageMountListener = new ExternalStorageMountListener();
        }

 
        /**
         * Registers the storage listener on every resume; the matching unregister in onPause keeps
         * each registration paired with exactly one removal.
         */
        @Override
        public void onResume() {
            super.onResume();

            // register listeners
            mAttached = true;
            final StorageManager storageMng = (StorageManager) mContext.getSystemService(
                    Context.STORAGE_SERVICE);
            storageMng.registerListener(mStorageMountListener);

            // For the file-name dialog (3) and the two password dialogs (4, 8) the host's guide
            // control is told which dialog appeared; these ids therefore require MainActivity2 as
            // host.
            switch (mId) {
                case 3:
                	((MainActivity2)getActivity()).getGuideControl().callGuideOnEvent("Backup_show_setting_file_dialog");
                	break;
                case 4:
                case 8:
                	((MainActivity2)getActivity()).getGuideControl().callGuideOnEvent("Backup_show_input_password_dialog");
                	break;
                default:
                    break;
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        /**
         * Unregisters with the same listener instance registered in onResume, so no storage events
         * reach a paused dialog.
         */
        @Override
        public void onPause() {
            super.onPause();

            // unregister listeners
            mAttached = false;
            final StorageManager storageMng = (StorageManager) mContext.getSystemService(
                    Context.STORAGE_SERVICE);
            storageMng.unregisterListener(mStorageMountListener);
        }

        /**
         * Saves only what the framework cannot rebuild by itself: the EULA scroll progress and the
         * password layout visibility.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            if (loggable) {
                Log.d("DialogUtls", "onSaveInstanceState");
            }
            // For the EULA, 1 is stored once the agree box is enabled (the user has reached the
            // end); otherwise the last visible row. On recreation any value above 0 makes
            // onCreateDialog select row 1, so a user who had scrolled to the end sees the end
            // again.
            if (mId == 1) {
                final ListView list = (ListView) getDialog().findViewById(2131755171);
                final CheckBox agree = (CheckBox)getDialog().findViewById(2131755172);
                outState.putInt("eula_list_state", agree.isEnabled() ?
                        1 : list.getLastVisiblePosition());
            } else if (mId == 4 || mId == 8) {
                // For the password dialogs the visibility constant of the custom-password section
                // is saved; a missing layout is saved as GONE, which restores the default-password
                // view.
                LinearLayout layout = (LinearLayout) getDialog().findViewById(2131755125);
                int isVisible = (layout != null) ? layout.getVisibility() : View.GONE;
                outState.putInt("is_pwd_layout_visible", isVisible);

            }
        }

        /**
         * Called when app sizes finish loading; only the app info dialog (31) shows sizes, and
         * getDialog() is null before the dialog exists, hence both checks.
         */
        @Override
        public void onSizeChanged() {
            if (mId == 31 && getDialog() != null) {
                final TextView dataSize = (TextView) getDialog().findViewById(2131755046);
                final TextView totalSize = (TextView) getDialog().findViewById(2131755048);

                // Reads the selected app afresh each time so the text reflects sizes computed
                // after the dialog first opened.
                final AppEntry app = mFragCallback.backupGetSelectedAppInfo();

                dataSize.setText(GeneralUtils.getSizeStr(mContext, app.dataSize));
                totalSize.setText(GeneralUtils.getSizeStr(mContext, app.size));
            }
        }

        /**
         * Must run before the dialog is created: builders call mFragCallback while building, and
         * button handlers call both without null checks.
         */
        public void setListener(UpdateActionBarListener listener, IFragmentCallback callback) {
            mListener = listener;
            mFragCallback = callback;
        }

        /**
         * Only the file-name dialog (3) has the copy-to field; an empty or null path restores the
         * same placeholder text shown when no external storage is present.
         */
        public void updateFilePath(String path) {
            if (mId == 3) {
                final TextView savePath = (TextView)getDialog().getWindow().
                        findViewById(2131755295);
                if (TextUtils.isEmpty(path)) {
                    savePath.setText("/Removable/MicroSD");
                } else {
                    savePath.setText(path);
                }
            }
        }
        
        /**
         * Keeps the saved password and the "save_default_psw" flag in step: when setDefault is
         * true the flag is set and the single key='user_password' row is inserted or updated;
         * otherwise the flag is cleared and the first matching row deleted.
         */
        public void saveDefaultPassword(boolean setDefault, String psw) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The selection is a literal, so only the fixed key row is touched; a null cursor
            // skips everything, including the preference write.
            Cursor c = mContext.getContentResolver().query(AppBackup.Secure.CONTENT_URI,
                    null, "key='user_password'", null, null);
            if (c != null) {
                try {
                    if (setDefault) {    // add or update
                        pref.edit().putBoolean("save_default_psw", true).apply();

                        final ContentValues v = new ContentValues();
                        v.put("value", psw);
                        // An existing row is updated only when the stored value differs, so
                        // confirming the same password twice causes no provider write.
                        if (c.moveToFirst()) {
                            final String value = c.getString(c.getColumnIndex("value"));
                            if (!psw.equals(value)) {
                                long id = c.getLong(c.getColumnIndex("_id"));
                                mContext.getContentResolver().update(ContentUris.
                                        withAppendedId(AppBackup.Secure.CONTENT_URI, id), v, null, null);
                            }
                        } else {
                            v.put("key", "user_password");
                            mContext.getContentResolver().insert(AppBackup.Secure.CONTENT_URI, v);
                        }
                    } else {    //remove
                        pref.edit().putBoolean("save_default_psw", false).apply();

                        // Only the first matching row is deleted; with no row nothing is removed
                        // but the flag is still cleared.
                        if (c.moveToFirst()) {
                            long id = c.getLong(c.getColumnIndex("_id"));
                            mContext.getContentResolver().delete(ContentUris.
                                    withAppendedId(AppBackup.Secure.CONTENT_URI, id), null, null);
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even when an update, insert or delete
                    // throws.
                    c.close();
                }
            }
        }

        /**
         * warn the user that a task is still ongoing
         */
        private Dialog createTaskOngoingWarningDialog() {
            // Serves ids 29 and 30; OK on id 30 shows a toast and releases the wakelock, otherwise
            // it switches a selected backup tab to restore, and both paths then open the file
            // manager with a null argument. The negative button only dismisses.
            AlertDialog dialog = new AlertDialog.Builder(mContext).setIconAttribute(
                    android.R.attr.alertDialogIcon).setTitle(2131165458)
                    .setMessage(2131165401)
                    .setPositiveButton(2131165537, new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final boolean isClicked = false;
                            if (!isClicked) {
                                if (mId == 30) {
                                    Toast.makeText(mContext, 2131165462, Toast.LENGTH_SHORT)
                                            .show();
                                    // Releasing the wakelock here pairs with whatever acquired it
                                    // in the callback, since this path does not continue the task.
                                    mFragCallback.releaseWakelockHelper();
                                } else if (mFragCallback.isBackupSelected()) {
                                    mFragCallback
                                            .forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                                }
                                ((MainActivity2)getActivity()).openFileFromFileManager(null);
                            }
                        }
                    })
                    .setNegativeButton(2131165538,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // DO NOTHING
                                }
                            }).create();
            // Touches outside do not dismiss the dialog, so onCancel can only come from the back
            // key.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * require user to enter a valid file name, this should avoid special character or same
         * filename
         */
        private Dialog createBackupFileDialog() {
            // The layout supplies the name field, the save-location label, the copy checkbox, the
            // copy target field and a browse button, all looked up once and captured by the button
            // handlers below.
            LayoutInflater factory = LayoutInflater.from(mContext);
            View saveView = factory.inflate(2130968644, null);
            final TextView rule = (TextView)saveView.findViewById(2131755289);
            final CheckBox isCopy = (CheckBox)saveView.findViewById(2131755293);
            final EditText saveAs = (EditText)saveView.findViewById(2131755290);
            final TextView saveLoc = (TextView)saveView.findViewById(2131755292);
            final EditText copyToLoc = (EditText)saveView.findViewById(2131755295);
            final ImageButton button = (ImageButton) saveView.findViewById(2131755296);
            int rootpathlen;
            // Fixed internal backup folder; the duplicate-name check on OK always tests it,
            // whatever the save-location label later shows.
            final String defaultLoc = GeneralUtils.INTERNAL_PATH + "/ASUS/ASUSBackup/";
            // Drops the first path segment for display: for a location "/storage/a/b/",
            // indexOf('/', 2) is 8, so the label reads "/a/b/". A slash is always found because
            // the suffix adds one.
            rootpathlen = defaultLoc.indexOf('/',2);
            saveLoc.setText(defaultLoc.substring(rootpathlen,defaultLoc.length()));
            // Placeholder copy target; it is replaced below once the external storage root is
            // known.
            copyToLoc.setText("/Removable/MicroSD");
            
            // Created now but given its button only after show(), when the positive button exists.
            final FileNameWatcher textWatcher = new FileNameWatcher();
            StringBuilder sb = new StringBuilder();
			// Builds the hint listing characters the user should avoid; the actual check is done
			// by GeneralUtils.isSpecialChar in the watcher.
			sb.append("(").append(getString(2131165428)).append(" ");
			sb.append("\\/:*?\"<>|").append(" )");
            rule.setText(sb.toString());
            
            StringBuilder defaultCopyLoc = new StringBuilder();
            // defaultCopyLoc starts empty and is read after this call as the external storage
            // root, so the call is what fills it; the boolean says whether external storage is
            // present.
            final boolean extStorageExist = GeneralUtils.checkExternalStorage(mContext,defaultCopyLoc);
            Time curTime = new Time();
            curTime.set(System.currentTimeMillis());
            // Default name from the current local time in the form backup_YYYYMMDD_HHMMSS, so two
            // dialogs opened within the same second offer the same default.
            final String defaultFile = curTime.format("backup_%Y%m%d_%H%M%S");
            // The text is set before the watcher is attached; otherwise afterTextChanged would run
            // now with no button assigned yet.
            saveAs.setText(defaultFile);
            saveAs.addTextChangedListener(textWatcher);
            // With external storage, the save-location label shows the external folder, the folder
            // is created if needed, and copying is enabled and checked by default.
            if(extStorageExist){
            	String extPath = defaultCopyLoc.toString() + "/ASUSBackup/";
            	saveLoc.setText(extPath);
            	GeneralUtils.ensureFolderExist(extPath);
            	isCopy.setEnabled(true);
                isCopy.setChecked(true);
                copyToLoc.setEnabled(true);
            }else {
	            	// Without external storage the copy checkbox and target field are disabled, so
	            	// the backup can only go to the internal folder.
	            	isCopy.setEnabled(false);
	                copyToLoc.setEnabled(false);
            }

            
            // The copy target is set in both cases, so even a disabled field holds a path ending
            // in a slash that the OK handler appends the file name to.
            copyToLoc.setText( defaultCopyLoc.toString() +  "/ASUSBackup/");
            
            final AlertDialog dialog =
                    new AlertDialog.Builder(mContext).setTitle(2131165422)
                            .setView(saveView)
                            .setPositiveButton(2131165537,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            final boolean isClicked = false;
                                            if (!isClicked) {
                                                // Every value is read at click time, so edits made
                                                // after the dialog opened, and storage events that
                                                // changed the copy field, are honoured.
                                                final String filename = saveAs.getText().toString();
                                                final File copyPath = new File(copyToLoc.getText().toString());
                                                final String copyPathStr = copyPath.toString();
                                                // Joins the copy text and the name with no
                                                // separator, relying on the trailing slash written
                                                // into the copy field.
                                                final File folderEx = new File (copyToLoc.getText().toString() + filename);
                                                final File folderIn = new File (defaultLoc + filename);
                                                // A name already used internally always blocks; an
                                                // external match blocks only while the copy option
                                                // is enabled (not necessarily checked). Blocking
                                                // shows a toast and reopens this dialog id.
                                                if(folderIn.exists() || (isCopy.isEnabled() && folderEx.exists())){
                                                	Toast.makeText(mContext, 2131165566,Toast.LENGTH_SHORT).show();
                                                	((MainActivity2)getActivity()).showDialogs(3);
                                                }else{
                                                	// Copy requested but the target folder does not
                                                	// exist: the box is unchecked so the backup data
                                                	// records no copy, and the flow continues as a plain
                                                	// backup.
                                                	if(isCopy.isEnabled() && isCopy.isChecked() && !copyPath.exists()){
                                                		isCopy.setChecked(false);
                                                		// The backup data is created from the name and copy
                                                		// choice first, then its size seeds a
                                                		// CopySpaceCheckingState for the NORMAL_BACKUP flow,
                                                		// and backupContinueCheck advances the checks from
                                                		// that state.
                                                		mFragCallback.backupCreateBackupData(saveAs.getText().toString(),
                                                				isCopy.isChecked(),copyPathStr);
                                                    	long fileSize =	mFragCallback.backupGetBackupSize();
                                                        FlowCheckingContext flowCheck = mFragCallback.backupGetFlowCheckingContext();
                                                        flowCheck.changeState(new CopySpaceCheckingState(mContext,
                                                        									CheckingState.Flow.NORMAL_BACKUP,fileSize));
                                                        mFragCallback.backupContinueCheck();
                                                		
                                                	}else{
                                                		 // Same sequence with the copy choice left as the
                                                		 // user set it.
                                                		 mFragCallback.backupCreateBackupData(saveAs.getText().toString(),
                                                    																isCopy.isChecked(),copyPathStr);
                                                    	long fileSize =	mFragCallback.backupGetBackupSize();
                                                        FlowCheckingContext flowCheck = mFragCallback.backupGetFlowCheckingContext();
                                                        flowCheck.changeState(new CopySpaceCheckingState(mContext,
                                                        										CheckingState.Flow.NORMAL_BACKUP,fileSize));
                                                        mFragCallback.backupContinueCheck();
                                                	}
                                                }
                                            }
                                        }
                                    }).setNegativeButton(2131165538,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (loggable) {
                                                Log.d("DialogUtls", "cancel");
                                            }
                                            // Cancel clears the action bar and finishes the
                                            // current action; onCancel does the same for the back
                                            // key on this id.
                                            mListener.onActionBarClearAndFinish();
                                        }
                                    }).create();

            // Resizes the window above the soft keyboard so the name field and buttons stay
            // visible while typing.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setCanceledOnTouchOutside(false);
            // getButton returns null until an AlertDialog has been shown, so the dialog is shown
            // here before the watcher is given its positive button.
            dialog.show();
            textWatcher.setDisabledView(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            return dialog;
        }

        /**
         * show warning message and allow user to cancel / reduce the file size
         * 
         */
        private Dialog backupInsufficientSpaceDialog() {
            // Serves ids 28, 37 and 38; 37 uses a message naming the internal backup location, the
            // others name the storage of the copy target and the space it needs.
            String warningText;
            if (mId == 37) {
                warningText = getString(2131165533,
                        GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);
            } else {
                // The storage root is derived from the backup's copy-to path, so the message names
                // the volume the copy would go to.
                final String storage = GeneralUtils.getStorageFromPath(
                        mFragCallback.backupGetBackupData().pathCopyTo);
                long fileSize = mFragCallback.backupGetBackupSize();
                if (storage.contains(GeneralUtils.INTERNAL_PATH)) {
                    // requires 3*filesize for backup in internal
                    fileSize *= 3L;
                }
                warningText = getString(2131165439,
                        storage, GeneralUtils.getSizeStr(mContext,fileSize));
            }
            final AlertDialog dialog = new AlertDialog.Builder(mContext).setIconAttribute(
                    android.R.attr.alertDialogIcon).setTitle(2131165477)
                    .setMessage(warningText)
                    .setPositiveButton(2131165449,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Turning the duplicate (copy) option off lets the backup go
                                    // ahead with the internal file only.
                                    final BackupAsyncTask.BackupData data = mFragCallback.backupGetBackupData();
                                    data.updateDuplicateOption(false);
                                    // Coming from the retry dialog (32), the backup is started
                                    // directly; otherwise the flow checks continue from their
                                    // current state.
                                    if (mPrevId == 32) {
                                        ((MainActivity2)getActivity()).startBackup(false);
                                    } else {
                                        mFragCallback.backupContinueCheck();    
                                    }
                                }
                            }).setNegativeButton(
                            (mId == 37)? 2131165537:
                                         2131165538,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    mListener.onActionBarClearAndFinish();
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            // Shown here because the positive button exists only after show(); hiding it leaves id
            // 37 with a single button.
            if (mId == 37) {
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
             }
            return dialog;        	
        }

        
        /**
         * warn the user that a backup file with the same name exists
         */
        private Dialog sameFileNameWarning() {
            // Message made of the duplicate-name text with the backup's current name, then a
            // second line asking for confirmation.
            final StringBuilder message = new StringBuilder();
            message.append(getString(2131165426,
            		mFragCallback.backupGetBackupData().getName()));
            message.append("\n").append(getString(2131165427));
            final AlertDialog dialog =
                    new AlertDialog.Builder(mContext).setIconAttribute(
                            android.R.attr.alertDialogIcon).setTitle(2131165425)
                            .setMessage(message)
                            .setPositiveButton(2131165537,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // always backup as it's confirmed twice
                                            mFragCallback.backupContinueCheck();
                                        }
                                    }).setNegativeButton(2131165538,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            if (loggable) {
                                                Log.d("DialogUtls", "cancel");
                                            }
                                            ((MainActivity2)getActivity()).showDialogs(3);
                                        }
                                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * provide password related info for user to back up. The existing user password will be
         * loaded and found but it will display according to password setting
         */
        private Dialog inputPasswordDialogForBackup(Bundle savedInstanceState) {
            // Serves ids 4 and 8: 4 opens with the default-password option chosen and the custom
            // section hidden, 8 opens with the custom section shown; the OK handler reopens 8
            // after a mismatch or a bad length.
            final LayoutInflater factory = LayoutInflater.from(mContext);
            final int passwordTitle;
            if (mId == 4) {
                passwordTitle = 2131165407;
            } else {
                passwordTitle = 2131165410;
            }

            final View saveView = factory.inflate(2130968602, null);
           
            final TextView psw1V = (TextView)saveView.findViewById(2131755127);
            final TextView psw2V = (TextView)saveView.findViewById(2131755129);
            final CheckBox saveDefault = (CheckBox) saveView.findViewById(2131755130);
            final TextView view1 = (TextView) saveView.findViewById(2131755126);
            final TextView view2 = (TextView) saveView.findViewById(2131755128);
            final CheckBox setEmail = (CheckBox) saveView.findViewById(2131755131);
            final TextView email = (TextView) saveView.findViewById(2131755132);

            // The email field is editable only while the send-by-email box is checked, and the box
            // starts unchecked.
            setEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        email.setEnabled(true);
                    } else {
                        email.setEnabled(false);
                    }

                }
            });
            setEmail.setChecked(false);
            // Used to show the keyboard with the custom-password section and hide it with the
            // default option or when leaving the dialog.
            final InputMethodManager imm =
                    (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            final LinearLayout setPwdLayout = (LinearLayout) saveView.findViewById(2131755125);
            final RadioButton setDefaultPsw = (RadioButton)saveView.findViewById(2131755123);
            final RadioButton addPwdBtn = (RadioButton)saveView.findViewById(2131755124);
            // The starting state of the two radio buttons and the section depends on the id; the
            // click listeners below keep them exclusive afterwards.
            if (mId == 4) {
                setPwdLayout.setVisibility(View.GONE);
                setDefaultPsw.setChecked(true);
                addPwdBtn.setChecked(false);
                imm.hideSoftInputFromWindow(psw1V.getWindowToken(), 0);
            } else {
                setPwdLayout.setVisibility(View.VISIBLE);
                setDefaultPsw.setChecked(false);
                addPwdBtn.setChecked(true);
                imm.showSoftInput(psw1V, InputMethodManager.SHOW_FORCED);
            }

            // The radio buttons are handled by hand: each click sets both buttons and the section
            // visibility, so exactly one option is checked.
            addPwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPwdBtn.setChecked(true);
                    setDefaultPsw.setChecked(false);
                    setPwdLayout.setVisibility(View.VISIBLE);
                    imm.showSoftInput(psw1V, InputMethodManager.SHOW_FORCED);
                }
            });

            setDefaultPsw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addPwdBtn.setChecked(false);
                    setDefaultPsw.setChecked(true);
                    setPwdLayout.setVisibility(View.GONE);
                    imm.hideSoftInputFromWindow(psw1V.getWindowToken(), 0);

                }
            });


            // After recreation the saved visibility overrides the id-based default, so a user who
            // switched options keeps that choice across rotation.
            if (savedInstanceState != null) {
                final int isVisible = savedInstanceState.getInt("is_pwd_layout_visible");
                setPwdLayout.setVisibility(isVisible);
                if(isVisible == View.VISIBLE){
                    imm.showSoftInput(psw1V, InputMethodManager.SHOW_FORCED);
                } else {
                    imm.hideSoftInputFromWindow(psw1V.getWindowToken(), 0);
                }
            }

            // Both fields share one filter instance, which is possible because the filter keeps no
            // per-field state.
            psw1V.setFilters(new InputFilter[] {
                    PasswordInputFilter.getInstance()
            });
            psw2V.setFilters(new InputFilter[] {
                    PasswordInputFilter.getInstance()
            });

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
            // The email field is pre-filled with the address last used by sendPasswordByEmail, or
            // left empty.
            email.setText(pref.getString("prev_email", ""));
            final boolean pswSaved = pref.getBoolean("save_default_psw", false);

            // The stored password is loaded only while "save_default_psw" is set; it fills both
            // fields and checks the save box, while a flag without a row unchecks it.
            if (pswSaved) {
                Cursor c = mContext.getContentResolver().query(AppBackup.Secure.CONTENT_URI, null,
                        "key='user_password'", null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            String psw = c.getString(c.getColumnIndex("value"));
                            psw1V.setText(psw);
                            psw2V.setText(psw);
                            saveDefault.setChecked(true);
                        } else {
                            saveDefault.setChecked(false);
                        }
                    } finally {
                        c.close();
                    }
                }
            }

            final AlertDialog dialog = new AlertDialog.Builder(mContext).setIcon(
                    2130837727).setTitle(passwordTitle).setView(saveView)
                    .setPositiveButton(2131165537,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    final boolean isClicked = false;
                                    if (!isClicked) {
                                        // The fields are read only at click time; both are
                                        // compared only when the custom option is chosen.
                                        String psw1 = psw1V.getText().toString();
                                        String psw2 = psw2V.getText().toString();
                                        // The default option passes a fixed built-in password to
                                        // the backup data and continues the checks, ignoring the
                                        // text fields and the save box.
                                        if(setDefaultPsw.isChecked()){
                                            mFragCallback.backupGetBackupData().updatePassword("123");
                                            mFragCallback.backupContinueCheck();
                                        }
                                        else{
                                            // Mismatched entries show a toast and reopen dialog 8,
                                            // which opens with the custom section visible.
                                            if (!psw1.equals(psw2)) {
                                                Toast.makeText(mContext, 2131165411,
                                                        Toast.LENGTH_SHORT).show();
                                                ((MainActivity2)getActivity()).showDialogs(8);
                                            } else {
                                                // Length is checked after equality, so a matching
                                                // pair of 3 characters still gets the length toast
                                                // and dialog 8.
                                                if (psw1.length() >= 4
                                                        && psw1.length() <= 12) {
                                                    mFragCallback.backupGetBackupData().updatePassword(
                                                            psw1);
                                                    // Saving or clearing the stored password follows the
                                                    // checkbox on each confirm, so unchecking it removes
                                                    // a previously saved password.
                                                    saveDefaultPassword(saveDefault.isChecked(), psw1);
                                                    mFragCallback.backupContinueCheck();

                                                    // The email intent is sent after the flow has
                                                    // already continued, so a missing mail app does not
                                                    // stop the backup.
                                                    if (setEmail.isChecked()) {
                                                        sendPasswordByEmail(email.getText()
                                                                .toString(), psw1);
                                                    }
                                                } else {

                                                    Toast.makeText(mContext,
                                                            2131165415,
                                                            Toast.LENGTH_SHORT).show();
                                                    ((MainActivity2)getActivity()).showDialogs(8);
                                                }
                                            }
                                        }
                                        // The keyboard is hidden on every OK path, including those
                                        // that reopen dialog 8.
                                        imm.hideSoftInputFromWindow(psw1V.getWindowToken(), 0);
                                    }
                                }
                            }).setNegativeButton(2131165538,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel hides the keyboard before clearing the action bar, so
                                    // it does not stay up over the main screen.
                                    imm.hideSoftInputFromWindow(psw1V.getWindowToken(), 0);
                                    mListener.onActionBarClearAndFinish();
                                }
                            }).create();

            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Remembers the address for next time, then opens a mailto intent whose subject and body
         * come from string resources; the body is filled with the backup name, its time stamp, the
         * password and the backup type.
         */
        void sendPasswordByEmail(String email, String pwd) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            sp.edit().putString("prev_email", email).apply();
            final String backupType;
            // The type label depends on whether the backup includes APKs.
            if (mFragCallback.backupIsBackupApk()) {
                backupType = mContext.getString(2131165404);
            } else {
                backupType = mContext.getString(2131165403);
            }

            BackupAsyncTask.BackupData bd = mFragCallback.backupGetBackupData();
            // Formats the backup's time stamp as yyyy-MM-dd HH:mm:ss in the default time zone for
            // the mail body.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = format.format(bd.timeStamp);
            Intent data = new Intent(Intent.ACTION_SENDTO);
            data.setData(Uri.parse("mailto:" + email));
            data.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(2131165595));
            data.putExtra(Intent.EXTRA_TEXT,
                    mContext.getString(2131165596, bd.getName(), time, pwd, backupType));

            // With no app able to handle the mailto intent the exception is swallowed, so
            // confirming the password never fails because of mail.
            try {
                mContext.startActivity(data);
            } catch (ActivityNotFoundException e) {
                // no email app available
            }
        }

        /**
         * require user of the password before restoring
         */
        private Dialog inputPasswordDialogForRestore() {
            // Serves id 11; the entered text goes to the activity's parseBackupFileHeader, which
            // is where a wrong password would be noticed.
            LayoutInflater factory = LayoutInflater.from(mContext);
            final View inputPwdRestore =
                    factory.inflate(2130968629, null);
            final TextView inputPwd = (TextView)inputPwdRestore.findViewById(2131755226);
             
            final AlertDialog dialog =
                    new AlertDialog.Builder(mContext).setIcon(2130837727)
                            .setTitle(2131165407).setView(inputPwdRestore)
                            .setPositiveButton(2131165537,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	((MainActivity2)getActivity()).parseBackupFileHeader(inputPwd.getText().toString());
                                        }
                                    }).setNegativeButton(2131165538,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    }).create();
            // Same keyboard handling as the backup password dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        
        /**
         * warning messages shown before backup / restore
         */
        private Dialog createWarningDialog() {
            // Serves ids 5 (before backup) and 12 (before restore), sharing a layout with a "don't
            // show again" box.
            LayoutInflater factory = LayoutInflater.from(mContext);
            View warningView = factory.inflate(2130968683, null);
            TextView warningText = (TextView)warningView.findViewById(2131755384);
            final CheckBox dontShow = (CheckBox)warningView.findViewById(2131755385);

            String msg;
            int titleId;
            // The estimated time is computed from the backup or restore size, but only the fixed
            // message string reaches the dialog.
            if (mId == 5) {
                GeneralUtils.getBackupEstTime(mFragCallback.backupGetBackupSize());
                msg = getString(2131165429);
                titleId = 2131165416;
            } else {
            	GeneralUtils.getRestoreEstTime(mFragCallback.restoreGetRestoreFileSize());
                msg = getString(2131165478);
                titleId = 2131165458;
            }

            // The message resource holds HTML markup, so it is parsed into styled text before
            // being shown.
            CharSequence styledText = Html.fromHtml(msg);
            warningText.setText(styledText);

            AlertDialog dialog =
                    new AlertDialog.Builder(mContext).setIconAttribute(
                            android.R.attr.alertDialogIcon).setTitle(titleId)
                            .setView(warningView)
                            .setPositiveButton(2131165537,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            final boolean isClicked = false;
                                            if (!isClicked) {
                                                // The box sets the skip flag for the matching
                                                // direction only, so hiding the backup warning
                                                // leaves the restore warning in place.
                                                if (dontShow.isChecked()) {
                                                    SharedPreferences pref = PreferenceManager.
                                                            getDefaultSharedPreferences(mContext);
                                                    if (mId == 5) {
                                                        pref.edit()
                                                                .putBoolean(
                                                                        "skip_backup_warning",
                                                                        true).apply();
                                                    } else {
                                                        pref.edit()
                                                                .putBoolean(
                                                                        "skip_restore_warning",
                                                                        true).apply();
                                                    }
                                                }
                                                // Backup starts the backup; restore parses the file
                                                // header with the same fixed password the
                                                // default-password backup option writes.
                                                if (mId == 5) {
                                                    ((MainActivity2)getActivity()).startBackup(false);
                                                } else {
                                                	((MainActivity2)getActivity()).parseBackupFileHeader("123");
                                                }
                                            }
                                        }
                                    }).setNegativeButton(2131165538,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            final boolean isClicked = false;
                                            if (!isClicked) {
                                                // Declining a backup clears the action bar;
                                                // declining a restore re-enables the start-restore
                                                // button so the user can try again.
                                                if (mId == 5) {
                                                    mListener.onActionBarClearAndFinish();
                                                } else {
                                                    ((MainActivity2)getActivity()).setBtnStartrestore(true);
                                                }
                                            }
                                        }
                                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * This dialog is to show basic App information to the user such as name, size, path, backup date, and backup type
         */
        private Dialog createAppInfoDialog() {

            // Serves id 31; the sizes shown here are refreshed later by onSizeChanged, which looks
            // up the same two view ids.
            LayoutInflater factory = LayoutInflater.from(mContext);
            View dialog = factory.inflate(2130968582, null);

            TextView totalSizeTitle =(TextView)dialog.findViewById(2131755047);
            TextView name = (TextView)dialog.findViewById(2131755044);
            TextView dataSize = (TextView)dialog.findViewById(2131755046);
            TextView totalSize = (TextView)dialog.findViewById(2131755048);
            View backupViews = dialog.findViewById(2131755049);
            TextView backupType = (TextView)dialog.findViewById(2131755051);
            TextView backupPath = (TextView)dialog.findViewById(2131755055);
            TextView backupDate = (TextView)dialog.findViewById(2131755053);

            // The total-size label is built from a format string with the APK backup type label
            // inserted.
            totalSizeTitle.setText(mContext.getString(2131165453,
                    mContext.getString(2131165404)));

            AppEntry app = mFragCallback.backupGetSelectedAppInfo();
            name.setText(app.appName);
            dataSize.setText(GeneralUtils.getSizeStr(mContext, app.dataSize));
            totalSize.setText(GeneralUtils.getSizeStr(mContext, app.size));

            // The backup section is shown only for an app that is being backed up; its fields read
            // backupFileInfo, which is not touched otherwise.
            if (!app.isBeingBackup()) {
                backupViews.setVisibility(View.GONE);
            } else {
                backupViews.setVisibility(View.VISIBLE);
                if (app.backupFileInfo.backupApk) {
                    backupType.setText(mContext.getString(2131165404));
                } else {
                    backupType.setText(mContext.getString(2131165403));
                }

                // A backup file that no longer exists shows a fallback string instead of its stale
                // path.
                File f = new File(app.backupFileInfo.path);
                if (f.exists()) {
                    backupPath.setText(app.backupFileInfo.path);
                } else {
                    backupPath.setText(mContext.getString(2131165491));
                }
                // creationDate is read as epoch milliseconds and shown as a full date with short
                // time in the device locale.
                backupDate.setText(DateFormat.getDateTimeInstance(DateFormat.FULL, 
                        DateFormat.SHORT).format(new Date(app.backupFileInfo.creationDate)));
            }

            return new AlertDialog.Builder(mContext)
            .setTitle(2131165450)
            .setView(dialog)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create();
        }

        /**
         * Serves id 34; renames the viewed backup file within its own folder, always keeping the
         * .abu extension.
         */
        private Dialog renameDialog() {
            final View dialog = LayoutInflater.from(mContext).inflate(2130968612, null);
            final EditText nameV = (EditText)dialog.findViewById(2131755169);
            final TextView ruleV = (TextView)dialog.findViewById(2131755170);
            StringBuilder sb = new StringBuilder();
			sb.append("(").append(getString(2131165428)).append(" ");
			sb.append("\\/:*?\"<>|").append(" )");
			ruleV.setText(sb.toString());
            
            // As in the file-name dialog, the watcher gets its button only after show().
            final FileNameWatcher textWatcher = new FileNameWatcher();
            final String filePath = mFragCallback.restoreGetViewBackupFile();
            final File file = new File(filePath);
            String fileName = file.getName();
            // The field shows the name without its extension: "a.abu" has length 5, so pos is 1
            // and the field shows "a"; a name without the suffix is shown whole.
            final int pos = fileName.endsWith(".abu") ? fileName.length() - ".abu".length() : fileName.length();
            nameV.setText(fileName.substring(0, pos));
            // Attached after setText, so the initial text does not fire the watcher while it has
            // no button.
            nameV.addTextChangedListener(textWatcher);

            final AlertDialog renameDialog =
                    new AlertDialog.Builder(mContext).setTitle(2131165495)
                            .setView(dialog)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The new path is the old folder plus the typed name plus
                                    // ".abu".
                                    String inputName = nameV.getText().toString();
                                    String fileLoc = file.getParent();
                                    StringBuilder newFile = new StringBuilder(fileLoc);
                                    newFile.append("/").append(inputName).append(".abu");
                                    File renameTo = new File(newFile.toString());
                                    // An existing target shows a toast naming it and reopens this
                                    // dialog id, so nothing is overwritten.
                                    if(renameTo.exists()){
                                		String sameFile = mContext.getString(2131165426, inputName+".abu");
                                        Toast.makeText(mContext, sameFile, Toast.LENGTH_SHORT).show();
                                        ((MainActivity2)getActivity()).showDialogs(34);
                                    }else{
		                                    	// The parent folder must exist and be writable;
		                                    	// otherwise the failure toast is shown without
		                                    	// trying.
		                                    	if(file.getParentFile() != null && file.getParentFile().canWrite()){
			                                        if(file.renameTo(renameTo)){
			                                            // On success the callback refreshes the list with
			                                            // the new absolute path; renameTo can still return
			                                            // false, which gives the same toast as the
			                                            // permission case.
			                                            mFragCallback.renameRefresh(renameTo.getAbsolutePath());
			                                            }
			                                        else{
			                                            Log.w("DialogUtls", "rename failed");
			                                            Toast.makeText(mContext, 2131165500,
			                                                    Toast.LENGTH_SHORT).show();
			                                        	}
		                                    	}else{
		                                            Log.w("DialogUtls", "rename failed due to permission issue");
		                                            Toast.makeText(mContext, 2131165500,
		                                                    Toast.LENGTH_SHORT).show();
		                                    	}
				                                }

                                }
                            }).setNegativeButton(2131165538, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            // Keyboard handling, then show() so getButton below returns the positive button.
            renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            renameDialog.setCanceledOnTouchOutside(false);
            renameDialog.show();

            textWatcher.setDisabledView(renameDialog.getButton(DialogInterface.BUTTON_POSITIVE));
            return renameDialog;
        }

        /**
         * Show backup file info to user such as name, size, and backup date
         */
        private Dialog createBackupInfoDialog() {
            // Serves id 35; shows the viewed backup file's name, size and last-modified date.
            final View dialog = LayoutInflater.from(mContext).inflate(2130968611, null);
            final TextView name = (TextView)dialog.findViewById(2131755044);
            final TextView size = (TextView)dialog.findViewById(2131755166);
            final TextView date = (TextView)dialog.findViewById(2131755168);

            File f = new File(mFragCallback.restoreGetViewBackupFile());
                // For a missing file the size shows 0 and the date shows epoch 0 formatted in the
                // local time zone, while the name still comes from the path.
                if(!f.exists()){
                Log.d("DialogUtls", "file not exist");
                name.setText(f.getName());
                size.setText(GeneralUtils.getSizeStr(mContext, 0L));
                date.setText(DateFormat.getDateTimeInstance(DateFormat.FULL,
                        DateFormat.SHORT).format(new Date(0)));
                }
                else{
                name.setText(f.getName());
                // FileUtils.getFileSize supplies the size; lastModified gives the date shown.
                size.setText(GeneralUtils.getSizeStr(mContext, FileUtils.getFileSize(f)));
                date.setText(DateFormat.getDateTimeInstance(DateFormat.FULL,
                        DateFormat.SHORT).format(new Date(f.lastModified())));
                }

            final AlertDialog infoDialog =
                    new AlertDialog.Builder(mContext).setTitle(2131165497)
                            .setView(dialog)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
            return infoDialog;
        }

        /**
         * Serves id 14: lists the apps in the chosen restore file with checkboxes, shows the file
         * size against free internal space, and on confirm runs the CTA checks before moving to
         * the confirmation dialog.
         */
        private Dialog createRestoreDetailDialog() {
            final LayoutInflater factory = LayoutInflater.from(mContext);
            final View dialog =
                    factory.inflate(2130968640, null);
            final ListView detailList = (ListView)dialog.findViewById(2131755276);
            final CheckBox checkbox = (CheckBox)dialog.findViewById(2131755275);

            // The adapter gets the shared checked map from the callback, so ticks made in this
            // list change the same map the CTA checks read and update.
            final String restoreFile = mFragCallback.restoreGetCurRestoreFileName();
            final HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
            final List appsList = mFragCallback.restoreGetRestoreAppsList();
            final RestoreAppListAdapter detailAdapter =
                    new RestoreAppListAdapter(mContext, checkedMap,appsList,restoreFile,mFragCallback.getRestoreFile());  
            // The select-all checkbox is wired to the adapter, which handles the toggling.
            checkbox.setOnClickListener(detailAdapter);
            detailList.setAdapter(detailAdapter);
            
            final TextView explaination = (TextView) dialog.findViewById(2131755271);
            int expText = 2131165472;
            // The explanation text depends on whether the restore file contains APKs.
            if (detailAdapter.isBackupApk()) {
                expText = 2131165473;
            }
            explaination.setText(getString(expText));
            
            String mFileName = mFragCallback.getRestoreFile();
            // Keeps only the part after the last slash as the title: "/x/y/a.abu" gives "a.abu"; a
            // path without a slash gives lastIndexOf -1 and keeps the whole string.
            int index = mFileName.lastIndexOf("/");
            mFileName = mFileName.substring(index+1, mFileName.length());
            TextView showRestoreSpace1 = (TextView) dialog.findViewById(2131755273);
            TextView showRestoreSpace2 = (TextView) dialog.findViewById(2131755274);
            // Compares the restore file's size with free space on internal storage only.
            long freeStorage = GeneralUtils.getStorageFreeSpace(GeneralUtils.INTERNAL_PATH);
            long restoreStorage = FileUtils.getFileSize(new File(mFragCallback.getRestoreFile()));
            showRestoreSpace1.setText(GeneralUtils.getSizeStr(mContext,restoreStorage));
            showRestoreSpace2.setText("/" + GeneralUtils.getSizeStr(mContext, freeStorage));
            // Example: a 900 MB file with 500 MB free turns the size red; equal sizes stay black.
            boolean backupOverSize = (restoreStorage > freeStorage) ? true : false;
            if(backupOverSize){
            	showRestoreSpace1.setTextColor(Color.RED);
            }else{
            	showRestoreSpace1.setTextColor(Color.BLACK);
            }
            
            final AlertDialog detailDialog =
                    new AlertDialog.Builder(mContext).setTitle(mFileName).setView(dialog)
                            .setPositiveButton(2131165459,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // For CN products each selected data type must have
                                            // its CTA permission settled before restoring; other
                                            // products go straight to the confirmation.
                                            if (CTAUtils.checkIsCNProduct()) {
                                                HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
                                                boolean readyToRestore = true;
                                                // The phone key, when selected, is checked first;
                                                // its "remember" flag unset means the user has not
                                                // decided yet.
                                                if (checkedMap.containsKey("com.android.phone")
                                                        && mFragCallback.restoreGetRestoreCheckMap()
                                                                .get("com.android.phone")) {
                                                    if (!CTAUtils.getSharedPreferBooleanValue(
                                                            mContext,
                                                            "cat_act_write_callog_remeber",
                                                            false)) {
                                                        // Undecided: the call-log prompt (51) is shown and
                                                        // the chain stops; that dialog's buttons later
                                                        // resume from contacts.
                                                        readyToRestore = false;
                                                        ((MainActivity2)getActivity())
                                                                .showDialogs(51);
                                                    } else if (CTAUtils
                                                            .getSharedPreferBooleanValue(
                                                                    mContext,
                                                                    "cat_act_write_callog_remeber",
                                                                    false)) {
                                                        // Decided but not allowed: the phone entry is
                                                        // unticked and a toast explains why; the restore
                                                        // still goes on without it.
                                                        if (!CTAUtils
                                                                .getSharedPreferBooleanValue(
                                                                        mContext,
                                                                        "cat_act_read_callog_allow",
                                                                        false)
                                                                && mFragCallback
                                                                        .restoreGetRestoreCheckMap()
                                                                        .get("com.android.phone")) {
                                                            mFragCallback.restoreGetRestoreCheckMap()
                                                                    .put("com.android.phone",
                                                                            Boolean.valueOf(false));
                                                            ((MainActivity2)getActivity())
                                                                    .showCtaFailToast(2131165652);
                                                            Log.i("TAG",
                                                                    " createRestoreDetailDialog containKey com.android.phone ");
                                                        }
                                                        readyToRestore = true;
                                                    }
                                                }
                                                // Each later type runs only while readyToRestore is
                                                // still true, so at most one prompt is shown per
                                                // click.
                                                if (readyToRestore && checkedMap
                                                        .containsKey("com.teltario.contacts")
                                                        && mFragCallback
                                                                .restoreGetRestoreCheckMap()
                                                                .get("com.teltario.contacts")) {
                                                    if (!CTAUtils.getSharedPreferBooleanValue(
                                                            mContext,
                                                            "cat_act_write_contacts_remeber",
                                                            false)) {
                                                        // Undecided contacts permission shows prompt 52,
                                                        // whose buttons resume from the message type.
                                                        readyToRestore = false;
                                                        ((MainActivity2)getActivity())
                                                                .showDialogs(52);
                                                    } else if (CTAUtils
                                                            .getSharedPreferBooleanValue(
                                                                    mContext,
                                                                    "cat_act_write_contacts_remeber",
                                                                    false)
                                                            && !CTAUtils
                                                                    .getSharedPreferBooleanValue(
                                                                            mContext,
                                                                            "cat_act_read_contacts_allow",
                                                                            false)
                                                            && mFragCallback
                                                                    .restoreGetRestoreCheckMap()
                                                                    .get("com.teltario.contacts")) {
                                                        // Remembered but refused: contacts are removed from
                                                        // the selection with a toast, and the chain
                                                        // continues.
                                                        mFragCallback.restoreGetRestoreCheckMap()
                                                                .put("com.teltario.contacts",
                                                                        Boolean.valueOf(false));
                                                        ((MainActivity2)getActivity())
                                                                .showCtaFailToast(2131165653);
                                                        Log.i("TAG",
                                                                "createRestoreDetailDialog containKey com.teltario.contacts ");
                                                    }
                                                }
                                                if (readyToRestore && checkedMap
                                                        .containsKey("com.teltario.message")
                                                        && mFragCallback
                                                                .restoreGetRestoreCheckMap()
                                                                .get("com.teltario.message")) {
                                                    if (!CTAUtils.getSharedPreferBooleanValue(
                                                            mContext,
                                                            "cat_act_write_MS_remeber",
                                                            false)) {
                                                        // Undecided message permission shows prompt 53,
                                                        // whose buttons resume from the calendar type.
                                                        readyToRestore = false;
                                                        ((MainActivity2)getActivity())
                                                                .showDialogs(53);
                                                    } else if (CTAUtils
                                                            .getSharedPreferBooleanValue(
                                                                    mContext,
                                                                    "cat_act_write_MS_remeber",
                                                                    false)
                                                            && !CTAUtils
                                                                    .getSharedPreferBooleanValue(
                                                                            mContext,
                                                                            "cat_act_read_MS_allow",
                                                                            false)
                                                            && mFragCallback
                                                                    .restoreGetRestoreCheckMap()
                                                                    .get("com.teltario.message")) {
                                                        mFragCallback.restoreGetRestoreCheckMap()
                                                                .put("com.teltario.message",
                                                                        Boolean.valueOf(false));
                                                        ((MainActivity2)getActivity())
                                                                .showCtaFailToast(2131165654);
                                                        Log.i("TAG",
                                                                "createRestoreDetailDialog containKey com.teltario.message");
                                                    }
                                                }
                                                if (readyToRestore && checkedMap
                                                        .containsKey("com.teltario.calendar")
                                                        && mFragCallback
                                                                .restoreGetRestoreCheckMap()
                                                                .get("com.teltario.calendar")) {
                                                    if (!CTAUtils.getSharedPreferBooleanValue(
                                                            mContext,
                                                            "cat_act_write_calendar_remeber",
                                                            false)) {
                                                        // Undecided calendar permission shows prompt 56,
                                                        // whose buttons go straight to the confirmation.
                                                        readyToRestore = false;
                                                        ((MainActivity2)getActivity())
                                                                .showDialogs(56);
                                                    } else if (CTAUtils
                                                            .getSharedPreferBooleanValue(
                                                                    mContext,
                                                                    "cat_act_write_calendar_remeber",
                                                                    false)
                                                            && !CTAUtils
                                                                    .getSharedPreferBooleanValue(
                                                                            mContext,
                                                                            "cat_act_read_calendar_allow",
                                                                            false)
                                                            && mFragCallback
                                                                    .restoreGetRestoreCheckMap()
                                                                    .get("com.teltario.calendar")) {
                                                        mFragCallback.restoreGetRestoreCheckMap()
                                                                .put("com.teltario.calendar",
                                                                        Boolean.valueOf(false));
                                                        ((MainActivity2)getActivity())
                                                                .showCtaFailToast(2131165655);
                                                        Log.i("TAG",
                                                                "createRestoreDetailDialog containKey com.teltario.calendar ");
                                                    }
                                                }
                                                // Reaching here with readyToRestore true means every
                                                // selected type is either allowed or dropped, so the
                                                // confirmation dialog comes next.
                                                if (readyToRestore && detailAdapter != null) {
                                                    tryShowDialog(detailAdapter);
                                                }
                                            } else {
                                                tryShowDialog(detailAdapter);
                                            }
                                        }
                                    }).setNegativeButton(2131165538,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Cancel drops the restore task, tells the user with a
                                            // toast and releases the wakelock, the same steps
                                            // onCancel takes for this id.
                                            mFragCallback.forceCleanRestoreTask();
                                            Toast.makeText(mContext,
                                                    2131165462,
                                                    Toast.LENGTH_SHORT).show();
                                            mFragCallback.releaseWakelockHelper();
                                        }
                                    }).create();
            detailDialog.setCanceledOnTouchOutside(false);
            // Shown now so the positive button exists for the zero-selection check and for the
            // adapter.
            detailDialog.show();
            Button btn = detailDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // With nothing selected the select-all box is cleared and the restore button disabled
            // from the start.
            if (detailAdapter.getRestoreSelectedCount() == 0) {
                checkbox.setChecked(false);
                btn.setEnabled(false);
            }
            // The adapter gets the select-all box, the restore button, the size label and both
            // sizes so it can update them as ticks change.
            detailAdapter.setControlBtn(checkbox,btn,showRestoreSpace1,restoreStorage,freeStorage);

            return detailDialog;
        }

		/**
		 * Records on the activity whether the file holds APKs, which the CTA restore prompts read
		 * back through getIsBackupApk, then shows confirmation 16 for APK files or 15 otherwise.
		 */
		public void tryShowDialog(RestoreAppListAdapter detailAdapter) {
			((MainActivity2)getActivity()).setIsBackupApk(detailAdapter.isBackupApk());
		    if (detailAdapter.isBackupApk()) {
		        ((MainActivity2)getActivity()).showDialogs(16);
		    } else {
		        ((MainActivity2)getActivity()).showDialogs(15);
		    }
		}

        /**
         * Serves id 33; the message counts the selection when more than one file is chosen, or
         * names the single file.
         */
        private Dialog deleteConfirmDialog() {
            final StringBuilder message = new StringBuilder();
            int selected = mFragCallback.restoreGetSelectedCount();
            if (selected > 1) {
                message.append(getString(2131165494, String.valueOf(selected)));
            } else {
                message.append(getString(2131165493,
                		mFragCallback.restoreGetToBeDeleteFile()));
            }
            // String concatenation turns a null name into "null", so this returns no dialog when
            // restoreGetToBeDeleteFile() gives null (or the text null).
            if((mFragCallback.restoreGetToBeDeleteFile()+".abu").equals("null.abu")) {
                return null;
            }
            AlertDialog dialog = new AlertDialog.Builder(mContext).setIconAttribute(
                    android.R.attr.alertDialogIcon).setTitle(2131165492)
                    .setMessage(message).setPositiveButton(2131165537,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                     ((MainActivity2)getActivity()).deleteSelectedFiles();
                                }
                            }).setNegativeButton(2131165538,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Cancel clears the action bar and, when the backups list
                                    // fragment exists, leaves its selection mode and resets the
                                    // radio buttons.
                                    mListener.onActionBarClearAndFinish();
                                    if(((MainActivity2)getActivity()).getMyBackupsFragm() != null) {
                                        ((MainActivity2)getActivity()).getMyBackupsFragm().setChooseVisible(false);
                                        ((MainActivity2)getActivity()).setRadioBtn();
                                    }
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * require the user to confirm before restore
         */
        private Dialog restoreConfirmDialog() {
        	// Serves ids 15 and 16, which differ only in the message; 16 is used for files with
        	// APKs.
        	int msgId = 2131165460;
            
            if(mId == 16) {
            	msgId = 2131165461;
            }
            
            LayoutInflater factory = LayoutInflater.from(mContext);
            View confirmOverrideData = factory.inflate(2130968641, null);
            TextView message = (TextView)confirmOverrideData.findViewById(2131755277);
            message.setText(msgId);
            
            AlertDialog dialog = new AlertDialog.Builder(mContext)
                                    .setTitle(2131165458)
                                    .setView(confirmOverrideData)
                                    .setPositiveButton(2131165539,
                                    new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ((MainActivity2)getActivity()).startRestore(false);
                                                }
                                            })
                                   .setNegativeButton(2131165540,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        ((MainActivity2)getActivity()).showDialogs(14);
                                                    }
                                                }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog; 
        }
            

       /**
       * display warning message to advice the user to reduce the file size
       */
       private Dialog restoreInsufficientSpaceDialog() {
    	   // Reuses the restore password layout for id 21, hiding the password field and its
    	   // prompt so only the message shows.
    	   LayoutInflater factory = LayoutInflater.from(mContext);
           View dialogV = factory.inflate(2130968629, null);
           final EditText inputPwd = (EditText)dialogV.findViewById(2131755226);
           inputPwd.setVisibility(View.INVISIBLE);
           final TextView inputMessage = (TextView)dialogV.findViewById(2131755224);
           inputMessage.setVisibility(View.INVISIBLE);
           final TextView message = (TextView)dialogV.findViewById(2131755225);
           // Required space is three times the restore file size: a 150 MB file asks for 450 MB,
           // formatted by Formatter.formatFileSize.
           final long threshold = mFragCallback.restoreGetRestoreFileSize() * 3L;
           // The message names the restore file with the .abu extension added to the stored name.
           final String fileNameToRestore = mFragCallback.restoreGetCurRestoreFileName()
                	+ ".abu";
           final String messageText =
                       getString(2131165476,
                    		   fileNameToRestore, Formatter.formatFileSize(mContext, threshold));
           message.setText(messageText);
                   
           final AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(2131165477)
                    .setView(dialogV)
                    .setPositiveButton(2131165537,new DialogInterface.OnClickListener() {
                    	
                    	@Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                    		// to dismiss this dialog
                        }
                    	
                    }).create();

            dialog.setCanceledOnTouchOutside(false);
            return dialog;
       }

        /**
         * let user know if the task fails is due to OOM or backup failure
         */
        private Dialog createFailedDialog() {

            // Defaults cover id 9; 19 switches to the restore title and message, and 36 reports a
            // failed copy using the copy target and the internal backup location.
            int titleId = 2131165416;
            String msg = getString(2131165417);

            if (mId == 19) {
                titleId = 2131165458;
                msg = getString(2131165464);
            } else if (mId == 36) {
            	titleId = 2131165436;
                BackupAsyncTask.BackupData data = mFragCallback.backupGetBackupData();
                msg = getString(2131165437,
                		data.pathCopyTo, GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH);
            }

            AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setIconAttribute(android.R.attr.alertDialogIcon).setTitle(titleId)
                    .setMessage(msg).setPositiveButton(2131165537,
                            new DialogInterface.OnClickListener() {
								@Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // On OK, id 36 moves a selected backup tab to restore; ids 9
                                    // and 19 cancel the notification posted under the same number
                                    // as their message string.
                                    NotificationManager mNm = (NotificationManager)mContext
                                            .getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (mId == 36) {
                                    	if(mFragCallback.isBackupSelected()) {
                                    		mFragCallback.forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                                    	}
                                    } 
                                    else if (mId == 9) {
                                        mNm.cancel(2131165417);
                                    } else {
                                        mNm.cancel(2131165464);
                                    }
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        /**
         * Show a dialog to ask user if they want to retry failed apps or backup again
         */
        private Dialog createBackupRetryConfirmDialog() {
            // Serves id 32; reuses the restore detail layout with its select-all row hidden,
            // listing the apps whose last backup failed.
            LayoutInflater factory = LayoutInflater.from(mContext);
            View dialog = factory.inflate(2130968640, null);
            View checkboxContainer = dialog.findViewById(2131755275);
            checkboxContainer.setVisibility(View.GONE);

            ListView resultList = (ListView)dialog.findViewById(2131755276);
            TextView subtitle = (TextView) dialog.findViewById(2131755271);
            ((ViewGroup.MarginLayoutParams)subtitle.getLayoutParams()).topMargin = 8;
            ((ViewGroup.MarginLayoutParams)subtitle.getLayoutParams()).bottomMargin = 8;

            String finalFileName = null;

            BackupAsyncTask.BackupData data = mFragCallback.backupGetBackupData();
            // Finds the first free serial name: for an original name "b" it tries "b(1)", "b(2)"
            // and so on until neither the internal location nor, when duplication is on, the copy
            // folder holds that name.
            if(data != null) {
                int sNumber = 1;
                final String serialName = data.getOrigName() + "(";
                StringBuilder s = new StringBuilder(serialName);
                s.append(sNumber).append(")");
                File tempInternal = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + s.toString());
                File tempExternal = new File(data.getCopyPath() + "/" + s.toString());

                // The external folder is checked only while the backup is set to duplicate, so a
                // name used only externally is reused when copying is off.
                while(tempInternal.exists() || (data.getIsDuplicate() && tempExternal.exists())) {
                    s.delete(0, s.length());
                    s.append(serialName).append(++sNumber).append(")");
                    tempInternal = new File(GeneralUtils.ASUS_BACKUP_LOCATION_FULLPATH + s.toString());
                    tempExternal = new File(data.getCopyPath() + "/" + s.toString());
                }
                // The free name is captured here and applied on OK, so nothing changes if the user
                // cancels.
                finalFileName = tempInternal.getName();
                subtitle.setText(mContext.getString(2131165431) + " " +
                                                        tempInternal.getName());
            }
            final String finalName = finalFileName;
            final HashMap<String, Boolean> resultMap = mFragCallback.getResultMap();
            final HashMap<String, Boolean> retryList = new HashMap<String, Boolean>();
            // Every entry whose result is false becomes a retry entry, all of them preselected
            // with true.
            for(Map.Entry<String, Boolean> entry : resultMap.entrySet()) {
                if(entry.getValue() == false) {
                    retryList.put(entry.getKey(), true);
                }
            }
            RetryListAdapter resultAdapter = new RetryListAdapter(mContext,retryList);
            resultList.setAdapter(resultAdapter);

            final NotificationManager mNm = (NotificationManager) mContext
            			.getSystemService(Context.NOTIFICATION_SERVICE);

            AlertDialog confirmDialog =  new AlertDialog.Builder(mContext)
                .setTitle(2131165457)
                .setView(dialog)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final BackupAsyncTask.BackupData data = mFragCallback.backupGetBackupData();
                        // On OK the backup takes the serial name, drops the copy when the copy
                        // folder has gone, and the checks restart in the RETRY flow with the
                        // current backup size.
                        data.updateName(finalName);
                        final File external = new File (data.getCopyPath());
                        if(!external.exists()){
                                data.updateDuplicateOption(false);
                        }
                        long fileSize = mFragCallback.backupGetBackupSize();
                        FlowCheckingContext flowCheck = 
                                    mFragCallback.backupGetFlowCheckingContext();
                        flowCheck.changeState(new CopySpaceCheckingState(mContext, 
                                        CheckingState.Flow.RETRY,fileSize));
                        mFragCallback.backupContinueCheck();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	// Declining moves a selected backup tab to restore and cancels the backup
                    	// result notification.
                    	if(mFragCallback.isBackupSelected()) {
                    		mFragCallback.forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                    	}
                        mNm.cancel(2131165424);
                    }
                }).create();

            confirmDialog.setCanceledOnTouchOutside(false);
            return confirmDialog;
        }

        private Html.ImageGetter getImageGetterInstance() {

            // Html.fromHtml calls this for each img tag; the source attribute must be a decimal
            // drawable id, otherwise parseInt throws.
            final Html.ImageGetter imGetter = new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String source) {
                    // source is a drawable resource id
                    final int id = Integer.parseInt(source);
                    Drawable d = getResources().getDrawable(id);
                    // A Drawable without bounds takes no space in the text, so the intrinsic size
                    // is set before returning it.
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                }
            };
            return imGetter;
        }
        
        /**
         * indicate the user if the backup restore is completed successfully
         */
        private Dialog createResultDialog() {

            // Id 27 is the restore result; 10 and 26 are backup results.
            boolean isInBackupMode = (mId!=27);
            LayoutInflater factory = LayoutInflater.from(mContext);
            View dialog = factory.inflate(2130968642, null);
            ListView resultList = (ListView)dialog.findViewById(2131755283);

            TextView txtwarning = (TextView) dialog.findViewById(2131755278);
            // Prefixes the warning with an inline icon through the image getter above, followed by
            // a mode-specific message.
            if (isInBackupMode) {
                String str ="<img src=\"2130837612\">" + "  "
                + getResources().getString(2131165560);
                txtwarning.setText(Html.fromHtml(str,getImageGetterInstance(), null));
            } else {
                String str ="<img src=\"2130837612\">" + "  "
                		+ getResources().getString(2131165561);
                txtwarning.setText(Html.fromHtml(str,getImageGetterInstance(), null));
            }

            TextView subtitle = (TextView)dialog.findViewById(2131755279);
            String subtitleText;
            if (isInBackupMode) {
                subtitleText = getString(2131165486, mFragCallback.backupGetBackupData().getName());
            } else {
            	// The restore subtitle names the file after its last slash.
            	String mFileName = mFragCallback.getRestoreFile();
                mFileName = mFileName.substring(mFileName.lastIndexOf("/")+1, mFileName.length());
                subtitleText = getString(2131165487, mFileName);
            }
            subtitle.setText(subtitleText);

            TextView success = (TextView)dialog.findViewById(2131755281);
            TextView fail = (TextView)dialog.findViewById(2131755282);

            final int successCount, failedCount;
            // Counts come from the activity cast to IFragmentCallback rather than mFragCallback,
            // so the host activity must implement that interface.
            successCount = ((IFragmentCallback)getActivity()).getResultCount(true);
            failedCount = ((IFragmentCallback)getActivity()).getResultCount(false);
            if(failedCount != 0) {
                fail.setTextColor(Color.RED);
            }


            success.setText(getString(2131165484, successCount));
            fail.setText(getString(2131165485, failedCount));

            final HashMap<String, Boolean> resultMap = mFragCallback.getResultMap();
            // An empty backup result map hides the subtitle.
            if (isInBackupMode && resultMap != null && resultMap.size() == 0) {
                subtitle.setVisibility(View.GONE);
            }

            final ResultAdapter resultAdapter = new ResultAdapter(mContext,
            		mFragCallback.getResultMap());
            resultAdapter.setBackupMode(isInBackupMode);

            resultList.setAdapter(resultAdapter);

            String dialogTitle =
                    getString((isInBackupMode) ? 2131165481
                            : 2131165482);
            final NotificationManager mNm = (NotificationManager) mContext
            			.getSystemService(Context.NOTIFICATION_SERVICE);

            // The mode is copied into a final local so the anonymous handlers can read it.
            final boolean z=isInBackupMode;
            AlertDialog resultDialog =
                    new AlertDialog.Builder(mContext).setTitle(dialogTitle).setView(dialog)
                            .setPositiveButton(2131165483,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	// The positive button is the retry action: restore
                                        	// retries with startRestore(true), backup with
                                        	// startBackup(true), each cancelling its own result
                                        	// notification.
                                        	if(!z) {
                                        		((MainActivity2)getActivity()).startRestore(true);
                                        		mNm.cancel(2131165463);
                                               
                                        	} else {

                                        		((MainActivity2)getActivity()).startBackup(true);
                                        		mNm.cancel(2131165424);
                                            }
                                        }
                                    }).setNegativeButton(2131165537,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        	// Closing a restore result clears the restore task;
                                        	// closing a backup result checks the copy step first.
                                        	if(!z) {
                                        		mFragCallback.forceCleanRestoreTask();
                                        		mNm.cancel(2131165463);
                                        		                            	
                                        	} else {
                                        		// Id 10 opens the copy-failure dialog (36);
                                        		// otherwise, with the backup tab selected, external
                                        		// storage opens the copy warning (42) and no
                                        		// external storage switches to restore.
                                        		if(mId == 10) {
                                        			((MainActivity2)getActivity()).showDialogs(36);
                                        		}
                                        		else if(mFragCallback.isBackupSelected()) {
                                        			StringBuilder copyPath = new StringBuilder();
                                        			boolean hasExternal =
                                                            GeneralUtils.checkExternalStorage(mContext,copyPath);
                                        			if(hasExternal){
                                        				((MainActivity2)getActivity()).showDialogs(42);
                                        			}else{
                                        				mFragCallback.forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                                        			}
                                        		}
                                        		mNm.cancel(2131165424);
                                          }
                                        }
                                    }).create();
            resultDialog.setCanceledOnTouchOutside(false);
            // Shown so the retry button exists, then shown only when at least one entry failed.
            resultDialog.show(); 

            Button retryBtn = resultDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(resultMap.containsValue(false)) {
                if(loggable) {
                    Log.d("DialogUtls", "retryBtn.setVisibility(View.VISIBLE)");
                }
                if(isInBackupMode) {
                	// In backup mode the retry button takes the same label as the retry dialog's
                	// title.
                	retryBtn.setText(2131165457);
                }
                retryBtn.setVisibility(View.VISIBLE);
            } else {
                if(loggable) {
                    Log.d("DialogUtls", "retryBtn.setVisibility(View.GONE)");
                }
                retryBtn.setVisibility(View.GONE);
            }
            
            return resultDialog;
        }
        
        public Dialog createSortDialog() {
        	// A theme id of 0 means no custom dialog theme, so the device default light alert
        	// theme is used.
        	int theme = ThemeUtils.sThemeAsusLightDialogAlertId;
        	mFragCallback.isBackupSelected();
        	String[] mItems = getResources().getStringArray(2131558405);
            AlertDialog dialog = new AlertDialog.Builder(
                    getActivity(),
                    (theme == 0)? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT:theme
            ).setTitle(2131165541)
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setSingleChoiceItems( mItems , mType , new DialogInterface.OnClickListener() {
                // Choosing an item passes its position to the activity and closes the dialog at
                // once, so no OK button is needed.
                public void onClick(DialogInterface dialog , int whichButton) {
                    ((MainActivity2)getActivity()).refreshSortType(whichButton);
                    dismiss();
                }
            }).create();

            return dialog;
        }
        
        /**
         * Serves id 41; picks a message by matching Build.MODEL against three string arrays.
         */
        private Dialog createFrameworkNotSupportDialog() {

            LayoutInflater factory = LayoutInflater.from(mContext);
            View warningView = factory.inflate(2130968683, null);
            TextView warningText = (TextView)warningView.findViewById(2131755384);
            CheckBox dontShow = (CheckBox)warningView.findViewById(2131755385);
            dontShow.setVisibility(View.GONE);

            int titleId = 2131165388;
            
            String[] support_model0 = mContext.getResources().getStringArray(2131558401);
            String[] support_model1 = mContext.getResources().getStringArray(2131558402);
            String[] support_model2 = mContext.getResources().getStringArray(2131558403);
            
            String model = Build.MODEL;
            int modeltype=0;
            
            // The arrays are scanned in order and each match overwrites modeltype, so a model
            // listed in the first and third arrays ends with 3.
            for (String modelname : support_model0) {
            	if (modelname.equals(model)) {
            		modeltype=1;
        			break;
        		}
            }
            
            for (String modelname : support_model1) {
            	if (modelname.equals(model)) {
            		modeltype=2;
            		break;
        		}
            }
            
            for (String modelname : support_model2) {
            	if (modelname.equals(model)) {
            		modeltype=3;
            		break;
            	}
            }

            // Each known model group fills the same format string with its own string; unknown
            // models get a fixed message.
            switch(modeltype) {
            case 1: {
		        String date1 =  getString(2131165574);
		        warningText.setText("" + getString(2131165572,date1) );
		        break;
            }
            case 2: {
            	String date2 =  getString(2131165575);
            	warningText.setText("" + getString(2131165572,date2) );
            	break;
            }
            case 3: {
            	String date3 =  getString(2131165576);
            	warningText.setText("" + getString(2131165572,date3) );
            	break;
            }
            default:
            	warningText.setText(2131165573);
            	break;
            }

            AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setIconAttribute(
                    android.R.attr.alertDialogIcon)
            .setTitle(titleId).setView(warningView)
            .setPositiveButton(2131165537,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        }
                    })
            .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;

        }
        
        
        /**
         * Serves id 42; its only button moves the main screen to the restore function.
         */
        private Dialog createBackupCopyWarningDialog() {

            LayoutInflater factory = LayoutInflater.from(mContext);
            View warningView = factory.inflate(2130968683, null);
            TextView warningText = (TextView)warningView.findViewById(2131755384);
            CheckBox dontShow = (CheckBox)warningView.findViewById(2131755385);
            dontShow.setVisibility(View.GONE);

            int titleId = 2131165388;
            warningText.setText(2131165577);

            AlertDialog dialog = new AlertDialog.Builder(mContext)
            .setIconAttribute(
                    android.R.attr.alertDialogIcon)
            .setTitle(titleId).setView(warningView)
            .setPositiveButton(2131165537,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                                	mFragCallback.forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                            }
                        })
            .create();
            dialog.setCanceledOnTouchOutside(false);
            return dialog;

        }
        
        /**
         * Opens the schedule preferences and one editor only once per fragment; MODE_MULTI_PROCESS
         * makes the framework reload the file when it is opened.
         */
        private void initPredt() {
    		if(preEdt == null) {
    			pref = getActivity().getApplicationContext().getSharedPreferences("com.teltario.backuprestore.settings.schedule",Context.MODE_MULTI_PROCESS);
   				preEdt = pref.edit();
    		}
    	}
        
        /**
         * Must run before createFreqDialog uses freq_menu and index; it loads both.
         */
        public void initUI() {
    		initPredt();
    		freq_menu=getResources().getStringArray(2131558406);
    		setFreqList();
    	}
        
        /**
         * Reads the stored frequency, finds its row, and writes the same value back with a
         * synchronous commit, so the key exists afterwards even when only the default was read.
         */
        private void setFreqList() {
    		initPredt();
            int update=getUpdateFreq();
            // A stored value not in the list yields row 0, while the unmatched value itself is
            // written back unchanged.
            index = findFreqIndex(update,PREF_FREQLIST,4);
            Log.d(SCHE_TAG, "DIALOG>>>init index=" + index);
            preEdt.putInt("updatefreq", update);
            preEdt.commit();
    	}
        
        /**
         * Falls back to PREF_FREQLIST[2], which is 7, when the key is missing or the lookup
         * throws, for instance with no attached activity.
         */
        public int getUpdateFreq() {
			int update = PREF_FREQLIST[2];
			try {
			SharedPreferences pref =  getActivity().getApplicationContext().getSharedPreferences("com.teltario.backuprestore.settings.schedule",Context.MODE_MULTI_PROCESS);
			if(pref != null){
				update = pref.getInt("updatefreq", update);
				Log.d(SCHE_TAG, "DIALOG>>>getUpdateFreq=" + update);
			}
			}catch (Exception e) {
				// keep the default frequency
			}
			return update;
    	}
 
        /**
         * Returns the first position among the first num entries equal to freq, or 0 if none: 7 in
         * {-1, 1, 7, 30} gives 2, 14 gives 0. num larger than the array length would throw.
         */
        public int findFreqIndex(int freq, int[] candiFreq, int num) {
    		int ret = 0;
    		for(int i=0;i<num;i++) {
    			if(freq == candiFreq[i]) {
    				ret = i;
    				break;
    			}
    		}
    		return ret;
    	}
        
        /**
         * initUI runs first so the labels, the editor and index exist; SELECT_INDEX then starts at
         * the stored row.
         */
        public Dialog createFreqDialog(){
        	initUI();
        	SELECT_INDEX = index;
        	int theme = ThemeUtils.sThemeAsusLightDialogAlertId;
        	final AlertDialog dialog = new AlertDialog.Builder(mContext,(theme == 0)? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT:theme).setTitle(2131165579)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {					
					Log.d(SCHE_TAG, "DIALOG>>>SELECT_INDEX=" + SELECT_INDEX);
					// Example: tapping the fourth row sets SELECT_INDEX to 3, so OK stores 30.
					int value=PREF_FREQLIST[SELECT_INDEX];
					int preValue;
					preValue=getUpdateFreq();
					// Only a real change is written and triggers
					// BackupScheduleService.ResetRefreshTimes, so OK without a change leaves the
					// schedule alone.
					if(preValue != value) {
						Log.d(SCHE_TAG,"DIALOG>>>pre updateFreq = " + preValue + "; now updateFreq = " + value);
						preEdt.putInt("updatefreq", value);
						preEdt.commit();
						BackupScheduleService.ResetRefreshTimes(getActivity().getApplicationContext());
					}
				}
			}).setSingleChoiceItems(freq_menu, index, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Tapping a row only records it; nothing is saved until OK, and back-key
					// cancellation discards it.
					SELECT_INDEX = whichButton;
					
				}
			}).create();
        	return dialog;
        	
        }
         
        public Dialog createBackupDesDialog() {
        	 AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle(2131165587).setMessage(getString(2131165605))
             		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				}).create();
        	 
        	return dialog;
        }

        /**
         * Serves id 46; each checkbox starts from the stored allow flag when its remember flag is
         * set, otherwise checked.
         */
        public Dialog createCTAFirstAllShowDialog() {
            LayoutInflater factory = LayoutInflater.from(mContext);
            View ctaView = factory.inflate(2130968606, null);

            final CheckBox cta_callog_cx = (CheckBox)ctaView.findViewById(2131755136);
            if(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false)){
                cta_callog_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_callog_allow", true));
            }else{
                cta_callog_cx.setChecked(true);
            }

            final CheckBox cta_contact_cx = (CheckBox)ctaView.findViewById(2131755138);
            if(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false)){
                cta_contact_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_contacts_allow", true));
            }else{
                cta_contact_cx.setChecked(true);
            }

            final CheckBox cta_cms_cx = (CheckBox)ctaView.findViewById(2131755140);
            if(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false)){
                cta_cms_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_MS_allow", true));
            }else{
                cta_cms_cx.setChecked(true);
            }

            final CheckBox cta_calendar_cx = (CheckBox)ctaView.findViewById(2131755134);
            if(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false)){
                cta_calendar_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", true));
            }else{
                cta_calendar_cx.setChecked(true);
            }

            final CheckBox cta_network_cx = (CheckBox)ctaView.findViewById(2131755143);
            if(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_network_remeber", false)){
                cta_network_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_network_allow", true));
            }else{
                cta_network_cx.setChecked(true);
            }

            final CheckBox cta_all_cx = (CheckBox)ctaView.findViewById(2131755145);
            // The all-check box starts from its own stored flag, not from the five boxes.
            cta_all_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cta_act_frist_page_all_check_statu", false));


            final AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(2131165631)
                    .setView(ctaView)
                    .setPositiveButton(2131165639,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int whichButton) {
                                // OK saves the all-check box, then with it checked marks each
                                // ticked type as remembered and allowed; without it a ticked,
                                // not-yet-remembered type is allowed once and stays unremembered,
                                // so the prompt returns later.
                                CTAUtils.setSharedPrefBooleanValue(mContext, "cta_act_frist_page_all_check_statu", cta_all_cx.isChecked());
                                if(cta_all_cx.isChecked()){
                                    if(cta_callog_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", true);
                                    }
                                    if(cta_contact_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", true);
                                    }
                                    if(cta_cms_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", true);
                                    }
                                    if(cta_calendar_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", true);
                                    }
                                    if(cta_network_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", true);
                                    }
                                }else{
                                    if(cta_callog_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", true);
                                        }
                                    }
                                    if(cta_contact_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", true);
                                        }
                                    }
                                    if(cta_cms_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", true);
                                        }
                                    }
                                    if(cta_calendar_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", true);
                                        }
                                    }
                                    if(cta_network_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_network_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", true);
                                        }
                                    }
                                }
                                // Both buttons then finish this activity and start MainActivity2
                                // with CLEAR_TOP, passing the data and type the front door
                                // received; the host must be BackupRestoreFrontDoor.
                                getActivity().finish();
                                Intent intent = new Intent(mContext, MainActivity2.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
                                startActivity(intent);
                            }
                        }
                    )
                    .setNegativeButton(2131165640,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog,int whichButton) {
                                // The negative button mirrors OK but stores the allow flags as
                                // false, so ticked types are refused instead of allowed.
                                CTAUtils.setSharedPrefBooleanValue(mContext, "cta_act_frist_page_all_check_statu", cta_all_cx.isChecked());
                                if(cta_all_cx.isChecked()){
                                    if(cta_callog_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", false);
                                    }
                                    if(cta_contact_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", false);
                                    }
                                    if(cta_cms_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", false);
                                    }
                                    if(cta_calendar_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", false);
                                    }
                                    if(cta_network_cx.isChecked()){
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", true);
                                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", false);
                                    }
                                }else{
                                    if(cta_callog_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", false);
                                        }
                                    }
                                    if(cta_contact_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", false);
                                        }
                                    }
                                    if(cta_cms_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", false);
                                        }
                                    }
                                    if(cta_calendar_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", false);
                                        }
                                    }
                                    if(cta_network_cx.isChecked()){
                                        if(!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_network_remeber", false)){
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", false);
                                            CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", false);
                                        }
                                    }
                                }
                                getActivity().finish();
                                Intent intent = new Intent(mContext, MainActivity2.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
                                startActivity(intent);
                            }
                        }
                    )
                    .create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            return dialog;
        }

/**
 * Serves id 47; the checkbox is the remember flag, and the button chosen sets the allow flag,
 * after which the activity's app list is refreshed with 0.
 */
public Dialog createCTACallShowDialog(){
	 LayoutInflater factory = LayoutInflater.from(mContext);
     View ctaView = factory.inflate(2130968604, null);
     final CheckBox cta_callog_cx = (CheckBox)ctaView.findViewById(2131755136);
     cta_callog_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false));
     TextView text = (TextView)ctaView.findViewById(2131755135);
     text.setText(2131165647);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165642)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    // An unticked box leaves the decision unremembered but still allows it
	                    // this time; the negative button stores refusal either way.
	                    if(cta_callog_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", true);
	                    }
	                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
	                    Log.i("TAG", "createCTACallShowDialog onclick true");
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_callog_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", false);
	                    }
	                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
	                    Log.i("TAG", "createCTACallShowDialog onclick false");
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
           return dialog;
}

/**
 * Serves id 55; the same remember and allow pattern as the call-log prompt, for the calendar
 * flags.
 */
public Dialog createCTACalendarShowDialog(){
	 LayoutInflater factory = LayoutInflater.from(mContext);
	    View ctaView = factory.inflate(2130968603, null);
	    final CheckBox cta_calendar_cx = (CheckBox)ctaView.findViewById(2131755134);
	    cta_calendar_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false));
	    TextView text = (TextView)ctaView.findViewById(2131755133);
	    text.setText(2131165650);
		  final AlertDialog dialog = new AlertDialog.Builder(mContext)
		        .setTitle(2131165645)
		        .setView(ctaView)
		        .setPositiveButton(2131165639,
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog,int whichButton) {
		                    if(cta_calendar_cx.isChecked()){
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", true);
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", true);
		                    }else{
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", false);
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", true);
		                    }
		                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
		                    Log.i("TAG", "createCTACalendarShowDialog onclick true");
		                }
		            }
		        )
		        .setNegativeButton(2131165640,
		            new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog,int whichButton) {
		                    if(cta_calendar_cx.isChecked()){
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", true);
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", false);
		                    }else{
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", false);
		                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", false);
		                    }
		                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
		                    Log.i("TAG", "createCTACalendarShowDialog onclick false");
		                }
		            }
		        )
		        .create();
		  		dialog.setCanceledOnTouchOutside(false);
		  		dialog.show();
      return dialog;

}

/**
 * Serves id 51, shown from the restore CTA chain when the call-log permission is undecided; both
 * buttons save the choice and resume the chain from contacts.
 */
public Dialog createCTACallRestoreShowDialog(){
	LayoutInflater factory = LayoutInflater.from(mContext);
    View ctaView = factory.inflate(2130968604, null);
    final CheckBox cta_callog_cx = (CheckBox)ctaView.findViewById(2131755136);
    cta_callog_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false));
    TextView text = (TextView)ctaView.findViewById(2131755135);
    text.setText(2131165647);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165642)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_callog_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", true);
	                    }
	                    Log.i("TAG", "createCTACallRestoreShowDialog onclick true");
	                    // The resumed chain checks contacts, message and calendar in that order,
	                    // stopping at the first undecided type with its own prompt, exactly as the
	                    // detail dialog does.
	                    HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
	                    boolean readyToRestore = true;
	                    if (checkedMap.containsKey("com.teltario.contacts") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.contacts").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(52);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_contacts_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.contacts").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.contacts", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165653);
	                                Log.i("TAG", "createCTACallRestoreShowDialog containKey com.teltario.contacts ");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore && checkedMap.containsKey("com.teltario.message") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(53);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_MS_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.message", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165654);
	                                Log.i("TAG", "createCTACallRestoreShowDialog containKey com.teltario.message");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore && checkedMap.containsKey("com.teltario.calendar") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(56);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165655);
	                                Log.i("TAG", "createCTACalendarRestoreShowDialog containKey com.teltario.calendar");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    // With every remaining type settled, the confirmation is chosen from the
	                    // APK flag stored on the activity by tryShowDialog.
	                    if (readyToRestore)
	                    {
	                        if (((MainActivity2)getActivity()).getIsBackupApk()) 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(16);
	                        } 
	                        else 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(15);
	                        }
	                        Log.i("TAG", "createCTACallRestoreShowDialog on click true, and will readyToRestore");
	                    }
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_callog_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_callog_allow", false);
	                    }
	                    // Refusing removes the phone entry from the selection before the chain
	                    // resumes.
	                    mFragCallback.restoreGetRestoreCheckMap().put("com.android.phone", Boolean.valueOf(false));
	                    Log.i("TAG", "createCTACallRestoreShowDialog onclick false");
	                    HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
	                    boolean readyToRestore = true;
	                    if (checkedMap.containsKey("com.teltario.contacts") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.contacts").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(52);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_contacts_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.contacts").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.contacts", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165653);
	                                Log.i("TAG", "createCTACallRestoreShowDialog containKey com.teltario.contacts ");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore && checkedMap.containsKey("com.teltario.message") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(53);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_MS_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.message", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165654);
	                                Log.i("TAG", "createCTACallRestoreShowDialog containKey com.teltario.message");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore && checkedMap.containsKey("com.teltario.calendar") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(56);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165655);
	                                Log.i("TAG", "createCTACalendarRestoreShowDialog containKey com.teltario.calendar");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore)
	                    {
	                        if (((MainActivity2)getActivity()).getIsBackupApk()) 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(16);
	                        } 
	                        else 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(15);
	                        }
	                    }
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
    return dialog;

}

/**
 * Serves id 48; stores the contacts remember and allow flags from the checkbox and the button,
 * then refreshes the app list.
 */
public Dialog createCTAContactShowDialog(){
	 LayoutInflater factory = LayoutInflater.from(mContext);
     View ctaView = factory.inflate(2130968605, null);
     final CheckBox cta_contact_cx = (CheckBox)ctaView.findViewById(2131755136);
     cta_contact_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false));
     TextView text = (TextView)ctaView.findViewById(2131755135);
     text.setText(2131165648);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165643)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_contact_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", true);
	                    }
	                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
	                    Log.i("TAG", "createCTAContactShowDialog onclick true");
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_contact_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", false);
	                    }
	                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
	                    Log.i("TAG", "createCTAContactShowDialog onclick false");
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
          return dialog;
}

/**
 * Serves id 52, reached from the restore chain; its buttons save the contacts choice and resume
 * from the message type.
 */
public Dialog createCTAContactRestoreShowDialog(){
	LayoutInflater factory = LayoutInflater.from(mContext);
    View ctaView = factory.inflate(2130968605, null);
    final CheckBox cta_contact_cx = (CheckBox)ctaView.findViewById(2131755136);
    cta_contact_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false));
    TextView text = (TextView)ctaView.findViewById(2131755135);
    text.setText(2131165648);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165643)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_contact_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", true);
	                    }
	                    Log.i("TAG", "createCTAContactRestoreShowDialog onclick true");
	                    HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
	                    boolean readyToRestore = true;
	                    // Only message and calendar remain to be checked after contacts.
	                    if (checkedMap.containsKey("com.teltario.message") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(53);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_MS_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.message", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165654);
	                                Log.i("TAG", "createCTAContactRestoreShowDialog containKey com.teltario.message");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore && checkedMap.containsKey("com.teltario.calendar") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(56);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165655);
	                                Log.i("TAG", "createCTACalendartRestoreShowDialog containKey com.teltario.calendar");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore)
	                    {
	                        if (((MainActivity2)getActivity()).getIsBackupApk()) 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(16);
	                        } 
	                        else 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(15);
	                        }
	                    }
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_contact_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_contacts_allow", false);
	                    }
	                    // Refusing removes contacts from the selection before the chain resumes.
	                    mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.contacts", Boolean.valueOf(false));
	                    HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
	                    boolean readyToRestore = true;
	                    if (checkedMap.containsKey("com.teltario.message") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(53);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_MS_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.message").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.message", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165654);
	                                Log.i("TAG", "createCTAContactRestoreShowDialog containKey com.teltario.message");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore && checkedMap.containsKey("com.teltario.calendar") && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(56);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165655);
	                                Log.i("TAG", "createCTACalendarRestoreShowDialog containKey com.teltario.calendar");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    if (readyToRestore)
	                    {
	                        if (((MainActivity2)getActivity()).getIsBackupApk()) 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(16);
	                        } 
	                        else 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(15);
	                        }
	                    }
	                    Log.i("TAG", "createCTAContactRestoreShowDialog onclick false");
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
  return dialog;
}

/**
 * Serves id 49; stores the message remember and allow flags from the checkbox and the button, then
 * refreshes the app list.
 */
public Dialog createCTAMsShowDialog(){
	 LayoutInflater factory = LayoutInflater.from(mContext);
     View ctaView = factory.inflate(2130968608, null);
     final CheckBox cta_ms_cx = (CheckBox)ctaView.findViewById(2131755136);
     cta_ms_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false));
     TextView text = (TextView)ctaView.findViewById(2131755135);
     text.setText(2131165649);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165644)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_ms_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", true);
	                    }
	                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
	                    Log.i("TAG", "createCTAMsShowDialog onclick true");
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_ms_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", false);
	                    }
	                    ((MainActivity2)getActivity()).ctaRefreshAppList(0);
	                    Log.i("TAG", "createCTAMsShowDialog onclick false");
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
	  		
        return dialog;
} 

/**
 * Serves id 56, the last step of the restore chain: both buttons save the calendar choice and go
 * straight to confirmation 15 or 16.
 */
public Dialog createCTACalendarRestoreShowDialog(){
	LayoutInflater factory = LayoutInflater.from(mContext);
	View ctaView = factory.inflate(2130968603, null);
	final CheckBox cta_calendar_cx = (CheckBox)ctaView.findViewById(2131755134);
	cta_calendar_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false));
	TextView text = (TextView)ctaView.findViewById(2131755133);
	text.setText(2131165650);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165645)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_calendar_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", true);
	                    }
	                    Log.i("TAG", "createCTACalendarShowDialog onclick true");
	                    mFragCallback.restoreGetRestoreCheckMap();
	                    if(((MainActivity2)getActivity()).getIsBackupApk()) {
	                        ((MainActivity2)getActivity()).showDialogs(16);
	                    }else{
	                        ((MainActivity2)getActivity()).showDialogs(15);
	                    }
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_calendar_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_calendar_allow", false);
	                    }
	                    // Refusing removes the calendar entry from the selection before
	                    // confirming.
	                    mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                    Log.i("TAG", "createCTACalendarShowDialog onclick false");
	                    mFragCallback.restoreGetRestoreCheckMap();
	                    if(((MainActivity2)getActivity()).getIsBackupApk()) {
	                        ((MainActivity2)getActivity()).showDialogs(16);
	                    }else{
	                        ((MainActivity2)getActivity()).showDialogs(15);
	                    }
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
	return dialog;
}


/**
 * Serves id 53; its buttons save the message choice and resume the chain with the calendar type
 * only.
 */
public Dialog createCTAMsRestoreShowDialog(){
	LayoutInflater factory = LayoutInflater.from(mContext);
    View ctaView = factory.inflate(2130968608, null);
    final CheckBox cta_ms_cx = (CheckBox)ctaView.findViewById(2131755136);
    cta_ms_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false));
    TextView text = (TextView)ctaView.findViewById(2131755135);
    text.setText(2131165649);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165644)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_ms_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", true);
	                    }
	                    Log.i("TAG", "createCTAMsShowDialog onclick true");
	                    HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
	                    final boolean readyToRestore;
	                    boolean containKey = false;
	                    containKey = checkedMap.containsKey("com.teltario.calendar");
	                    // Only the calendar type is left to check; it is the only branch that can
	                    // hold back the confirmation here.
	                    if (containKey && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(56);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165655);
	                                Log.i("TAG", "createCTACalendarRestoreShowDialog containKey com.teltario.calendar");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    else
	                    {
	                        readyToRestore = true;
	                    }
	                    if (readyToRestore)
	                    {
	                        if (((MainActivity2)getActivity()).getIsBackupApk()) 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(16);
	                        } 
	                        else 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(15);
	                        }
	                    }
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_ms_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_MS_allow", false);
	                    }
	                    HashMap<String, Boolean> checkedMap = mFragCallback.restoreGetRestoreCheckMap();
	                    // Refusing removes the message entry from the selection before the
	                    // calendar check.
	                    mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.message", Boolean.valueOf(false)); 
	                    final boolean readyToRestore;
	                    boolean containKey = false;
	                    containKey = checkedMap.containsKey("com.teltario.calendar");
	                    if (containKey && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue())
	                    {
	                        if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            readyToRestore = false;
	                            ((MainActivity2)getActivity()).showDialogs(56);
	                        }
	                        else if (CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false))
	                        {
	                            if (!CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_read_calendar_allow", false) && mFragCallback.restoreGetRestoreCheckMap().get("com.teltario.calendar").booleanValue()) 
	                            {
	                                mFragCallback.restoreGetRestoreCheckMap().put("com.teltario.calendar", Boolean.valueOf(false));
	                                ((MainActivity2)getActivity()).showCtaFailToast(2131165655);
	                                Log.i("TAG", "createCTACalendarRestoreShowDialog containKey com.teltario.calendar");
	                            }
	                            readyToRestore = true;
	                        }
	                        else
	                        {
	                            readyToRestore = true;
	                        }
	                    }
	                    else
	                    {
	                        readyToRestore = true;
	                    }
	                    if (readyToRestore)
	                    {
	                        if (((MainActivity2)getActivity()).getIsBackupApk()) 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(16);
	                        } 
	                        else 
	                        {
	                            ((MainActivity2)getActivity()).showDialogs(15);
	                        }
	                    }
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
	  		
     return dialog;
} 

/**
 * Serves id 50; accepting saves the network flags and launches the activity's feedback action,
 * refusing saves them and shows a failure toast.
 */
public Dialog createCTANetworkShowDialog(){
	 LayoutInflater factory = LayoutInflater.from(mContext);
     View ctaView = factory.inflate(2130968609, null);
     final CheckBox cta_network_cx = (CheckBox)ctaView.findViewById(2131755136);
     cta_network_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_network_remeber", false));
     TextView text = (TextView)ctaView.findViewById(2131755135);
     text.setText(2131165651);
	  final AlertDialog dialog = new AlertDialog.Builder(mContext)
	        .setTitle(2131165646)
	        .setView(ctaView)
	        .setPositiveButton(2131165639,
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_network_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", true);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", true);
	                    }
	                    Log.i("TAG", "createCTANetworkShowDialog true");
	                    ((MainActivity2)getActivity()).ctaLauncherUserVoice();
	                }
	            }
	        )
	        .setNegativeButton(2131165640,
	            new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog,int whichButton) {
	                    if(cta_network_cx.isChecked()){
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", true);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", false);
	                    }else{
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", false);
	                        CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_read_network_allow", false);
	                    }
	                    Log.i("TAG", "createCTANetworkShowDialog false");
	                    ((MainActivity2)getActivity()).showCtaFailToast(2131165656);
	                }
	            }
	        )
	        .create();
	  		dialog.setCanceledOnTouchOutside(false);
	  		dialog.show();
	  		
        return dialog;
} 


/**
 * Serves id 54; edits only the five remember flags, leaving the allow flags as they were.
 */
public Dialog createCTASettingShowDialog(){

	LayoutInflater factory = LayoutInflater.from(mContext);
	View ctaView = factory.inflate(2130968607, null);

	TextView view1 = (TextView)ctaView.findViewById(2131755147);
	final CheckBox cta_callog_cx = (CheckBox)ctaView.findViewById(2131755148);
	cta_callog_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false));

	TextView view2 = (TextView)ctaView.findViewById(2131755149);
	final CheckBox cta_contact_cx = (CheckBox)ctaView.findViewById(2131755150);
	cta_contact_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false));

	TextView view3 = (TextView)ctaView.findViewById(2131755151);
	final CheckBox cta_ms_cx = (CheckBox)ctaView.findViewById(2131755152);
	cta_ms_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false));

	TextView view4 = (TextView)ctaView.findViewById(2131755153);
	final CheckBox cta_calendar_cx = (CheckBox)ctaView.findViewById(2131755154);
	cta_calendar_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false));

	TextView view5 = (TextView)ctaView.findViewById(2131755155);
	final CheckBox cta_network_cx = (CheckBox)ctaView.findViewById(2131755156);
	cta_network_cx.setChecked(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_network_remeber", false));

	final AlertDialog dialog = new AlertDialog.Builder(mContext)
	.setTitle(2131165658)
	.setView(ctaView)
	.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int whichButton) {
			CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_callog_remeber", cta_callog_cx.isChecked());
			CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_contacts_remeber", cta_contact_cx.isChecked());
			CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_MS_remeber", cta_ms_cx.isChecked());
			CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_calendar_remeber", cta_calendar_cx.isChecked());
			CTAUtils.setSharedPrefBooleanValue(mContext, "cat_act_write_network_remeber", cta_network_cx.isChecked());
			// The all-check flag is stored true only when all five boxes are ticked, matching the
			// first-run dialog's meaning.
			if(cta_callog_cx.isChecked() && cta_contact_cx.isChecked() && cta_ms_cx.isChecked() && cta_calendar_cx.isChecked() && cta_network_cx.isChecked()){
				CTAUtils.setSharedPrefBooleanValue(mContext, "cta_act_frist_page_all_check_statu", true);
			}else{
				CTAUtils.setSharedPrefBooleanValue(mContext, "cta_act_frist_page_all_check_statu", false);
			}
		}
	}).setNegativeButton(android.R.string.cancel, 
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int whichButton) {
		}
	}).create();
	dialog.setCanceledOnTouchOutside(false);
	dialog.show();

	return dialog;

} 
/**
 * Serves id 57; the positive button asks the activity to open its rating action.
 */
public Dialog createEncourageDialog() {

    LayoutInflater factory = LayoutInflater.from(mContext);
    View ctaView = factory.inflate(2130968645, null);

    final AlertDialog dialog = new AlertDialog.Builder(mContext)
    .setTitle(2131165606)
    .setView(ctaView)
    .setPositiveButton(2131165607,
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int whichButton) {
			((MainActivity2)getActivity()).rateNow();
        }
    }).setNegativeButton(android.R.string.cancel, 
            new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int whichButton) {
        }
        }).create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();

    return dialog;
} 

        /**
         * Builders that need a button right away (EULA, welcome, file name, rename, results and
         * others) call show() themselves; the rest are shown by the fragment. Unknown ids fall
         * back to the plain dialog from the superclass.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (loggable) {
                Log.d("DialogUtls", "onCreateDialog: " + mId);
            }

            Dialog result = null;
            switch (mId) {
                case 1: {
                    LayoutInflater factory = LayoutInflater.from(mContext);
                    View eulaView = factory.inflate(2130968614, null);
                    final CheckBox agreeCheck = (CheckBox)eulaView.findViewById(2131755172);

                    final ListView listContent = (ListView)eulaView.findViewById(2131755171);
					// The EULA text is an HTML resource, styled before being placed in the list.
					String msg = String.format(getString(2131165399));
					CharSequence styledText = Html.fromHtml(msg);
					// A second, empty row follows the text, so the list's last row becomes visible
					// only when the user has scrolled past the whole text.
					final CharSequence[] content = {
							styledText,""
					};
					
                    // The adapter disables every row, so the text cannot be selected or clicked.
                    listContent.setAdapter(new ListItemDisableAdapter(
                            mContext, 2130968613,  content));
                    listContent.setDivider(null);
                    listContent.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                int visibleItemCount, int totalItemCount) {
                            // The agree box is enabled once the last row is visible; it is never
                            // disabled again by scrolling back.
                            if (view.getLastVisiblePosition() == totalItemCount - 1) {
                                agreeCheck.setEnabled(true);
                            }
                        }
                    });
                    // Jumps back to the last row when the saved progress is above 0, restoring the
                    // state saved in onSaveInstanceState.
                    if (savedInstanceState != null) {
                        if (savedInstanceState.getInt("eula_list_state") > 0) {
                            listContent.setSelection(1);
                        }
                    }

                    final AlertDialog alert = new AlertDialog.Builder(mContext)
                            .setTitle(2131165398)
                            .setView(eulaView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
                                            // OK does nothing until the agree box is ticked; then
                                            // the EULA is marked as accepted.
                                            if (agreeCheck.isChecked()) {
                                                SharedPreferences pref =
                                                        PreferenceManager
                                                                .getDefaultSharedPreferences(mContext);
                                                pref.edit().putBoolean("skip_eula",
                                                        true).apply();    
                                                // On CN products the main screen opens straight away
                                                // only when the all-check flag or all five remember
                                                // flags are set; otherwise the first-run CTA dialog
                                                // (46) is shown.
                                                if(CTAUtils.checkIsCNProduct()){                     
                                                	if(CTAUtils.getSharedPreferBooleanValue(mContext, "cta_act_frist_page_all_check_statu", false)){
    													getActivity().finish();
    													Intent intent = new Intent(mContext, MainActivity2.class);
    					                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					                                intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
    					                                startActivity(intent);
    												}else if(CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_callog_remeber", false) &&
    														CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_contacts_remeber", false) &&
    														CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_MS_remeber", false) &&
    														CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_calendar_remeber", false) &&
    														CTAUtils.getSharedPreferBooleanValue(mContext, "cat_act_write_network_remeber", false)
    														){
    													getActivity().finish();
    													Intent intent = new Intent(mContext, MainActivity2.class);
    					                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    					                                intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
    					                                startActivity(intent);
    												}else{
    												    ((BackupRestoreFrontDoor)getActivity()).showDialogs(46, false);
    												}
                                                }
                                                else{
	                                                // Other products go to the main screen right after
	                                                // acceptance.
	                                                getActivity().finish();
													Intent intent = new Intent(mContext, MainActivity2.class);
					            	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					            	                intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
					                                startActivity(intent);
                                                }
                                            } 
                                        }
                                    }).setNegativeButton(2131165538,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                             	    	    // Declining the EULA closes the host activity, as the
                             	    	    // back key does in onCancel.
                             	    	    getActivity().finish();
                                        }
                                    }).create();
                    result = alert;
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                    
                    // The OK button exists only after show(), and it tracks the agree box from
                    // then on.
                    final Button okBtn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    okBtn.setEnabled(agreeCheck.isChecked());
					agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
					              agreeCheck.setEnabled(true);
					              okBtn.setEnabled(true);
					            } else {
					              okBtn.setEnabled(false);
					              }
					       }
					});
                    break;
                }

                case 2:
                case 25: {
                    LayoutInflater factory1 = LayoutInflater.from(mContext);
                    View welcomeView = factory1.inflate(2130968684, null);
                    final CheckBox dontShow =
                            (CheckBox)welcomeView.findViewById(2131755385);
                    // Id 25 is the welcome text reached later, without the "don't show again" box
                    // and with a plain OK that only dismisses.
                    if (mId == 25) {
                        dontShow.setVisibility(View.GONE);
                    }
                    final TextView welcomeMsg = (TextView)welcomeView.findViewById(2131755387);
                    CharSequence styledText1 = Html.fromHtml(String.format(
                            getString(2131165394),  
                            getString(2131165388),
                            getString(2131165390)));
                    welcomeMsg.setText(styledText1);

                    final int btnId =
                            (mId == 2) ? 2131165396 : android.R.string.ok;
                    String title = getString(2131165393, getString(2131165388));

                    final AlertDialog alert1 =
                            new AlertDialog.Builder(mContext).setIcon(2130903041)
                                    .setTitle(title).setView(welcomeView)
                                    .setPositiveButton(btnId, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            // Id 2 is the first-run welcome: it may set the skip
                                            // flag, then opens the main screen and finishes the
                                            // front door.
                                            if (mId == 2) {
                                                if (dontShow.isChecked()) {
                                                    SharedPreferences pref =
                                                            PreferenceManager
                                                                    .getDefaultSharedPreferences(mContext);
                                                    pref.edit().putBoolean(
                                                            "skip_welcome", true)
                                                            .apply();
                                                }
                                                final Intent intent = new Intent(mContext, MainActivity2.class);
                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
                                                startActivity(intent);
                                                getActivity().finish();
                                            }
                                        }
                                    }).create();
                    result = alert1;
                    alert1.setCanceledOnTouchOutside(false);
                    result.show();
                    break;
                }

                case 24: {
                    final LayoutInflater factory2 = LayoutInflater.from(mContext);
                    final View aboutView = factory2.inflate(2130968576, null);
                    final TextView content = (TextView)aboutView.findViewById(2131755017);
                    final TextView version = (TextView)aboutView.findViewById(2131755015);

                    String versionName = null;

                    // A missing package leaves versionName null; the exception is printed and the
                    // version line still shows.
                    try {
                        versionName =
                                mPackageManager.getPackageInfo(((MainActivity2)getActivity())
                                        .getApplicationInfo().packageName, 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    version.setText(getString(2131165534) + " " + versionName);
                    content.setText( getString(2131165400));

                    final AlertDialog alertDialog =
                            new AlertDialog.Builder(mContext).setTitle(2131165388)
                                    .setView(aboutView)
                                    .setPositiveButton(2131165537, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    }).create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    result = alertDialog;
                    break;
                }

                case 42:{
                	result = createBackupCopyWarningDialog();
                	break;
                }

                case 3:
                    result = createBackupFileDialog();
                    break;

                case 28:
                case 37:
                case 38:
                	result = backupInsufficientSpaceDialog();
                	break;

                case 7:
                	result = sameFileNameWarning();
                	break;
                	
                case 5:
                case 12:
                	result = createWarningDialog();
                	break;

                case 29:
                case 30:
                    result = createTaskOngoingWarningDialog();
                    break;

                case 4:
                case 8:
                    result = inputPasswordDialogForBackup(savedInstanceState);
                    break;

                case 11:
                    result = inputPasswordDialogForRestore();
                    break;

                case 21:
                    result = restoreInsufficientSpaceDialog();
                    break;

                case 33:

                    result = deleteConfirmDialog();
                    break;

                case 34:
                    result = renameDialog();
                    break;

                case 15:
                case 16:
                    result = restoreConfirmDialog();
                    break;

                case 35:
                    result = createBackupInfoDialog();
                    break;

                case 31:
                    result = createAppInfoDialog();
                    break;

                case 9:
                case 19:
                case 36:
                    result = createFailedDialog();
                    break;
                case 32:
                    result = createBackupRetryConfirmDialog();
                    break;

                case 10:
                case 26:
                case 27:
                    result = createResultDialog();
                    break;

                case 14:
                    result = createRestoreDetailDialog();
                    break;
                    
                case 40:
                	result = createSortDialog();
                	break;
                
                case 41:
                	result = createFrameworkNotSupportDialog();
                	break;
                
                case 44: {
                	result = createBackupDesDialog();
                	break;
                }
                case 43:{
                	result = createFreqDialog();
                	break;
                }
                case 46:{
                	result = createCTAFirstAllShowDialog();
                	break;
                }
                case 47:{
                	result = createCTACallShowDialog();
                	break;
                }
                
                case 48:{
                	result = createCTAContactShowDialog();
                	break;
                }
                
                case 49:{
                	result = createCTAMsShowDialog();
                	break;
                }
                case 50:{
                	result = createCTANetworkShowDialog();
                	break;
                }
                
                case 51:{
                	result = createCTACallRestoreShowDialog();
                	break;
                }
                
                case 52:{
                	result = createCTAContactRestoreShowDialog();
                	break;
                }
                
                case 53:{
                	result = createCTAMsRestoreShowDialog();
                	break;
                }
                
                case 54:{
                	result = createCTASettingShowDialog();
                	break;
                }
                
                case 55:{
                	result = createCTACalendarShowDialog();
                	break;
                }
                
                case 56:{
                	result = createCTACalendarRestoreShowDialog();
                	break;
                }
                case 57:{
                	result = createEncourageDialog();
                	break;
                }

                // Id 45 shows the EULA text read-only: the agree box is hidden and OK just
                // dismisses.
                case 45: {

                    LayoutInflater factory3 = LayoutInflater.from(mContext);
                    View eulaView3 = factory3.inflate(2130968614, null);
                    final CheckBox agreeTrial = (CheckBox)eulaView3.findViewById(2131755172);
                    agreeTrial.setVisibility(View.GONE);
                    final ListView listContent3 = (ListView)eulaView3.findViewById(2131755171);

                    String msg3 = String.format(getString(2131165399));
					CharSequence styledText3 = Html.fromHtml(msg3);
					final CharSequence[] content3 = {
							styledText3, ""
					};
                    listContent3.setAdapter(new ListItemDisableAdapter(
                            mContext, 2130968613, content3));
                    listContent3.setDivider(null);
                    final AlertDialog alert3 = new AlertDialog.Builder(mContext).setTitle(
                            2131165398).setView(eulaView3).setPositiveButton(
                            android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).create();
                    result = alert3;
                    alert3.setCanceledOnTouchOutside(false);
                    result.show();
                    break;
                }

                default:
                    result = super.onCreateDialog(savedInstanceState);
                    break;
            }
            return result;
        }

        /**
         * Back-key cancels follow the same routes as the negative buttons for most ids, so a
         * cancel never leaves a flow half done.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (loggable) {
                Log.d("DialogUtls", "cancel alertdialog");
            }
            switch (mId) {
                // Cancelling the EULA (and id 39) closes the activity.
                case 1:
                case 39:
                    getActivity().finish();
                    break;

                // Cancelling the first-run welcome still opens the main screen, like its OK
                // button.
                case 2: {
                	Intent intent = new Intent(mContext, MainActivity2.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setDataAndType(((BackupRestoreFrontDoor)getActivity()).getIntentData(),((BackupRestoreFrontDoor)getActivity()).getIntentType());
                    startActivity(intent);
                    getActivity().finish();
                    break;
                }
               
                // Backup-flow dialogs clear the action bar on cancel, ending the backup flow.
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 37:
                    mListener.onActionBarClearAndFinish();
                    break;

                // Cancelling the restore detail list drops the restore task, shows a toast and
                // releases the wakelock, the same as its negative button.
                case 14:
                    mFragCallback.forceCleanRestoreTask();
                    Toast.makeText(mContext, 2131165462, 
                    		Toast.LENGTH_SHORT).show();
                    mFragCallback.releaseWakelockHelper();                    
                    break;

                // Cancelling a restore confirmation returns to the detail list instead of ending
                // the restore.
                case 15:
                case 16: {
                	((MainActivity2)getActivity())
                                    .showDialogs(14);
                } break;
                // Cancelling the restore result clears the restore task, as its negative button
                // does.
                case 27: {
                	mFragCallback.forceCleanRestoreTask();
                	    }
                break;
                    
                default:
                    break;
            }
        }

        /**
         * Every row reports itself as disabled, so the list shows text without any selectable
         * item.
         */
        public class ListItemDisableAdapter extends ArrayAdapter<CharSequence> {
            public ListItemDisableAdapter(Context context, int textViewResourceId,
                   CharSequence[] objects) {
                super(context, textViewResourceId, objects);
            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        }

        /**
         * Keeps the copy-target controls of the file-name dialog in step with storage events while
         * that dialog is open.
         */
        public class ExternalStorageMountListener extends StorageEventListener {

            @Override
			public void onUsbMassStorageConnectionChanged(boolean connected) {
                // don't care
            }

            @Override
            public void onStorageStateChanged(String path, String oldState,
                    String newState) {
                if (loggable) {
                    Log.d("DialogUtls", "path: " + path + " new state: " + newState);
                }
                // Only the file-name dialog (3) has these views; getDialog() is used without a
                // check, so events for other ids are ignored before it.
                if(mId == 3){
                	final CheckBox isCopy = (CheckBox)getDialog().getWindow().
                            				findViewById(2131755293);
                	final EditText copyToLoc = (EditText)getDialog().getWindow().
                            				findViewById(2131755295);
                	final ImageButton browseFileMng = (ImageButton)getDialog().getWindow().
                            				findViewById(2131755296);
                	// The enabled state before this event tells whether external storage was
                	// available when the event arrived.
                	final boolean isExtExistOldState = isCopy.isEnabled();
                	// The builder starts with the changed volume's path and is handed to
                	// checkExternalStorage; whatever it holds afterwards becomes the copy target
                	// text.
                	StringBuilder storage = new StringBuilder(path);
                	final boolean isExtExist = 
                		GeneralUtils.checkExternalStorage(mContext,storage);
                	isCopy.setEnabled(isExtExist);
                	// A mount enables copying; if copying had been unavailable, the target is
                	// filled, checked and made editable along with the browse button.
                	if(Environment.MEDIA_MOUNTED.equals(newState)){
                		isCopy.setEnabled(true);
                    	if(!isExtExistOldState){
                    		copyToLoc.setText(storage.toString());
                        	isCopy.setChecked(true);
                        	copyToLoc.setEnabled(true);
                        	browseFileMng.setEnabled(true);
                    	}
                	}else{
                		// A removal or other state replaces the target only when it lies under the
                		// changed path, and with no external storage left disables copying and
                		// restores the placeholder.
                		final String curPath = copyToLoc.getText().toString();
                		if(curPath.contains(path)){
                			copyToLoc.setText(storage.toString());
                		}
                		if(!isExtExist){
                			isCopy.setChecked(false);
                			copyToLoc.setEnabled(false);
                			browseFileMng.setEnabled(false);
                			copyToLoc.setText("/Removable/MicroSD");
                		}
                	}
                }
            }

        }
       
    }
    /**
     * Enables or disables one button by the name typed into the attached field; setDisabledView
     * must be called before the text changes, since view is used without a check.
     */
    private static class FileNameWatcher implements TextWatcher {
        View view;

        public void setDisabledView(View v) {
            view = v;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When either GeneralUtils check reports a problem the button is disabled; the next
            // edit that passes both enables it again.
            if (GeneralUtils.isNameTooLong(s.toString()) || 
            								GeneralUtils.isSpecialChar(s.toString()))
            	{
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
            }
        }
    }

    /**
     * Keeps the backup password to printable ASCII without spaces: the password seeds the key
     * through String.getBytes(), so other characters would depend on the charset. The length
     * rule (4 to 12) is checked when the dialog is confirmed.
     */
    static class PasswordInputFilter implements InputFilter {
        /**
         * One shared instance is enough because filter keeps no state between calls.
         */
        private static final PasswordInputFilter sInstance = new PasswordInputFilter();

        static InputFilter getInstance() {
            return sInstance;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                android.text.Spanned dest, int dstart, int dend) {
            // accepted stays null while every character passes, so a clean insert costs no
            // allocation.
            StringBuilder accepted = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                // The accepted range runs from '!' to '~', so space, controls and any non-ASCII
                // character are dropped.
                boolean ok = c > ' ' && c <= '~';
                if (!ok && accepted == null) {
                    // On the first rejected character the accepted prefix is copied, and later
                    // passing characters are appended: typing "ab c" returns "abc", with the space
                    // dropped.
                    accepted = new StringBuilder(source.subSequence(start, i));
                } else if (ok && accepted != null) {
                    accepted.append(c);
                }
            }
            // null keeps the source as it is
            return accepted;
        }
    }
}
