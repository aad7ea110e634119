/*
 * Runs the backup-and-restore screen: a header fragment switches between a backup side, where
 * installed apps are picked, and a restore side, where backup files are listed, each shown in the
 * main_function container. Fragments report selection, size and load changes through listener
 * objects held here, and these drive a contextual action mode, the start button and a storage bar,
 * while the IFragmentCallback methods let fragments and dialogs query state and start work. Backup
 * and restore tasks run through TaskManager, which reports back through OnTaskStateChangeListener;
 * result codes are parked in mResultState and turned into dialogs or toasts on completion or in
 * onResume. State survives recreation in two ways: onRetainNonConfigurationInstance hands a map
 * straight back to onCreate across a configuration change, and onSaveInstanceState covers a
 * process kill. Dialogs are shown through showDialogs, which replaces any fragment tagged "dialog"
 * and tells the new one which dialog it replaced.
 */
package com.teltario.backuprestore.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import com.teltario.device.backup.IBackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.backuprestore.AboutPreference;
import com.teltario.backuprestore.BackupAsyncTask;
import com.teltario.backuprestore.IActionBarControl;
import com.teltario.backuprestore.IFragmentCallback;
import com.teltario.backuprestore.OnTaskStateChangeListener;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.RestoreAsyncTask;
import com.teltario.backuprestore.TaskManager;
import com.teltario.backuprestore.UpdateActionBarListener;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter;
import com.teltario.backuprestore.backup.CheckingState;
import com.teltario.backuprestore.backup.CopySpaceCheckingState;
import com.teltario.backuprestore.backup.FlowCheckingContext;
import com.teltario.backuprestore.cta.CTAUtils;
import com.teltario.backuprestore.ga.AnalyticsReflectionUtility;
import com.teltario.backuprestore.ga.AsusTracker;
import com.teltario.backuprestore.guide.GuideFlow;
import com.teltario.backuprestore.guide.GuideFlowImpl;
import com.teltario.backuprestore.resolution.Resolution;
import com.teltario.backuprestore.schedule.BackupScheduleService;
import com.teltario.backuprestore.utils.CursorIconLibrary;
import com.teltario.backuprestore.utils.DialogUtils;
import com.teltario.backuprestore.utils.FileUtils;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;
import com.teltario.backuprestore.utils.NInfo;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.uservoice.uservoicesdk.ConfigInterface;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity2 extends Activity implements IFragmentCallback, OnTaskStateChangeListener {
    private static final String TAG = "MainActivity2";
    /**
     * Cached by onPrepareOptionsMenu on each restore-side pass so a later backup-side pass can
     * hide the same item; it stays null until the menu has been prepared once.
     */
    public MenuItem editdeleteItem;
    /**
     * These references are set in onAttachFragment whenever a fragment attaches, and the two side
     * fragments are also reassigned when the function switch replaces the container, so each
     * points at the latest instance; the one for the side not shown may be null or no longer
     * attached.
     */
    MainFunctionFragment mMainFunctionFrag;
    MyInstalledAppsFragment mInstalledFrag;
    MyBackupsFragment mRestoreFrag;
    /**
     * A new watcher is created in every onResume and stopped in onPause, so Home presses are only
     * tracked while this screen is in front.
     */
    private HomeWatcher mHomeWatcher;
    TaskManager mTaskManager;
    private static final boolean DEBUG = GeneralUtils.DEBUG;
    /**
     * Mirror of the restore adapter's mode: 0 is normal single selection and 1 is the delete mode
     * entered from the edit/delete menu item. It is saved in onSaveInstanceState and replayed in
     * onCreate and onResume.
     */
    private int restoreAdapterMode = 0;
    /**
     * Snapshot of whether any restore item was checked, taken at save time; onStart uses it to
     * decide whether the restore button may start enabled.
     */
    private boolean restoreAnyItemChecked = true;
    /**
     * First selected backup path, taken at save time and stored as "" when the adapter had none;
     * onStart copies it into filePath so the restore button has a target.
     */
    private String restoreFilePath = "";
    private int restoreItem = 1;
    /**
     * Both support flags are computed once in onCreate; hasFrameworkSupport decides in onResume
     * whether dialog 41 is shown.
     */
    public boolean hasPhoneSupport = true;
    public boolean hasFrameworkSupport = true;
    /**
     * True until the first onResume has checked framework support; it is saved with the instance
     * state, so a recreated screen does not show dialog 41 again.
     */
    private boolean showOnce = true;
    /**
     * Last tab highlight and tab-row visibility; updateTabColor and changeTabStatus keep them
     * current, the About screen can return new values, and onResume reapplies both.
     */
    private boolean isShowBackupTitle = true;
    private boolean isShowTabTitle = true;
    /**
     * Count the delete button shows when onResume rebuilds the delete bar; onResume raises a saved
     * 0 to 1 before using it.
     */
    private int deleteMenuCount = 1;
    /**
     * Set after a Back press so onDestroy can tell a Back exit from other ways of finishing, such
     * as the system or another path calling finish.
     */
    boolean isPressBackKey = false;

    /**
     * Set to 1 only on a fresh start with neither a retained map nor saved state; onResume then
     * treats a result state of 0 as a restore task to clean up.
     */
    private int mFlagOfOnCreate = 0;

    /**
     * -1 means no pending result. TaskManager writes a code through updateResultState, and
     * reportResult or onBackupFinished turns it into a dialog or toast; reportResult resets it to
     * -1 so each result is reported once.
     */
    int mResultState = -1;
    /**
     * Destination settings for the next backup, created by backupCreateBackupData and passed to
     * BackupAsyncTask; kept across rotation and process death.
     */
    BackupAsyncTask.BackupData mBackupData;
    /**
     * Non-null while a backup pre-check flow is in progress. Its presence is what
     * onSaveInstanceState and onRetainNonConfigurationInstance record, and what makes onCreate
     * reopen edit mode after recreation.
     */
    FlowCheckingContext mBackupFlowCheck;
    /**
     * Built in a field initializer while the activity is constructed on the main thread, so its
     * messages run on the main looper; onStop removes all pending messages.
     */
    MainHandler mHandler = new MainHandler();

    /**
     * Stays true unless onRetainNonConfigurationInstance runs, letting onDestroy reset guide flows
     * on a real exit but only dismiss them when the activity is recreated.
     */
    private boolean mResetAllGuideFlowFlag = true;

    private ActionBar mActionBar;
    private Context mContext;
    private View mCustomActionBar;
    private View mCustomActionBarforPad;
    private View mCustomEditView;
    private View mCustomView;
    /**
     * Set in onCreateActionMode and cleared in onDestroyActionMode; null means the screen is not
     * in edit mode, which updateActionBar and onDeselectAll both check.
     */
    ActionMode mActionMode;
    Spinner mSpinner;
    /**
     * The row of backup/restore tab buttons, found in the activity layout by createActionBar;
     * every user checks it for null because the pad bar never assigns it.
     */
    LinearLayout mTabTitleLayout;

    // UserVoice
    int topicId = 66311;
    /**
     * These defaults are replaced from integer and color resources in onCreate before
     * UserVoice.init reads them through the ConfigInterface there.
     */
    int forumId = 270380;
    int color = Color.argb(255, 255, 174, 201);

    // Guide Flow
    private GuideFlow mGuideFlow;

    /**
     * Rebound to the popup's views each time the data-type popup is opened.
     */
    private TextView data, dataandapp;

    private TextView txt_tips1, txt_tips2, txt_tips3;

    /**
     * Fires when the analytics-enable setting changes and mirrors it into Google Analytics, opting
     * the app out while the setting is off; the Handler makes the callback run on the main thread.
     */
    private ContentObserver mGAObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Log.v(TAG, "Asus analytics enable changed");
            boolean isEnable = AnalyticsReflectionUtility.getEnableAsusAnalytics(mContext);
            if (!isEnable) {
                GoogleAnalytics.getInstance(mContext).setAppOptOut(true);
            } else {
                GoogleAnalytics.getInstance(mContext).setAppOptOut(false);
            }
        }
    };

    /**
     * Shared by both side fragments and every dialog fragment, so any of them can open, refresh or
     * close edit mode, or rebuild the options menu, without holding the activity's fields.
     */
    private final UpdateActionBarListener mUpdateActionBarListener = new UpdateActionBarListener() {

        @Override
        public void onActionBarUpdate() {
            updateActionBar();
        }

        @Override
        public void onActionBarClearAndFinish() {
            // Drops any unfinished backup pre-check before clearing the selection, so a cleared
            // screen cannot resume a stale check.
            resetBackupFlowCheck();
            onDeselectAll();
        }

        @Override
        public void onActionBarFinished() {
            finishEditMode();
        }

        @Override
        public void onMenuActionBarUpdate() {
            updateMenuActionBar();
        }

    };

    /**
     * Handles the cancel and delete buttons of the restore delete bar built by initRestoreEdit and
     * update_restore_edit.
     */
    final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == null) {
                return;
            }
            switch (v.getId()) {
            // Cancel puts the restore list back into normal mode with its radio buttons and shows
            // the tab row again before edit mode is left.
            case R.id.actionbar_cancel:
                if (mRestoreFrag != null) {
                    mRestoreFrag.setChooseVisible(false);
                    mRestoreFrag.mAdapter.setAdapterMode(0);
                    mRestoreFrag.mAdapter.setRadioButtonVisible();
                    mRestoreFrag.mAdapter.notifyDataSetChanged();
                    changeTabStatus(true);
                }
                GaSendEvents("delete restore file", "Cancel", "取消", 1L);
                // updateActionBar refreshes the bar first, then onDeselectAll clears the checks
                // and finishes the action mode.
                updateActionBar();
                onDeselectAll();
                break;

            case R.id.actionbar_remove:
                // Delete only acts on the restore side; the confirmation dialog 33 needs at least
                // one selected file, while the analytics event is sent even when nothing is
                // selected.
                if (!mMainFunctionFrag.isCurBackupSelected()) {
                    if (mRestoreFrag != null && mRestoreFrag.restoreGetSelectedCount() > 0) {
                        showDialogs(33);
                    }
                    GaSendEvents("delete restore file", "OK", "删除", 1L);
                }
                break;

            }
        }
    };

    /**
     * Receives size and selection updates from the installed-apps list and keeps the estimated
     * time, header, action bar, start button and storage bar in step with them.
     */
    private final MyInstalledAppsFragment.ControlPanelUpdateListener mUpdateBackupSizeListner = new MyInstalledAppsFragment.ControlPanelUpdateListener() {

        @Override
        public void onBackupSizeUpdated(long backupSize, long backupMax, int selectedNum) {
            // The estimate is derived from the new total size, so it changes on every check or
            // uncheck.
            mTaskManager.updateEstimatedTime(GeneralUtils.getBackupEstTime(backupSize));
            mMainFunctionFrag.onBackupSizeUpdated(backupSize, backupMax, selectedNum);

            // Built before updateActionBar runs so onCreateActionMode or onPrepareActionMode
            // install the view with the new count rather than the previous one.
            mCustomView = update_action_bar_backup_state(backupSize, backupMax, selectedNum);
            Button startBackup = (Button) findViewById(R.id.start_btn);
            RelativeLayout datatypebar = (RelativeLayout) findViewById(R.id.datatypebar);
            // Any selection enters edit mode, shows the storage bar and hides the tab row; no
            // selection disables start and restores the last-backup line.
            if (selectedNum > 0) {
                updateActionBar();
                update_action_bar_backup_state2(backupSize, backupMax, true);
                startBackup.setEnabled(true);
                datatypebar.setVisibility(View.VISIBLE);
                changeTabStatus(false);
            } else {
                update_action_bar_backup_state2(backupSize, backupMax, false);
                startBackup.setEnabled(false);
                datatypebar.setVisibility(View.GONE);
                // Only an exact count of 0 brings the tab row back; a negative count leaves it as
                // it was.
                if (selectedNum == 0) {
                    changeTabStatus(true);
                }
            }

            // A limit of 0 disables start even with apps selected, overriding the enable above;
            // for example 3 selected apps with backupMax 0 leave the button disabled.
            if (backupMax == 0) {
                startBackup.setEnabled(false);
            }
        }

        @Override
        public void onLoadStarted() {
            mMainFunctionFrag.onLoadStarted();
        }

        @Override
        public void onLoadFinished(boolean haveItem) {
            mMainFunctionFrag.onLoadFinished(haveItem);
        }

    };

    /**
     * Called by the header fragment when the user switches sides; it replaces the container
     * fragment and reshapes the action bar and start button for the new side.
     */
    private final MainFunctionFragment.FunctionSwitchListener mFunctionSwitchListener = new MainFunctionFragment.FunctionSwitchListener() {

        @Override
        public void onFunctionSwitch(boolean switchToBackup) {
            if (switchToBackup) {
                // Switching to backup while a task runs cancels the restore, tells the user, hides
                // the header-parsing spinner through the handler and swaps in a fresh
                // installed-apps list, returning before the edit-mode cleanup at the end.
                if (mTaskManager.isTaskRunning()) {
                    if (DEBUG) {
                        Log.d(TAG, "onHeaderClick() and cancel mRestoreTask");
                    }
                    Toast.makeText(MainActivity2.this, R.string.alert_cancel_restore_because_switch_tab,
                            Toast.LENGTH_SHORT).show();
                    mTaskManager.forceCleanRestoreTask();
                    Message msg = mHandler
                            .obtainMessage(MainHandler.MESSAGE_RESTORE_PARSING, Boolean.valueOf(false));
                    mHandler.sendMessage(msg);

                    ((Button) findViewById(R.id.start_btn)).setText(R.string.datapush);
                    mInstalledFrag = new MyInstalledAppsFragment();
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.main_function, mInstalledFrag)
                            .commitAllowingStateLoss();
                    return;
                } else if (mTaskManager.isRestoreOngoing()) {
                    return;
                }

                if (Resolution.IsPad() && !Resolution.IsPad()) {
                    ((ImageButton) mCustomActionBarforPad.findViewById(R.id.selectDataTypeIcon_pad))
                            .setImageResource(R.drawable.btn_newdatatype);
                    ((ImageButton) mCustomActionBarforPad.findViewById(R.id.selectOrderTypeIcon))
                            .setImageResource(R.drawable.btn_newsort);
                    mCustomActionBarforPad.findViewById(R.id.selectDataTypeIcon_pad).setVisibility(View.VISIBLE);
                    mCustomActionBarforPad.findViewById(R.id.browse_pad).setVisibility(View.GONE);

                } else {
                    // Resets the data-type spinner to its first entry so the backup side starts
                    // from the default type.
                    if (mSpinner != null) {
                        mSpinner.setSelection(0);
                    }
                    ((ImageButton) mCustomActionBar.findViewById(R.id.selectDataTypeIcon))
                            .setImageResource(R.drawable.btn_newdatatype);
                    ((ImageButton) mCustomActionBar.findViewById(R.id.selectSortTypeIcon))
                            .setImageResource(R.drawable.btn_newsort);
                    mCustomActionBar.findViewById(R.id.selectDataTypeIcon).setVisibility(View.GONE);
                    mCustomActionBar.findViewById(R.id.browse).setVisibility(View.GONE);
                    updateTabColor(true);
                    changeTabStatus(true);
                    ((Button) findViewById(R.id.start_btn)).setText(R.string.datapush);
                }
                // A fresh fragment every time; onAttachFragment wires its listeners.
                // commitAllowingStateLoss lets the swap happen even after state was saved, at the
                // price of not persisting it on a kill.
                mInstalledFrag = new MyInstalledAppsFragment();

                getFragmentManager().beginTransaction().replace(R.id.main_function, mInstalledFrag)
                        .commitAllowingStateLoss();
            } else {
                // The restore side starts with any pending pre-check dropped and the selection
                // cleared; the start button is relabelled for restore and stays disabled until a
                // file is picked.
                resetBackupFlowCheck();
                onDeselectAll();
                if (Resolution.IsPad() && !Resolution.IsPad()) {
                    ((ImageButton) mCustomActionBarforPad.findViewById(R.id.selectOrderTypeIcon))
                            .setImageResource(R.drawable.btn_newsortselect);
                    mCustomActionBarforPad.findViewById(R.id.selectDataTypeIcon_pad).setVisibility(View.GONE);
                    mCustomActionBarforPad.findViewById(R.id.browse_pad).setVisibility(View.VISIBLE);

                } else {
                    updateTabColor(false);
                    Button startBackup = (Button) findViewById(R.id.start_btn);
                    startBackup.setText(R.string.phone_restore_button_restore);
                    startBackup.setEnabled(false);
                    RelativeLayout datatypebar = (RelativeLayout) findViewById(R.id.datatypebar);
                    datatypebar.setVisibility(View.GONE);
                    updateLastBackupTime();
                }

                // As with the backup side, the new fragment is wired up by onAttachFragment when
                // the transaction attaches it.
                mRestoreFrag = new MyBackupsFragment();
                getFragmentManager().beginTransaction().replace(R.id.main_function, mRestoreFrag)
                        .commitAllowingStateLoss();
            }
            // Reached by both branches unless the running-task case returned early; it leaves edit
            // mode and rebuilds the options menu so onPrepareOptionsMenu can show or hide the
            // delete item for the new side.
            finishEditMode();
            invalidateOptionsMenu();

        }
    };

    boolean bIsBackupApk = true;

    /**
     * Maps the picked position to a side through setDisplayType: 0 is backup, 1 is restore,
     * anything else is ignored.
     */
    private final AdapterView.OnItemSelectedListener selectDisplayTypeListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
            setDisplayType(index);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Runs for every fragment the activity attaches, including those restored by super.onCreate,
     * so references and listener wiring are rebuilt after recreation without onCreate doing it.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        LogUtils.onAttachFragment(TAG, fragment);
        FragmentManager fragmentManager = getFragmentManager();

        if (fragment instanceof MainFunctionFragment) {
            mMainFunctionFrag = (MainFunctionFragment) fragment;
            mMainFunctionFrag.setFunctionSwitchListener(this.mFunctionSwitchListener);

            // Seeds the backup list only when the container is empty and the header has backup
            // selected; a restored container keeps its fragment, and the restore list is only
            // added by the switch listener.
            if ((fragmentManager.findFragmentById(R.id.main_function) == null)
                    && mMainFunctionFrag.isCurBackupSelected()) {
                MyInstalledAppsFragment frag = new MyInstalledAppsFragment();
                getFragmentManager().beginTransaction().add(R.id.main_function, frag).commit();
            }
        } else if (fragment instanceof MyInstalledAppsFragment) {
            mInstalledFrag = (MyInstalledAppsFragment) fragment;
            mInstalledFrag.setListener(mUpdateBackupSizeListner);
            // Two setListener overloads: one for size updates, one for action-bar requests.
            mInstalledFrag.setListener(mUpdateActionBarListener);
        } else if (fragment instanceof MyBackupsFragment) {
            mRestoreFrag = (MyBackupsFragment) fragment;
            mRestoreFrag.setListener(mUpdateActionBarListener);
        } else if (fragment instanceof DialogUtils.MyBackupDialogFragment) {
            DialogUtils.MyBackupDialogFragment dialogFragment = (DialogUtils.MyBackupDialogFragment) fragment;
            // Dialog fragments recreated by the system get the shared listener and this activity
            // again, since the previous instance's references are gone.
            dialogFragment.setListener(mUpdateActionBarListener, this);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks that this screen, not the front-door screen, is now showing.
        BackupRestoreFrontDoor.bIsFrontDoor = false;

        if (DEBUG) {
            Log.d(TAG, "      intent data: "
                    + (getIntent() == null ? "intent is null!!" : getIntent().getData()));
        }

        // Schedules the overflow icon change; it must run after the decor view exists, which
        // setContentView below provides before the posted task runs.
        loadOverflowImage();

        if (!Resolution.IsInitOk()) {
            Resolution.Init(this);
        }

        // Phones are locked to portrait; pads follow the sensor and user settings.
        if (!Resolution.IsPad()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        setContentView(R.layout.activity_main2);

        // UserVoice
        mContext = this;
        // Resource values replace the field defaults before UserVoice.init reads them through the
        // interface below.
        topicId = this.getResources().getInteger(R.integer.TOPIC_ID);
        forumId = this.getResources().getInteger(R.integer.FORUM_ID);
        color = getResources().getColor(R.color.custom_color);

        ConfigInterface configInterface = new ConfigInterface() {
            @Override
            public int getTopicID() {
                return topicId;
            }

            @Override
            public int getForumID() {
                return forumId;
            }

            @Override
            public int getPrimaryColor() {
                return color;
            }
        };

        UserVoice.init(configInterface, this);

        // Screen state from a process kill or rotation; the keys match those written in
        // onSaveInstanceState, and missing keys fall back to the given defaults.
        if (savedInstanceState != null) {
            showOnce = savedInstanceState.getBoolean("showOnce", true);
            restoreAdapterMode = savedInstanceState.getInt("adaptermode");
            restoreAnyItemChecked = savedInstanceState.getBoolean("restoreselectitemcount");
            restoreFilePath = savedInstanceState.getString("restorefilepath");
            restoreItem = savedInstanceState.getInt("restoreItem");
            isShowBackupTitle = savedInstanceState.getBoolean("isShowBackupTitle", true);
            isShowTabTitle = savedInstanceState.getBoolean("isShowTabTitle", true);
            deleteMenuCount = savedInstanceState.getInt("deleteMenuCount", 1);
        }
        // super.onCreate may already have reattached the restore fragment through
        // onAttachFragment; the saved mode is applied only if its adapter exists at this point.
        if (mRestoreFrag != null && mRestoreFrag.mAdapter != null) {
            mRestoreFrag.mAdapter.setAdapterMode(restoreAdapterMode);
            mRestoreFrag.mAdapter.setRestoreItem(restoreItem);
        }

        updateLastBackupTime();

        // Both checks run once per creation and are cached in the public fields.
        hasFrameworkSupport = isFrameworkSupport();
        hasPhoneSupport = isPhoneSupprot();

        // Start is disabled until a selection or file choice enables it.
        Button startBackup = (Button) findViewById(R.id.start_btn);
        if (startBackup != null) {
            startBackup.setOnClickListener(clickStartBackupBtn);
            startBackup.setEnabled(false);
        }

        // content_info_icon
        ImageView backupDes = (ImageView) findViewById(R.id.content_info_icon);
        if (backupDes != null) {
            backupDes.setOnClickListener(clickBackupDesIcon);
        }

        // Main Schedule
        Intent iS = new Intent(this, BackupScheduleService.class);
        // Starts the schedule service and sets up its schedule on every creation, including
        // recreation after rotation.
        startService(iS);
        BackupScheduleService.initSchedule(mContext);

        // guide flow
        if (Resolution.IsPad() && !Resolution.IsPad()) {
            GuideFlow.USE_APP_GUIDE = true;
        } else {
            GuideFlow.USE_APP_GUIDE = false;
        }

        mGuideFlow = new GuideFlowImpl(this);

        ActionBar actionBar = getActionBar();
        // The custom action bar view built below supplies the title area, so the default title is
        // hidden.
        actionBar.setDisplayShowTitleEnabled(false);
        if (Resolution.IsPad() && !Resolution.IsPad()) {
            createActionBarForTab();
        } else {
            createActionBar();
        }

        // Rebuilds the shared list of usable storage volumes.
        getStorageInfo();

        // enhance the color view
        updateColorfulTextView();

        // The activity is both the context and the state listener, so task callbacks land in the
        // OnTaskStateChangeListener methods of this class.
        mTaskManager = new TaskManager(this, this);
        // A retained map exists only after a configuration change and carries live objects such as
        // the running task, so it takes priority over the saved bundle.
        if (getLastNonConfigurationInstance() != null) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> instance = (HashMap<String, Object>) getLastNonConfigurationInstance();

            mTaskManager.handleRetainTask(instance);

            Boolean inEditMode = (Boolean) instance.get("EditMode");

            mBackupData = (BackupAsyncTask.BackupData) instance.get("BackupData");

            // onRetainNonConfigurationInstance always puts resultState, so this unboxing cast has
            // a value to read.
            mResultState = (Integer) instance.get("resultState");
            if (instance.get("backupCheckFlow") != null) {
                mBackupFlowCheck = new FlowCheckingContext(this);

                Object flowState = instance.get("backup_flow_state");
                if (flowState != null) {
                    // Prevent NullPointerException
                    int flow = (Integer) instance.get("backup_flow");
                    mBackupFlowCheck.handleRetainedState((Integer) flowState, flow);
                }
            }
            // Edit mode is reopened only if it was open when the map was retained.
            if (inEditMode != null && inEditMode) {
                startActionMode(new EditModeCallback());
            }

        } else {
            // No retained map but saved state means the process was killed; state is rebuilt from
            // the bundle and leftover backup files are cleaned.
            if (savedInstanceState != null) {

                if (DEBUG) {
                    Log.d(TAG, "killed by system");
                }

                mResultState = savedInstanceState.getInt("resultState", -1);
                mBackupData = savedInstanceState.getParcelable("BackupData");

                // -1 when no header length was saved, which is the case when the backup side was
                // showing.
                mTaskManager.updateHeaderLength(savedInstanceState.getInt("restoreHeaderLength", -1));

                // The flow check is rebuilt from the ordinals onSaveInstanceState stored; -1 is
                // passed when a value is missing.
                if (savedInstanceState.getBoolean("backupCheckFlow", false)) {
                    mBackupFlowCheck = new FlowCheckingContext(this);

                    int state = savedInstanceState.getInt("backup_flow_state", -1);
                    int flow = savedInstanceState.getInt("backup_flow", -1);

                    mBackupFlowCheck.handleRetainedState(state, flow);
                }

                @SuppressWarnings("unchecked")
                HashMap<String, Boolean> results = (HashMap<String, Boolean>) savedInstanceState
                        .getSerializable("resultMap");

                // The saved success map is replayed into TaskManager entry by entry.
                if (results != null) {
                    Iterator<String> it = results.keySet().iterator();
                    while (it.hasNext()) {
                        String pkgName = it.next();
                        mTaskManager.updateResultMap(pkgName, results.get(pkgName));
                    }
                }

                @SuppressWarnings("unchecked")
                HashMap<String, Boolean> restoreCheck = (HashMap<String, Boolean>) savedInstanceState
                        .getSerializable("restoreCheckMap");

                if (restoreCheck != null) {
                    mTaskManager.updateRestoreCheckMapOnce(restoreCheck);
                }

                ArrayList<RestoreAppListAdapter.AppListItem> appList = savedInstanceState
                        .getParcelableArrayList("restoreAppList");

                if (appList != null) {
                    mTaskManager.updateRestoreAppListOnce(appList);
                }

                mTaskManager.setRestorePassword(savedInstanceState.getString("restorePassword", null));

                // Waits for background cleaning first, then removes any backup trash left by the
                // killed process.
                mTaskManager.waitBackgroundClean();
                GeneralUtils.forceCleanAllBackupTrash(mTaskManager);

                // Without a pending pre-check the selection is cleared; with one, edit mode
                // reopens so the check can carry on.
                if (mBackupFlowCheck == null) {
                    onDeselectAll();
                } else {
                    startActionMode(new EditModeCallback());
                }
            } else {
                mResultState = -1;
                mFlagOfOnCreate = 1;
            }
            // Reached only on the saved-state and fresh paths, so a configuration change does not
            // open the same intent's file a second time.
            handleIntent();
        }

        // register GA content observer
        AnalyticsReflectionUtility.registerContentObserver(mContext, mGAObserver);
    }

    /**
     * Swaps the overflow menu button's icon, choosing a badged one while the new-feature flag is
     * set and the product is not a CN build.
     */
    void loadOverflowImage() {
        final String overflowDesc = getString(R.string.asus_cta_overflow_button_text);
        final ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        // Posted rather than run directly, so the lookup happens after the current pass; if no
        // view matches, the icon is left unchanged.
        decor.postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<View> outViews = new ArrayList<>();
                // The overflow button is found by content description equal to the string above;
                // the first match is cast to ImageButton.
                decor.findViewsWithText(outViews, overflowDesc,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (!outViews.isEmpty()) {
                    ImageButton overflow = (ImageButton) outViews.get(0);
                    if (NInfo.getSharedPreferBooleanValue(mContext, "show_n", true)
                            && !CTAUtils.checkIsCNProduct()) {
                        overflow.setImageResource(R.drawable.btn_more_n_rd);
                    } else {
                        overflow.setImageResource(R.drawable.btn_more_rd);
                    }
                }
            }
        }, 1);
    }

    /**
     * Replaces any previous watcher; onPause stops it, and each onResume starts a new one.
     */
    public void startHomeWatcher() {
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                Log.i("abbi", "onHomePressed");
                // Records a Home press in a static flag for the front-door screen to read.
                BackupRestoreFrontDoor.bIsHome = true;
            }

            @Override
            public void onHomeLongPressed() {
                Log.i("abbi", "onHomeLongPressed");
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the Home flag before the normal key handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            BackupRestoreFrontDoor.bIsHome = false;
            Log.i("abbi", "MainActivity onKeyDown bIsHome=" + BackupRestoreFrontDoor.bIsHome);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True when the device declares the telephony feature.
     */
    public boolean isPhoneSupprot() {
        return this.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    /**
     * Probes whether the platform backup service has the teardown call; only a system or
     * updated-system install is probed, so a normal install gets false.
     */
    private boolean isFrameworkSupport() {
        boolean supported = false;

        String pkgname = "com.teltario.backuprestore";

        PackageManager packageManager = this.getBaseContext().getPackageManager();
        ApplicationInfo appinfo;
        try {
            // A failed package lookup returns false before any probe.
            appinfo = packageManager.getApplicationInfo(pkgname, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return supported;
        }
        if (appinfo != null) {
            if (((appinfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    || ((appinfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)) {
                try {
                    IBackupManager.Stub.asInterface(ServiceManager.getService(Context.BACKUP_SERVICE))
                            .appBackupTearDown(null);
                    supported = true;
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                    supported = true;
                } catch (SecurityException es) {
                    es.printStackTrace();
                    supported = true;
                } catch (NoSuchMethodError e) {
                    supported = false;
                }
            }
        }
        return supported;
    }

    /**
     * Shows the stored last-backup text; an empty or missing value switches the label to the
     * no-backup text and hides the time view.
     */
    public void updateLastBackupTime() {
        String lastbackuptime =

        PreferenceManager.getDefaultSharedPreferences(this).getString("last_backup_time", "");
        TextView lastBackupTimeView = (TextView) findViewById(R.id.last_backup_time);
        lastBackupTimeView.setText(lastbackuptime);

        TextView lastBackupLabel = (TextView) findViewById(R.id.last_backup_time_label);
        if (lastbackuptime.equals("")) {
            lastBackupLabel.setText(this.getResources().getString(R.string.last_backup_time_label_no));
            lastBackupTimeView.setVisibility(View.GONE);
        } else {
            lastBackupLabel.setText(this.getResources().getString(R.string.detail_last_backup_time_label));
            lastBackupTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On SDK 19 and below, a block as tall as status bar plus action bar is colored behind them;
     * on later releases the block is hidden.
     */
    private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorfulBlock);
        int statusH = getStatusBarHeight();
        int actionbarH = getActionBarHeight();

        if (Build.VERSION.SDK_INT <= 19) {
            // For example a 24 px status bar and 56 px action bar give an 80 px block.
            textViewColorful.setHeight(statusH + actionbarH);
            textViewColorful.setBackgroundColor(0xff374583);
        } else {
            textViewColorful.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the platform's status_bar_height dimension by name; other displays, or a missing
     * resource, give 0.
     */
    private int getStatusBarHeight() {
        int result = 0;
        Display display = getWindowManager().getDefaultDisplay();
        if (display == null || display.getDisplayId() == Display.DEFAULT_DISPLAY) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Resolves the theme's actionBarSize attribute to a dimension resource and converts it to
     * pixels.
     */
    private int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        this.getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        return getResources().getDimensionPixelSize(tv.resourceId);
    }

    /**
     * Reopening the running activity with a new intent: setIntent must come first because
     * handleIntent reads getIntent.
     */
    @Override
    public void onNewIntent(Intent intent) // handle reopen app case
    {
        LogUtils.onNewIntent(TAG, intent);
        super.onNewIntent(intent);
        setIntent(intent);

        handleIntent();

    }

    /**
     * Acts only on intents carrying a data URI, which is how a backup file opened from another app
     * arrives.
     */
    private void handleIntent() // handle file selection case
    {
        if (getIntent().getData() != null) {
            NotificationManager mNm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            boolean restoreOngoing = false;

            Fragment dialogFrag = getFragmentManager().findFragmentByTag("dialog");

            if (dialogFrag != null && !dialogFrag.isRemoving()) {
                int dialogId = ((DialogUtils.MyBackupDialogFragment) dialogFrag).getCurDialogId();

                // Dialogs 14, 15 and 16 are taken as a restore already in progress.
                if (dialogId == 14 || dialogId == 15 || dialogId == 16) {
                    restoreOngoing = true;
                }
            }

            // A running task blocks the open with dialog 29; a restore in progress on the restore
            // side shows dialog 30 on the back stack; otherwise old dialogs are cleared and the
            // file is opened.
            if (mTaskManager.isTaskRunning()) {
                showDialogs(29, false);
            } else if (!mMainFunctionFrag.isCurBackupSelected() && restoreOngoing) {
                showDialogs(30, true);
            } else {
                // clear all dialogs
                if (dialogFrag != null && !dialogFrag.isRemoving()) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(dialogFrag);
                    ft.commit();
                }

                // Opening a file needs the restore side, so a backup-side screen cancels the
                // backup notification, clears its selection and forces the switch first.
                if (isBackupSelected()) {
                    mNm.cancel(R.string.tickertext);
                    onDeselectAll();

                    forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                } else {
                    // Already on the restore side, only the restore notification is cancelled.
                    mNm.cancel(R.string.ticker_restore);
                }

                openFileFromFileManager(getIntent());
            }
        }
    }

    @Override
    public void onStart() {
        LogUtils.onStart(TAG);
        super.onStart();
        // Resumes the task progress updates that onStop paused.
        mTaskManager.resumeUpdateUI();

        AsusTracker.activityStart(getApplicationContext(), this);
        if (!Resolution.IsPad() || Resolution.IsPad()) {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment) {
                ((Button) findViewById(R.id.start_btn)).setText(R.string.datapush);
            } else if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyBackupsFragment) {
                Button startBackup = (Button) findViewById(R.id.start_btn);
                startBackup.setText(R.string.phone_restore_button_restore);
                // The restore button returns enabled only if a file was checked at save time and
                // the list is in normal mode; then the saved path becomes the restore target.
                if (restoreAnyItemChecked && mRestoreFrag.mAdapter.getAdapterMode() == 0) {
                    startBackup.setEnabled(true);
                    filePath = restoreFilePath;
                } else {
                    startBackup.setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        LogUtils.onResume(TAG);
        super.onResume();
        startHomeWatcher();

        // Too little internal space closes the screen at once with a toast, skipping all other
        // resume work.
        if (GeneralUtils.getInternalFreeSpace() < 10485760L) {
            try {
                // A short pause before showing the toast and finishing; an interrupt is only
                // logged.
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Toast.makeText(this, R.string.cta_insufficient_internal_storage, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The missing-framework warning, dialog 41, is checked only on the first resume;
            // showOnce is saved so recreation does not repeat it.
            if (showOnce) {
                if (hasFrameworkSupport == false) {
                    showDialogs(41, false);
                }
                showOnce = false;
            }

            // A result reported while the screen was stopped is shown now.
            if (mResultState != -1) {
                reportResult();
            }

            // On a fresh launch, a result state of 0 means a restore task should be cleaned up.
            if (mFlagOfOnCreate == 1 && mResultState == 0) {
                mTaskManager.forceCleanRestoreTask();
            }

            customizeActionModeCloseButton();
            // Reapplies the tab highlight and tab-row state stored earlier, including values
            // returned from the About screen.
            updateTabColor(isShowBackupTitle);
            if (isShowBackupTitle) {
                Log.e("cissy", "onResume show backup title");
            } else {
                Log.e("cissy", "onResume show restore title");
            }
            changeTabStatus(isShowTabTitle);
            if (isShowTabTitle) {
                Log.e("cissy", "onResume show title");
            } else {
                Log.e("cissy", "onResume hide title");
            }
            // In delete mode the delete bar is rebuilt with the saved count, e.g. a saved 3 shows
            // three and a saved 0 is shown as 1.
            if (mRestoreFrag != null && mRestoreFrag.mAdapter != null) {
                Log.e("cissy", "restoreAdapterMode " + restoreAdapterMode);
                if (restoreAdapterMode == 1) {
                    Log.e("cissy", "getCheckedCount " + deleteMenuCount);
                    if (deleteMenuCount == 0) {
                        deleteMenuCount = 1;
                        Log.e("cissy", "onResume set deleteMenuCount to 1");
                    }
                    update_restore_edit(deleteMenuCount);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        LogUtils.onSaveInstanceState(TAG);

        super.onSaveInstanceState(outState);
        // Only a pending result is saved; onCreate reads -1 when the key is absent.
        if (mResultState != -1) {
            outState.putInt("resultState", mResultState);
        }

        if (mBackupData != null) {
            outState.putParcelable("BackupData", mBackupData);
        }

        // The success map is saved only when non-empty; onCreate skips a missing map.
        if (mTaskManager.getResultMap().size() > 0) {
            outState.putSerializable("resultMap", mTaskManager.getResultMap());
        }

        // Restore-side data is saved only while the restore side shows, so restoring from a
        // backup-side save leaves TaskManager's restore data as built.
        if (!mMainFunctionFrag.isCurBackupSelected()) {
            outState.putSerializable("restoreCheckMap", mTaskManager.getRestoreCheckMap());

            outState.putParcelableArrayList("restoreAppList", (ArrayList<RestoreAppListAdapter.AppListItem>) mTaskManager
                    .getAppsList());

            outState.putInt("restoreHeaderLength", mTaskManager.getHeaderLength());

            outState.putString("restorePassword", mTaskManager.getRestorePassword());
        }

        // Only the flow's presence is recorded unless it has a current state, whose state and flow
        // ordinals onCreate hands to handleRetainedState.
        if (mBackupFlowCheck != null) {
            outState.putBoolean("backupCheckFlow", true);

            CheckingState state = mBackupFlowCheck.getCurrentState();
            if (state != null) {
                outState.putInt("backup_flow_state", state.getCurrentState().ordinal());
                outState.putInt("backup_flow", state.getCurrentFlow().ordinal());
            }
        }

        // Copies the adapter's state into the fields as well as the bundle, so onStart and
        // onResume use it even when the activity is not recreated.
        if (mRestoreFrag != null && mRestoreFrag.mAdapter != null) {
            restoreAdapterMode = mRestoreFrag.mAdapter.getAdapterMode();
            outState.putInt("adaptermode", restoreAdapterMode);

            restoreAnyItemChecked = mRestoreFrag.mAdapter.isAnyChecked();
            outState.putBoolean("restoreselectitemcount", restoreAnyItemChecked);

            restoreFilePath = mRestoreFrag.mAdapter.getInitFirstFilePath();
            // Stored as "" rather than null, keeping onStart's later assignment non-null.
            if (restoreFilePath == null) {
                restoreFilePath = "";
            }
            outState.putString("restorefilepath", restoreFilePath);

            restoreItem = mRestoreFrag.mAdapter.getRestoreItem();
            outState.putInt("restoreItem", restoreItem);

            deleteMenuCount = mRestoreFrag.mAdapter.getCheckedCount();
            outState.putInt("deleteMenuCount", deleteMenuCount);

        }

        // Records which side and whether the tab row showed; a missing tab layout counts as shown.
        if (outState != null) {
            outState.putBoolean("showOnce", showOnce);
            outState.putBoolean("isShowBackupTitle", mMainFunctionFrag.isCurBackupSelected());
            outState.putBoolean("isShowTabTitle",
                    mTabTitleLayout != null && mTabTitleLayout.getVisibility() == View.GONE ? false : true);

        }
    }

    @Override
    protected void onPause()

    {
        LogUtils.onPause(TAG);
        super.onPause();
        // Null until the first onResume has started a watcher.
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
        }
    }

    @Override
    public void onStop() {
        LogUtils.onStop(TAG);
        super.onStop();

        AsusTracker.activityStop(getApplicationContext(), this);
        // Stops task progress updates while hidden; onStart resumes them.
        mTaskManager.stopUpdateUI();
        // Every pending refresh, sort, parsing or end-edit message is dropped here and not
        // replayed on restart.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity; the flag is set afterwards and onDestroy reads it.
        super.onBackPressed();
        Log.e("cissy", "onBackPressed");
        isPressBackKey = true;
    }

    @Override
    protected void onDestroy() {
        LogUtils.onDestroy(TAG);
        super.onDestroy();

        // unregister GA content observer
        AnalyticsReflectionUtility.unregisterContentObserver(this, mGAObserver);

        // A real exit resets all guide flows; a configuration change, which cleared the flag in
        // onRetainNonConfigurationInstance, only dismisses them.
        if (mResetAllGuideFlowFlag) {
            getGuideControl().resetAllFlow();
        } else {
            getGuideControl().dismissAllFlow();
        }

        boolean isFinishOnDestroy = isFinishing();
        Log.e("cissy", "onDestroy isFinishing" + (isFinishOnDestroy ? "true" : "false"));
        // When finishing without a Back press, a running task is cancelled; on the restore side
        // its leftovers are also cleaned and the parsing spinner turned off.
        if (!isPressBackKey && isFinishing()) {
            if (mTaskManager != null && mTaskManager.isTaskRunning()) {

                Log.e("cissy", "onDestroy to forceCancelCurrentTask");

                forceCancelCurrentTask();
                if (!isBackupSelected()) {
                    Toast.makeText(this, R.string.alert_cancel_restore_because_switch_tab,
                            Toast.LENGTH_SHORT).show();
                    mTaskManager.forceCleanRestoreTask();
                    Message msg = mHandler
                            .obtainMessage(MainHandler.MESSAGE_RESTORE_PARSING, Boolean.valueOf(false));
                    mHandler.sendMessage(msg);
                }
            }
            // These static flags outlive the activity in the same process, so they are reset on a
            // real finish.
            GeneralUtils.IS_BACKUP_APK_ONLY = false;
            Log.e("cissy", "onDestroy: set backup apk only to false");
            GeneralUtils.IS_ENABLE_DELETE_MENU = false;
        }
    }

    /**
     * Hands live state to the next instance across a configuration change; the keys match those
     * onCreate reads.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        LogUtils.onRetainNonConfigurationInstance(TAG);
        HashMap<String, Object> map = new HashMap<String, Object>();

        // TaskManager adds its own entries to the same map.
        mTaskManager.retainTask(map);

        map.put("resultState", mResultState);

        if (mActionMode != null) {
            map.put("EditMode", true);
        }

        if (mBackupData != null) {
            map.put("BackupData", mBackupData);
        }

        if (mBackupFlowCheck != null) {
            map.put("backupCheckFlow", true);

            mBackupFlowCheck.retainState(map);
        }

        // Tells onDestroy of this instance to dismiss guide flows instead of resetting them.
        mResetAllGuideFlowFlag = false;

        return map;
    }

    /**
     * Posted through the handler, so the spinner change runs on the main thread whichever thread
     * reports it.
     */
    @Override
    public void onRestoreParsingHeader(boolean progressOn) {
        Message msg = mHandler.obtainMessage(MainHandler.MESSAGE_RESTORE_PARSING, Boolean.valueOf(progressOn));
        mHandler.sendMessage(msg);
    }

    /**
     * Only stored here; onBackupFinished or reportResult shows it later.
     */
    @Override
    public void updateResultState(int state) {
        mResultState = state;
    }

    /**
     * Codes of 200 and above show dialog 9, exactly 11 shows dialog 10 and anything else shows
     * dialog 26; for example 250 gives dialog 9 and 11 gives dialog 10.
     */
    @Override
    public void onBackupFinished() {
        LogUtils.showLog(TAG, "onBackupFinished");
        updateLastBackupTime();
        if (mResultState >= 200) {
            showDialogs(9);
        } else if (mResultState == 11) {
            showDialogs(10);
        } else {
            showDialogs(26);
        }
    }

    /**
     * Posted so edit mode ends through onDeselectAll on the main thread.
     */
    @Override
    public void onBackupEndClearUI() {
        LogUtils.showLog(TAG, "onBackupEndClearUI");
        mHandler.sendEmptyMessage(MainHandler.MESSAGE_END_EDIT_MODE);

    }

    /**
     * After a media scan the handler refreshes the backup list, but only if the restore side is
     * showing.
     */
    @Override
    public void onMTPScanCompleted() {
        LogUtils.showLog(TAG, "onMTPScanCompleted");
        mHandler.sendEmptyMessage(MainHandler.MESSAGE_REFRESH);
    }

    /**
     * Re-enables the start button, then shows the dialog the task chose.
     */
    @Override
    public void onRestoreFinished(int dialogId) {
        LogUtils.showLog(TAG, "onRestoreFinished");
        setBtnStartrestore(true);
        showDialogs(dialogId);
    }

    /**
     * Turns the stored result code into UI; the backup side defers entirely to onBackupFinished.
     */
    private void reportResult() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            onBackupFinished();
        } else {
            // Order matters: 405 is tested before the 400 range and the 500 range before it too.
            // For example 101 shows dialog 14, 405 dialog 11, 520 the non-fatal toast, 450 the
            // fatal toast, 100 dialog 27, and 300 nothing.
            if (mResultState == 101) {
                mTaskManager.acquireWakeLock();
                mRestoreFrag.turnOnHeaderParsingProgress(false);

                showDialogs(14);
            } else if (mResultState == 405) {
                mRestoreFrag.turnOnHeaderParsingProgress(false);
                // Monkey test runs skip the invalid-file toast and dialog, though the parsing
                // spinner is still turned off.
                if (!SystemProperties.getBoolean("debug.monkey", false)) {
                    Toast.makeText(this, R.string.error_restore_file_invalid, Toast.LENGTH_LONG).show();
                    showDialogs(11);
                }
            } else if (mResultState >= 500) {
                Toast.makeText(this, R.string.alert_restore_nonfatal_error, Toast.LENGTH_LONG).show();
            } else if (mResultState >= 400) {
                mRestoreFrag.turnOnHeaderParsingProgress(false);
                Toast.makeText(this, R.string.alert_restore_fatal_error, Toast.LENGTH_LONG).show();
            } else if (mResultState == 100) {
                showDialogs(27);
            }
        }

        // Cleared in every case so the same result is not reported twice.
        mResultState = -1;
    }

    /**
     * Builds a fresh delete bar whose delete label starts with a count of 1; both buttons go to
     * mOnClickListener.
     */
    private View initRestoreEdit() {
        View actionbarLayout = LayoutInflater.from(this).inflate(
                R.layout.actionbar_edit, null);
        final TextView cancelButton = (TextView) actionbarLayout.findViewById(R.id.actionbar_cancel);
        final TextView okButton = (TextView) actionbarLayout.findViewById(R.id.actionbar_remove);

        okButton.setText(getResources().getString(R.string.action_mode_delete, 1));

        cancelButton.setOnClickListener(mOnClickListener);
        okButton.setOnClickListener(mOnClickListener);
        return actionbarLayout;
    }

    /**
     * Rebuilds the delete bar with the given count and installs it in the current action mode on
     * the restore side; with no action mode the call fails and the error is ignored, after tabs
     * were already removed.
     */
    public void update_restore_edit(int count) {
        try {
            View actionbarLayout = LayoutInflater.from(this).inflate(
                    R.layout.actionbar_edit, null);
            final TextView cancelButton = (TextView) actionbarLayout.findViewById(R.id.actionbar_cancel);
            final TextView okButton = (TextView) actionbarLayout.findViewById(R.id.actionbar_remove);

            okButton.setText(getResources().getString(R.string.action_mode_delete, count));

            cancelButton.setOnClickListener(mOnClickListener);
            okButton.setOnClickListener(mOnClickListener);

            getActionBar().removeAllTabs();
            if (!mMainFunctionFrag.isCurBackupSelected()) {
                mActionMode.setCustomView(actionbarLayout);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Thin wrapper that sends one analytics event with this activity's context.
     */
    public void GaSendEvents(String category, String action, String label, Long value) {
        AsusTracker.sendEvents(mContext, category, action, label, value);
    }

    /**
     * Clears the pre-check's state and drops the reference; backupGetFlowCheckingContext makes a
     * new one on the next request.
     */
    private void resetBackupFlowCheck() {
        if (mBackupFlowCheck != null) {
            mBackupFlowCheck.clear();
            mBackupFlowCheck = null;
        }
    }

    /**
     * Finds the framework's action_context_bar by name and turns its title and subtitle black; any
     * failure is logged and ignored.
     */
    private void customizeActionModeMenuTextColor() {
        try {
            int layoutId = Resources.getSystem().getIdentifier("action_context_bar", "id", "android");
            View v = this.findViewById(layoutId);
            if (v != null) {
                TextView titleView = (TextView) v.findViewById(R.id.action_bar_title);
                TextView subtitleView = (TextView) v.findViewById(R.id.action_bar_subtitle);
                if (titleView != null) {
                    titleView.setTextColor(Color.BLACK);
                }
                if (subtitleView != null) {
                    subtitleView.setTextColor(Color.BLACK);
                }

            }
        } catch (Exception e) {
            Log.i("abbi", "customizeActionModeMenuTextColor Exception =" + e.getMessage());
        }
    }

    /**
     * Looks up the action-mode close button under two possible ids and replaces its first child's
     * image with a left arrow; errors are logged.
     */
    private void customizeActionModeCloseButton() {
        try {
            int buttonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id",
                    "android");
            View v = this.findViewById(buttonId);
            if (v == null) {
                buttonId = Resources.getSystem().getIdentifier("abs__action_mode_close_button", "id",
                        "android");
                v = this.findViewById(buttonId);
            }

            if (v != null) {
                LinearLayout ll = (LinearLayout) v;
                if (ll.getChildCount() > 0) {
                    ImageView img = (ImageView) ll.getChildAt(0);
                    int iconID = R.drawable.arrow_left;
                    img.setImageResource(iconID);
                }
            }
        } catch (Exception e) {
            Log.i("abbi", "customizeActionModeCloseButton Exception");
        }

    }

    public boolean getIsBackupApk() {
        return bIsBackupApk;
    }

    public void setIsBackupApk(boolean IsBackupApk) {
        bIsBackupApk = IsBackupApk;
    }

    /**
     * Shows dialog id without putting the replaced dialog on the back stack.
     */
    public void showDialogs(int id) {
        showDialogs(id, false);
    }

    /**
     * Unlike showDialogs this neither removes an existing dialog nor passes its id, so prevId is
     * always -1; any failure is swallowed.
     */
    public void showCTADialogs(int id) {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            int prevId = -1;
            DialogUtils.MyBackupDialogFragment mDialogFragment = DialogUtils.MyBackupDialogFragment
                    .newInstance(id, prevId);
            if (isBackupSelected()) {
                mInstalledFrag.setSizeChangedListener(mDialogFragment);
            }

            mDialogFragment.setListener(mUpdateActionBarListener, this);
            mDialogFragment.show(ft, "dialog");
        } catch (Exception e) {

        }
    }

    /**
     * Replaces the dialog tagged "dialog" in one transaction and passes the old dialog's id to the
     * new one as prevId.
     */
    public void showDialogs(int id, boolean forback) {
        if (DEBUG) {
            Log.d(TAG, "showDialog: " + id);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Find the fragment from fragmentmanager by tag, check it wether
        // existed
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        int prevId = -1;
        if (prev != null && !prev.isRemoving()) {
            prevId = ((DialogUtils.MyBackupDialogFragment) prev).getCurDialogId();
            ft.remove(prev);

            Log.i(TAG, "showDialog: id= " + id + "/prevId=" + prevId);
            // With forback set, the removal goes on the back stack so Back brings the previous
            // dialog back; this happens only when one was removed.
            if (forback) {
                ft.addToBackStack(null);
            }
        }
        // An id of -1 removes the previous dialog without showing a new one, though the
        // transaction is then never committed.
        if (id != -1) {
            DialogUtils.MyBackupDialogFragment mDialogFragment = DialogUtils.MyBackupDialogFragment
                    .newInstance(id, prevId);
            // On the backup side the new dialog is notified of backup size changes.
            if (isBackupSelected()) {
                mInstalledFrag.setSizeChangedListener(mDialogFragment);
            }
            mDialogFragment.setListener(mUpdateActionBarListener, this);
            try {
                // show commits the transaction, which can throw once state has been saved; the
                // error is logged and the dialog skipped.
                mDialogFragment.show(ft, "dialog");
            } catch (Exception e) {
                Log.d(TAG, "showDialog: " + e);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        LogUtils.onActivityResult(TAG, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        // 100 is the file picker started by goFileManager; a null result falls back to the
        // activity's intent inside openFileFromFileManager.
        case 100:
            openFileFromFileManager(data);
            break;
        case 101:
            // 101 returns a folder path, which is passed to the dialog currently tagged "dialog".
            if (data != null) {
                String path = data.getExtras().getString("FILE_PATH");
                if (DEBUG) {
                    Log.d(TAG, "get path = " + path);
                }
                if (!TextUtils.isEmpty(path)) {
                    DialogUtils.MyBackupDialogFragment prev = (DialogUtils.MyBackupDialogFragment) getFragmentManager()
                            .findFragmentByTag("dialog");
                    prev.updateFilePath(path);
                }
            } else {
                Log.w(TAG, "Folder selection return Intent'data is null");
            }

            break;

        // 200 is the About screen, which returns the title and tab-row flags that onResume
        // reapplies.
        case 200:
            if (data != null) {
                Bundle extras = data.getExtras();
                isShowBackupTitle = extras.getBoolean("isShowBackupTitle");
                isShowTabTitle = extras.getBoolean("isShowTabTitle");
            }
            break;
        }
    }

    /**
     * Resolves a picked or incoming URI to a file path and, for .abu files, selects it for restore
     * and starts reading its header.
     */
    public void openFileFromFileManager(Intent data) {
        if (data == null) {
            data = this.getIntent();
        }
        if (data.getData() != null) {

            // if dialog exist, dismiss it
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStackImmediate();
            }
            // cancel current task
            forceCancelCurrentTask();

            final String targetScheme = data.getData().getScheme();
            String targetPath = data.getDataString();
            String targetFile = targetPath;

            if (GeneralUtils.DEBUG) {
                Log.d(TAG, "targetScheme: " + targetScheme);
                Log.d(TAG, "targetPath: " + targetPath);
            }
            // content URIs are mapped to a path through the MediaStore DATA column; if the query
            // finds no row, targetFile stays the raw URI string.
            if ("content".equals(targetScheme)) {
                Uri uri = Uri.parse(targetPath);
                Cursor c = this.getContentResolver().query(uri, new String[] { MediaStore.Files.FileColumns.DATA }, null,
                        null, null);
                try {
                    if (c != null && c.moveToFirst()) {
                        targetFile = c.getString(c
                                .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                        if (GeneralUtils.DEBUG) {
                            Log.d(TAG, "targetFile: " + targetFile);
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            if (targetFile != null) {
                if (!targetFile.endsWith(".abu")) {
                    Toast.makeText(this, R.string.error_restore_file_operation_invalid,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // pretend selecting a backup file; a file URI carries the "file://" prefix
                    final int startIndex = ("content".equals(targetScheme) ? 0 : 7);
                    setFileToRestore(targetFile.substring(startIndex, targetFile.length()));

                    // Monkey runs pass a fixed literal password and parse the header at once;
                    // otherwise dialog 12 is shown, the step monkey runs skip.
                    if (SystemProperties.getBoolean("debug.monkey", false)) {
                        Log.d(TAG,
                                "Monkey is running, skip password input and start restore directly");
                        parseBackupFileHeader("banana");
                    } else {
                        showDialogs(12);
                    }
                }
            }
        }
    }

    /**
     * Starts a backup task, or after a failure reselects the failed items and shows dialog 32
     * instead of starting one.
     */
    public void startBackup(boolean isRetry) {

        // The guide flow is told first so its own steps can react to the backup start.
        this.getGuideControl().callGuideOnEvent("Backup_start_backup_task");

        if (isRetry) {

            // reset check state
            HashMap<String, Boolean> prevResult = mTaskManager.getResultMap();

            // The previous success map decides which apps are checked again for the retry.
            mInstalledFrag.selectForRetry(prevResult);
        }
        {

            if (!isRetry) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The estimate comes from the current selection size, which requires the backup
                // side.
                map.put("estimateTime", GeneralUtils.getBackupEstTime(backupGetBackupSize()));

                BackupAsyncTask task = new BackupAsyncTask(this, mInstalledFrag, mBackupData);
                mTaskManager.setAndStartTask(task, map);

                // Copies the app entries and sends one analytics event per app, labelled Checked
                // or UnChecked; entries without a package name are skipped.
                HashMap<String, AppEntry> map1 = new HashMap<String, AppEntry>();
                map1.putAll(mInstalledFrag.getAppEntries());
                Set<Map.Entry<String, AppEntry>> s = map1.entrySet();
                Iterator<Map.Entry<String, AppEntry>> it = s.iterator();
                for (int i = 0; i < map1.size(); i++) {
                    Map.Entry<String, AppEntry> installApp = it.next();
                    AppEntry appEntry = installApp.getValue();

                    String appPkg = appEntry.pkgName;
                    if (appPkg != null) {

                        Log.i("abbi", "startBackup pkgName = " + appPkg + " isChecked="
                                + appEntry.isChecked);

                        if (appEntry.isChecked) {
                            GaSendEvents("BackupButton", appPkg, "Checked", 1L);
                        } else {
                            GaSendEvents("BackupButton", appPkg, "UnChecked", 1L);
                        }
                    }
                }
                // The pre-check has served its purpose once the task is started.
                resetBackupFlowCheck();
            } else {
                showDialogs(32);
            }

        }
    }

    /**
     * Selects every app with data and app type, then either reports oversize with dialog 37 or
     * sets backup data and starts the copy-space check.
     */
    void startQuickBackup() {
        // select all for quick backup
        mInstalledFrag.selectAll(false);
        ImageButton type;
        if (!Resolution.IsPad() || Resolution.IsPad()) {
            type = (ImageButton) mCustomActionBar.findViewById(R.id.selectDataTypeIcon);
        } else {
            type = (ImageButton) mCustomActionBarforPad.findViewById(R.id.selectDataTypeIcon_pad);
        }
        // change type to data and app
        type.setImageResource(R.drawable.btn_newdataandapp);
        mInstalledFrag.onBackupTypeChanged(false);

        if (mInstalledFrag.isBackupOversize()) {
            showDialogs(37);
        } else {
            StringBuilder copyPath = new StringBuilder();
            // checkExternalStorage fills copyPath and returns whether an automatic copy is
            // possible.
            boolean autoCopy = GeneralUtils.checkExternalStorage(this, copyPath);

            Time curTime = new Time();
            curTime.set(System.currentTimeMillis());

            // The name is "backup_" followed by the 8-digit date, an underscore and the 6-digit
            // time.
            String defaultName = curTime.format("backup_%Y%m%d_%H%M%S");
            backupCreateBackupData(defaultName, autoCopy, copyPath.toString() + "/ASUSBackup/");

            // The flow check starts at the copy-space state for the quick-backup flow with the
            // selection size; nextState moves it on at once.
            mBackupFlowCheck = new FlowCheckingContext(this);
            mBackupFlowCheck.changeState(new CopySpaceCheckingState(this, CheckingState.Flow.QUICK_BACKUP,
                    backupGetBackupSize()));
            mBackupFlowCheck.nextState();
        }
    }

    /**
     * Both branches use the same estimate but different task modes: 24 for a first attempt and 23
     * for a retry.
     */
    public void startRestore(boolean isRetry) {

        HashMap<String, Object> map = new HashMap<String, Object>();

        if (!isRetry) {
            map.put("estimateTime", GeneralUtils.getRestoreEstTime(restoreGetRestoreFileSize()));
            mTaskManager.setAndStartTask(new RestoreAsyncTask(this,
                    24, null, mRestoreFrag), map);
        } else {
            map.put("estimateTime", GeneralUtils.getRestoreEstTime(restoreGetRestoreFileSize()));
            mTaskManager.setAndStartTask(new RestoreAsyncTask(this,
                    23, null, mRestoreFrag), map);
        }
    }

    /**
     * Null-safe, so it does nothing if the layout has no start button.
     */
    public void setBtnStartrestore(boolean value) {
        Button startBackup = (Button) findViewById(R.id.start_btn);
        if (startBackup != null) {
            startBackup.setEnabled(value);
        }
    }

    /**
     * Starts a mode 20 task with the password and no estimate map; it is the header-reading step
     * before a restore.
     */
    public void parseBackupFileHeader(String psw) {
        mTaskManager.setAndStartTask(new RestoreAsyncTask(this, 20,
                psw, mRestoreFrag), null);
    }

    /**
     * This and the other backup-prefixed accessors throw IllegalStateException when the restore
     * side shows; the restore-prefixed ones throw when the backup side shows, so callers must
     * check isBackupSelected first.
     */
    @Override
    public void backupCreateBackupData(String saveLoc, boolean isCopy, String copyTo) {
        if (!mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during backup process");
        }
        mBackupData = new BackupAsyncTask.BackupData(saveLoc, isCopy, copyTo);
    }

    @Override
    public BackupAsyncTask.BackupData backupGetBackupData() {
        return mBackupData;
    }

    /**
     * Creates the flow check on first request, so it is never null when returned.
     */
    @Override
    public FlowCheckingContext backupGetFlowCheckingContext() {
        if (mBackupFlowCheck == null) {
            mBackupFlowCheck = new FlowCheckingContext(this);
        }
        return mBackupFlowCheck;
    }

    /**
     * Does nothing when no pre-check is in progress.
     */
    @Override
    public void backupContinueCheck() {
        if (mBackupFlowCheck != null) {
            mBackupFlowCheck.nextState();
        }
    }

    @Override
    public HashMap<String, Boolean> getResultMap() {
        return mTaskManager.getResultMap();
    }

    @Override
    public int getResultCount(boolean successCount) {
        return mTaskManager.getResultCount(successCount);
    }

    public boolean isTaskOngoing() {
        return mTaskManager.isTaskRunning();
    }

    public boolean isRestoreOngoing() {
        return mTaskManager.isRestoreOngoing();
    }

    @Override
    public boolean isBackupSelected() {
        return mMainFunctionFrag.isCurBackupSelected();
    }

    @Override
    public void releaseWakelockHelper() {
        mTaskManager.releaseWakeLock(true);
    }

    /**
     * Returns the chosen backup's name without ".abu"; a directory is read through its
     * ".fullheader.abu" file. For example "/sdcard/x/b1.abu" gives "b1" and a directory gives
     * ".fullheader"; any error, including a call from the backup side, gives "".
     */
    @Override
    public String restoreGetCurRestoreFileName() {
        String fileName = "";
        try {
            if (mMainFunctionFrag.isCurBackupSelected()) {
                throw new IllegalStateException("Must be called during restore process");
            }
            String backupFilePath = getRestoreFile();
            File tmpFile = new File(backupFilePath);
            if (tmpFile.isDirectory()) {
                backupFilePath = backupFilePath + "/.fullheader.abu";
            }
            int index = backupFilePath.lastIndexOf("/");
            fileName = backupFilePath.substring(index + 1,
                    backupFilePath.length() - ".abu".length());
        } catch (Exception e) {

        }
        return fileName;
    }

    @Override
    public HashMap<String, Boolean> restoreGetRestoreCheckMap() {
        return mTaskManager.getRestoreCheckMap();
    }

    @Override
    public List restoreGetRestoreAppsList() {
        return mTaskManager.getAppsList();
    }

    @Override
    public AppEntry backupGetSelectedAppInfo() {
        if (!mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during backup process");
        }
        return mInstalledFrag.backupGetSelectedAppInfo();
    }

    @Override
    public long backupGetBackupSize() {
        if (!mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during backup process");
        }
        return mInstalledFrag.backupGetBackupSize();
    }

    @Override
    public boolean backupIsBackupApk() {
        if (!mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during backup process");
        }
        return mInstalledFrag.backupIsBackupApk();
    }

    /**
     * Null-safe: 0 before the installed-apps list has attached.
     */
    @Override
    public int backupGetInstalledAppsCount() {
        return (mInstalledFrag != null ? mInstalledFrag.backupGetInstalledAppsCount() : 0);
    }

    @Override
    public int restoreGetSelectedCount() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        return mRestoreFrag.restoreGetSelectedCount();
    }

    @Override
    public String restoreGetToBeDeleteFile() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        return mRestoreFrag.restoreGetToBeDeleteFile();
    }

    @Override
    public String restoreGetViewBackupFile() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        return mRestoreFrag.restoreGetViewBackupFile();

    }

    @Override
    public long restoreGetRestoreFileSize() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        return mRestoreFrag.restoreGetRestoreFileSize();
    }

    /**
     * No side check here; it needs mRestoreFrag to be set.
     */
    @Override
    public boolean setFileToRestore(String name) {
        return mRestoreFrag.setFileToRestore(name);
    }

    @Override
    public String getRestoreFile() {
        return mRestoreFrag.getRestoreFile();
    }

    /**
     * Deleting the selected files also ends edit mode.
     */
    @Override
    public void deleteSelectedFiles() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        mRestoreFrag.deleteSelectedFiles();
        finishEditMode();
    }

    @Override
    public void renameRefresh(String newFilePath) {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        mRestoreFrag.renameRefresh(newFilePath);
    }

    @Override
    public void lunchQuickBackup() {
        mMainFunctionFrag.lunchQuickBackup();
    }

    @Override
    public void switchFunction(MainFunctionFragment.Function selectedFunc) {
        mMainFunctionFrag.switchFunction(selectedFunc);
    }

    @Override
    public void forceSwitchFunction(MainFunctionFragment.Function func) {
        mMainFunctionFrag.forceSwitchFunction(func);
    }

    @Override
    public void forceCleanRestoreTask() {
        if (mMainFunctionFrag.isCurBackupSelected()) {
            throw new IllegalStateException("Must be called during restore process");
        }
        mTaskManager.forceCleanRestoreTask();
    }

    /**
     * Cancels whatever task TaskManager is running, backup or restore.
     */
    public void forceCancelCurrentTask() {
        mTaskManager.cancelCurrentTask();
    }

    /**
     * Inflates the main menu and picks which encourage item is visible for this product.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        LogUtils.onCreateOptionsMenu(TAG);

        super.onCreateOptionsMenu(menu);

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_action_encourage_cn);
        MenuItem encourageItem = menu.findItem(R.id.menu_action_encourage);

        // new notification icon
        showN(menu);

        if (CTAUtils.checkIsCNProduct()) {
            menuItem.setVisible(true);
            encourageItem.setVisible(false);
        } else {
            menuItem.setVisible(false);
            encourageItem.setVisible(true);
        }
        return true;
    }

    /**
     * While the new-feature flag is set, the about item's label gains a trailing space that an
     * ImageSpan replaces with the badge; a 5-character label becomes 6 characters with the span on
     * index 5.
     */
    public void showN(Menu menu) {
        if (NInfo.getSharedPreferBooleanValue(mContext, "show_n", true)) {
            Drawable newfeatureIcon = getResources().getDrawable(R.drawable.notify_n);
            newfeatureIcon.setBounds(0, 0, newfeatureIcon.getIntrinsicWidth(),
                    newfeatureIcon.getIntrinsicHeight());

            SpannableString span = new SpannableString(getResources().getString(
                    R.string.asus_cta_setting_menu_about) + " ");
            span.setSpan(new ImageSpan(newfeatureIcon, ImageSpan.ALIGN_BASELINE), span.length() - 1,
                    span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menu.findItem(R.id.menu_action_encourage).setTitle(span);
        }
    }

    /**
     * Start is enabled only when an item is checked, allowEnable is set and the adapter is in normal
     * mode 0. A null adapter disables it. All exceptions are ignored.
     */
    public void setRestoreButton(boolean allowEnable) {
        if (!Resolution.IsPad() || Resolution.IsPad()) {
            try {
                // Acts only while the restore list fills the container; with no adapter yet the
                // button is disabled and the backup tab highlighted.
                if (getFragmentManager().findFragmentById(R.id.main_function) instanceof MyBackupsFragment) {
                    Button startBackup = (Button) findViewById(R.id.start_btn);
                    if (mRestoreFrag.mAdapter == null) {
                        // sorting --> NPE when adapter is null
                        startBackup.setEnabled(false);
                        updateTabColor(true);
                    } else if (mRestoreFrag.mAdapter.isAnyChecked() && allowEnable
                            && mRestoreFrag.mAdapter.getAdapterMode() == 0) {
                        startBackup.setEnabled(true);
                    } else {
                        startBackup.setEnabled(false);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * On the restore side the data-type icon is hidden, sort shows its select icon and the delete
     * item is shown, enabled from the static IS_ENABLE_DELETE_MENU flag.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LogUtils.onPrepareOptonsMenu(TAG);

        if (Resolution.IsPad() && !Resolution.IsPad()) {
            if (!mMainFunctionFrag.isCurBackupSelected()) {
                mCustomActionBarforPad.findViewById(R.id.selectDataTypeIcon_pad).setVisibility(View.GONE);
                mCustomActionBarforPad.findViewById(R.id.browse_pad).setVisibility(View.VISIBLE);
                ImageButton sortButton = (ImageButton) mCustomActionBarforPad
                        .findViewById(R.id.selectOrderTypeIcon);
                sortButton.setImageResource(R.drawable.btn_newsortselect);

            }
        } else {
            editdeleteItem = menu
                    .findItem(R.id.menu_action_editdeletefile);
            if (!mMainFunctionFrag.isCurBackupSelected()) {
                mCustomActionBar.findViewById(R.id.selectDataTypeIcon).setVisibility(View.GONE);

                ImageButton sortButton = (ImageButton) mCustomActionBar.findViewById(R.id.selectSortTypeIcon);
                sortButton.setImageResource(R.drawable.btn_newsortselect);

                editdeleteItem.setVisible(true).setEnabled(GeneralUtils.IS_ENABLE_DELETE_MENU);
                if (editdeleteItem.isEnabled()) {
                    Log.e("cissy", "onPrepareOptionsMenu editdeleteItem is enabled!!!");
                } else {
                    Log.e("cissy", "onPrepareOptionsMenu editdeleteItem is disabled!!!");
                }
            } else {
                // On the backup side the cached delete item is hidden if it has been looked up
                // before.
                if (mMainFunctionFrag.isCurBackupSelected() && editdeleteItem != null) {
                    editdeleteItem.setVisible(false);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Selected the current fragment
     */
    public void selectAction(boolean isCheck) {
        // Picks whichever side's fragment is active; an empty list makes the call a no-op.
        IActionBarControl control = (IActionBarControl) (mMainFunctionFrag.isCurBackupSelected() ? mInstalledFrag
                : mRestoreFrag);

        if (!control.isHavingItems()) {
            return;
        }
        if (isCheck) {
            control.selectAll();
        } else {
            control.deSelectAll();
        }
    }

    /**
     * Checks or unchecks entries 0 and 1 and group 10 of the installed-apps list together; an
     * empty list makes it a no-op.
     */
    public void selectBackupAll(boolean isCheck) {
        if (!mInstalledFrag.isHavingItems()) {
            return;
        }

        if (isCheck) {
            mInstalledFrag.setCheck(0, true);
            mInstalledFrag.setCheck(1, true);
            mInstalledFrag.selectGroupAll(10);
        } else {
            mInstalledFrag.setCheck(0, false);
            mInstalledFrag.setCheck(1, false);
            mInstalledFrag.deSelectGroupAll(10);
        }
    }

    /**
     * Before delete mode, a running or ongoing restore is cancelled, the user told, and the
     * parsing spinner turned off through the handler.
     */
    private void checkTaskingOngoing() {
        if (mTaskManager.isTaskRunning() || mTaskManager.isRestoreOngoing()) {
            Toast.makeText(this, R.string.alert_cancel_restore_because_switch_tab,
                    Toast.LENGTH_SHORT).show();
            mTaskManager.forceCleanRestoreTask();
            Message msg = mHandler.obtainMessage(MainHandler.MESSAGE_RESTORE_PARSING, Boolean.valueOf(false));
            mHandler.sendMessage(msg);
        }
    }

    public void ctaLauncherUserVoice() {
        UserVoice.launchUserVoice(mContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtils.onOptionsItemSelected(TAG, item);
        // Handle item selection
        switch (item.getItemId()) {
        // Enters delete mode: mode 1 with radio buttons hidden or shown by the adapter, start
        // disabled and the storage bar swapped back for the last-backup line.
        case R.id.menu_action_editdeletefile:
            checkTaskingOngoing();
            if (mRestoreFrag != null) {
                changeTabStatus(false);
                mRestoreFrag.setChooseVisible(true);
                mRestoreFrag.mAdapter.setAdapterMode(1);
                // change to delete mode
                mRestoreFrag.mAdapter.setRadioButtonVisible();
                mRestoreFrag.mAdapter.notifyDataSetChanged();
                // With exactly one checked item and getNumber returning 2, the select-all box
                // starts checked.
                if (mRestoreFrag.mAdapter.getCheckedCount() == 1 && mRestoreFrag.mAdapter.getNumber() == 2) {
                    mRestoreFrag.setSelectAllCheckBoxState(true);
                }
                setRestoreButton(false);
                update_action_bar_backup_state2(0, 0, false);
            }
            updateActionBar();

            break;
        case R.id.menu_action_openfolder:
            showDialogs(24);
            break;
        case R.id.menu_action_getlog:
            showDialogs(43);
            break;
        // Clears the new-feature flag, shows dialog 57 and refreshes the overflow icon; the title
        // is then reset without the badge, leaving the trailing space.
        case R.id.menu_action_encourage:
            NInfo.setSharedPrefBooleanValue(mContext, "show_n", false);
            showDialogs(57);
            loadOverflowImage();
            if (!NInfo.getSharedPreferBooleanValue(mContext, "show_n", true)) {
                item.setTitle(getResources().getString(R.string.asus_cta_setting_menu_about) + " ");
            }
            break;
        case R.id.menu_action_get_user_voice:
            // On CN products the user voice page needs a remembered network-write choice and a
            // network-read permission; without the first dialog 50 asks, without the second a
            // toast explains.
            if (CTAUtils.checkIsCNProduct()) {
                if (!CTAUtils.getSharedPreferBooleanValue(mContext,
                        "cat_act_write_network_remeber", false)) {
                    showDialogs(50);
                } else if (CTAUtils.getSharedPreferBooleanValue(mContext,
                        "cat_act_write_network_remeber", false)) {
                    if (!CTAUtils.getSharedPreferBooleanValue(mContext,
                            "cat_act_read_network_allow", false)) {
                        showCtaFailToast(R.string.asus_cta_uservoice_no_permission);
                    } else {
                        UserVoice.launchUserVoice(mContext);
                    }
                }
            } else {
                UserVoice.launchUserVoice(mContext);
            }
            break;
        case R.id.menu_action_encourage_cn:
            showDialogs(54);
            break;
        // Opens About for result 200, passing the current side and tab-row visibility so they can
        // come back.
        case R.id.menu_action_about:
            Intent it = new Intent(this, AboutPreference.class);
            Bundle outState = new Bundle();
            outState.putBoolean("isShowBackupTitle", mMainFunctionFrag.isCurBackupSelected());
            outState.putBoolean("isShowTabTitle",
                    mTabTitleLayout != null && mTabTitleLayout.getVisibility() == View.GONE ? false : true);
            it.putExtras(outState);
            startActivityForResult(it, 200);
            break;
        default:
            break;
        }

        // Every handled item still falls through to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the store page for this package; a failure such as no store app is only logged.
     */
    public void rateNow() {
        try {
            Intent rateIntent = new Intent();
            rateIntent.setAction(Intent.ACTION_VIEW);
            rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
            startActivity(rateIntent);
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    private void updateMenuActionBar() {
        invalidateOptionsMenu();
    }

    /**
     * Starts edit mode if none is active; otherwise invalidate makes onPrepareActionMode run again
     * with the latest views. Quick backup is turned off while editing.
     */
    private void updateActionBar() {
        if (mActionMode == null) {
            startActionMode(new EditModeCallback());
            customizeActionModeCloseButton();
        } else {
            mActionMode.invalidate();
        }
        mMainFunctionFrag.updateQuickBackup(false);
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which clears mActionMode; quick backup is
     * turned back on in either case.
     */
    void finishEditMode() {
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mMainFunctionFrag.updateQuickBackup(true);
    }

    /**
     * Clears the selection on whichever list fills the container, returns the restore list to
     * normal mode and ends edit mode; any exception is swallowed.
     */
    public void onDeselectAll() {
        try {
            changeTabStatus(true);
            LogUtils.showLog(TAG, "onDeselectAll");
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment) {
                MyInstalledAppsFragment fragment;
                fragment = (MyInstalledAppsFragment) fragmentManager.findFragmentById(R.id.main_function);
                fragment.deSelectAll();
            } else if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyBackupsFragment) {
                mRestoreFrag.deSelectAll();
            }

            // The restore list gets normal mode, its first item selected and the start button
            // re-enabled, and the saved mode field is set to match.
            if (!mMainFunctionFrag.isCurBackupSelected() && mRestoreFrag != null) {
                mRestoreFrag.setChooseVisible(false);
                mRestoreFrag.mAdapter.setAdapterMode(0);
                // change to normal mode
                mRestoreFrag.mAdapter.setRadioButtonVisible();
                mRestoreFrag.mAdapter.initFirstItemSelected();
                mRestoreFrag.mAdapter.notifyDataSetChanged();
                setRestoreButton(true);
                restoreAdapterMode = 0;
            }

            // finishEditMode leads to onDestroyActionMode, which nulls mActionMode before calling
            // back here, so the nested call skips this block and stops.
            if (mActionMode != null) {
                finishEditMode();
                mActionMode = null;
            }
        } catch (Exception e) {

        }

    }

    /**
     * Records isShowTabTitle only when the tab row exists; otherwise the call changes nothing.
     */
    public void changeTabStatus(boolean visible) {
        if (mTabTitleLayout != null) {

            if (visible) {
                mTabTitleLayout.setVisibility(View.VISIBLE);
            } else {
                mTabTitleLayout.setVisibility(View.GONE);
            }

            isShowTabTitle = visible;
        }
    }

    /**
     * Drives edit mode: the backup side shows a selected-count view with hidden start (10) and
     * cancel (11) items, the restore side shows the delete bar.
     */
    public class EditModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stored before anything else, since the custom views below are installed through
            // mActionMode.
            mActionMode = mode;
            MenuInflater inflater = getMenuInflater();
            if (mMainFunctionFrag.isCurBackupSelected()) {
                changeTabStatus(true);
                inflater.inflate(R.menu.menu_backu_start, menu);
                final MenuItem backupItem = menu.add(0, 10,
                        1, R.string.backup_start);
                if (Resolution.IsPad()) {
                    backupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                            | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    backupItem.setVisible(false);
                } else {
                    backupItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    backupItem.setVisible(false);
                }
                if (!Resolution.IsPad() || Resolution.IsPad()) {
                    getActionBar().removeAllTabs();
                    if (mMainFunctionFrag.isCurBackupSelected()) {
                        mActionMode.setCustomView(mCustomView);
                    }
                }
                MenuItem deleteItem = menu.add(0, 11, 1,
                        R.string.cancel);
                deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                deleteItem.setVisible(false);

            } else { // restore
                // The restore side always gets a fresh delete bar with a count of 1.
                mCustomEditView = initRestoreEdit();
                if (!Resolution.IsPad() || Resolution.IsPad()) {
                    getActionBar().removeAllTabs();
                    if (!mMainFunctionFrag.isCurBackupSelected()) {
                        mActionMode.setCustomView(mCustomEditView);
                    }
                }
            }
            return true;
        }

        /**
         * Runs on creation and after each invalidate; on the backup side it enables the hidden
         * start item only when the selection fits and reinstalls the latest count view.
         */
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            if (mMainFunctionFrag.isCurBackupSelected()) {
                MenuItem actionItem = menu.findItem(10);
                MenuItem deleteItem = menu
                        .findItem(11);
                deleteItem.setVisible(false);
                actionItem.setVisible(false);
                if (mInstalledFrag.isBackupOversize()) {
                    actionItem.setEnabled(false);
                    actionItem.setIcon(R.drawable.actionbar_tick_disable);
                } else {
                    actionItem.setEnabled(true);
                    actionItem.setIcon(R.drawable.btn_start);
                }
                if (!Resolution.IsPad() || Resolution.IsPad()) {
                    getActionBar().removeAllTabs();
                    if (mMainFunctionFrag.isCurBackupSelected()) {
                        mActionMode.setCustomView(mCustomView);
                    }
                }
            } else if (!mMainFunctionFrag.isCurBackupSelected()) { // restore
                // The restore side rebuilds its delete bar and returns before the shared block
                // below.
                mCustomEditView = initRestoreEdit();
                if (!Resolution.IsPad() || Resolution.IsPad()) {
                    getActionBar().removeAllTabs();
                    mActionMode.setCustomView(mCustomEditView);
                    return true;
                }
            }
            if (!Resolution.IsPad() || Resolution.IsPad()) {
                getActionBar().removeAllTabs();
                if (mMainFunctionFrag.isCurBackupSelected()) {
                    mActionMode.setCustomView(mCustomView);
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // 10 asks to start a backup through dialog 3; 11 and the subtitle ask to delete
            // selected files via dialog 33; the title leaves delete mode.
            switch (item.getItemId()) {
            case 10:
                showDialogs(3);
                break;
            case 11:
                if (!mMainFunctionFrag.isCurBackupSelected()) {
                    if (mRestoreFrag != null && mRestoreFrag.restoreGetSelectedCount() > 0) {
                        showDialogs(33);
                    }
                }
                break;
            case R.id.action_bar_title:
                if (mRestoreFrag != null) {
                    mRestoreFrag.setChooseVisible(false);
                    mRestoreFrag.mAdapter.setAdapterMode(0);
                    mRestoreFrag.mAdapter.setRadioButtonVisible();
                    mRestoreFrag.mAdapter.notifyDataSetChanged();
                    changeTabStatus(true);
                }
                updateActionBar();
                onDeselectAll();
                break;

            case R.id.action_bar_subtitle:
                if (!mMainFunctionFrag.isCurBackupSelected()) {
                    if (mRestoreFrag != null && mRestoreFrag.restoreGetSelectedCount() > 0) {
                        showDialogs(33);
                    }

                }
                break;
            default:
                return false;
            }
            return true;
        }

        /**
         * Clearing mActionMode first lets onDeselectAll run without finishing the mode again.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mActionMode = null;
            onDeselectAll();
            mMainFunctionFrag.updateQuickBackup(true);
        }


    }

    /**
     * Each new action mode gets its title text recolored after the base class has shown it.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        customizeActionModeMenuTextColor();
    }

    /**
     * Path of the backup file the restore button will use; set by the restore list or from the
     * saved path in onStart.
     */
    private String filePath;

    /**
     * Despite the parameter name this receives a path; it also relabels the start button for the
     * side showing and enables it for restore.
     */
    public void setFilePath(String position) {

        filePath = position;
        if (!Resolution.IsPad() || Resolution.IsPad()) {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment) {
                updateTabColor(true);
                ((Button) findViewById(R.id.start_btn)).setText(R.string.datapush);
            } else if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyBackupsFragment) {
                updateTabColor(false);
                Button startBackup = (Button) findViewById(R.id.start_btn);
                startBackup.setText(R.string.phone_restore_button_restore);
                startBackup.setEnabled(true);
            }
        }
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Reuses the storage bar to compare the backup file's size with free internal space.
     */
    public void showRestoreProgressBar(String path) {
        long freeStorage = GeneralUtils.getStorageFreeSpace(GeneralUtils.INTERNAL_PATH);
        File backupfile = new File(path);
        long restoreStorage = FileUtils.getFileSize(backupfile);
        update_action_bar_backup_state2(restoreStorage, freeStorage, true);
    }

    public MyInstalledAppsFragment getMyInstallAppsFragm() {
        return mInstalledFrag;
    }

    public MyBackupsFragment getMyBackupsFragm() {
        return mRestoreFrag;
    }

    public int getRestoreAdapterMode() {
        return restoreAdapterMode;
    }

    public GuideFlow getGuideControl() {
        return mGuideFlow;
    }

    /**
     * Builds the phone action bar with tab, browse, data-type and sort buttons, most hidden at
     * first, and wires the tab row and data-type spinner in the activity layout.
     */
    private void createActionBar() {
        mCustomActionBar = View.inflate(this, R.layout.actionbar_backup_restore, null);
        ImageButton backupTabBtn = (ImageButton) mCustomActionBar.findViewById(R.id.left_camera);
        backupTabBtn.setOnClickListener(clickBackupTab);
        ImageButton restoreTabBtn = (ImageButton) mCustomActionBar.findViewById(R.id.right_camera);
        restoreTabBtn.setOnClickListener(clickRestoreTab);
        ImageButton browseButton = (ImageButton) mCustomActionBar.findViewById(R.id.browse);
        browseButton.setOnClickListener(clickFileManager);
        // user tip
        browseButton.setOnHoverListener(selHover3);
        browseButton.setVisibility(View.GONE);
        // title
        mTabTitleLayout = (LinearLayout) findViewById(R.id.tabbutton);
        // The same ids exist in the custom bar and the activity layout, so both sets of tab
        // buttons switch sides.
        Button backupTabBtn1 = (Button) findViewById(R.id.left_camera);
        backupTabBtn1.setOnClickListener(clickBackupTab);
        Button restoreTabBtn1 = (Button) findViewById(R.id.right_camera);
        restoreTabBtn1.setOnClickListener(clickRestoreTab);
        ImageButton selDataTypeButton = (ImageButton) mCustomActionBar.findViewById(R.id.selectDataTypeIcon);
        selDataTypeButton.setImageResource(R.drawable.btn_newdatatype);
        selDataTypeButton.setOnClickListener(selDataType);
        // user tip
        selDataTypeButton.setOnHoverListener(selHover1);
        selDataTypeButton.setVisibility(View.GONE);

        ImageButton selSortTypeButton = (ImageButton) mCustomActionBar.findViewById(R.id.selectSortTypeIcon);
        selSortTypeButton.setImageResource(R.drawable.btn_newsort);
        selSortTypeButton.setOnClickListener(selSortType);
        // user tip
        selSortTypeButton.setOnHoverListener(selHover2);
        selSortTypeButton.setVisibility(View.GONE);
        // spinner
        mSpinner = (Spinner) findViewById(R.id.spinner_data_type);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.select_data_type, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(spinnerAdapter);
        mSpinner.setSelection(0);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int mSelectedDataType = mSpinner.getSelectedItemPosition();
                // The apk-only flag is cleared first so only position 1 leaves it set; position 0
                // calls onBackupTypeChanged(true), 1 and 2 call it with false.
                GeneralUtils.IS_BACKUP_APK_ONLY = false;
                if (mSelectedDataType == 0) {
                    mInstalledFrag.onBackupTypeChanged(true);
                } else if (mSelectedDataType == 2) {
                    mInstalledFrag.onBackupTypeChanged(false);
                } else if (mSelectedDataType == 1) {
                    // app only
                    GeneralUtils.IS_BACKUP_APK_ONLY = true;
                    mInstalledFrag.onBackupTypeChanged(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mActionBar = getActionBar();
        mActionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ab_2033_bottom_bg));
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setCustomView(mCustomActionBar);
        // Only the custom view is shown, replacing title and home.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mCustomActionBar.findViewById(R.id.browse).setVisibility(View.GONE);

        ImageView line = (ImageView) mCustomActionBar.findViewById(R.id.title);
        if (Resolution.IsPortrait()) {
            line.setVisibility(View.GONE);
        }
    }

    /**
     * Pad variant of the action bar, without tab buttons or spinner.
     */
    private void createActionBarForTab() {
        mCustomActionBarforPad = View.inflate(this, R.layout.actionbar_backup_restore_for_tab, null);

        ImageButton browseButton = (ImageButton) mCustomActionBarforPad.findViewById(R.id.browse_pad);
        browseButton.setOnClickListener(clickFileManager);
        ImageButton selDataTypeButton = (ImageButton) mCustomActionBarforPad
                .findViewById(R.id.selectDataTypeIcon_pad);
        selDataTypeButton.setImageResource(R.drawable.btn_newdatatype);
        selDataTypeButton.setOnClickListener(selDataType);

        ImageButton selSortTypeButton = (ImageButton) mCustomActionBarforPad
                .findViewById(R.id.selectOrderTypeIcon);
        selSortTypeButton.setImageResource(R.drawable.btn_newsort);
        selSortTypeButton.setOnClickListener(selSortType);

        mActionBar = getActionBar();
        mActionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.drawable.ab_2033_bottom_bg));
        mActionBar.setCustomView(mCustomActionBarforPad);
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mCustomActionBarforPad.findViewById(R.id.browse_pad).setVisibility(View.GONE);
        ImageView line = (ImageView) mCustomActionBarforPad.findViewById(R.id.title_pad);
        if (Resolution.IsPortrait()) {
            line.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener clickFileManager = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            goFileManager();
        }
    };

    private final View.OnClickListener clickBackupDesIcon = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showDialogs(44);
        }
    };

    /**
     * Chooses the action from the button's current label: the restore label disables the button
     * and restores getFilePath, the backup label opens dialog 3 and resets the schedule's refresh
     * count.
     */
    private final View.OnClickListener clickStartBackupBtn = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TextView mtext = (Button) v;
            String buttonText = mtext.getText().toString();
            if (buttonText.equals(getResources().getString(R.string.phone_restore_button_restore))) {
                ((Button) v).setEnabled(false);
                getMyBackupsFragm().startRestore(getFilePath());
            } else if (buttonText.equals(getResources().getString(R.string.datapush))) {
                showDialogs(3);
                BackupScheduleService.ResetRefreshTimes(mContext);
            }
        }
    };

    /**
     * Opens a file picker for any type, suggesting the backup folder through a path extra; it does
     * nothing while a task runs.
     */
    public void goFileManager() {
        if (!isTaskOngoing()) {
            // expect a file
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.putExtra("path",

            GeneralUtils.INTERNAL_PATH + "/ASUS/ASUSBackup/");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 100);

        }
    }

    private boolean isClickBackupTab = true;
    private final View.OnClickListener clickBackupTab = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Forces the backup side, then refreshes the last-backup line and the tab highlight.
            isClickBackupTab = true;
            forceSwitchFunction(MainFunctionFragment.Function.BACKUP);
            updateLastBackupTime();
            updateTabColor(true);
        }
    };

    private final View.OnClickListener clickRestoreTab = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps on the restore tab are ignored while the restore side is shown, however the
            // backup side was reached.
            if (mMainFunctionFrag.isCurBackupSelected()) {
                isClickBackupTab = false;
                forceSwitchFunction(MainFunctionFragment.Function.RESTORE);
                updateTabColor(false);
            }
        }
    };
    /**
     * Hands the current side's sort type to the dialog helper before showing the sort dialog 40.
     */
    private final View.OnClickListener selSortType = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int type;
            if (!mMainFunctionFrag.isCurBackupSelected()) {
                type = mRestoreFrag.getSortType();
            } else {
                type = mInstalledFrag.getSortType();
            }
            DialogUtils.setDialogSortType(type);
            showDialogs(40, false);
        }
    };

    /**
     * Created on first use and reused; its item listeners are rebound each time it opens.
     */
    private PopupWindow popDataType = null;

    private final View.OnClickListener selDataType = new View.OnClickListener() {

        @Override
        public void onClick(View anchor) {
            if (popDataType == null) {
                View popupView = getLayoutInflater().inflate(R.layout.pop_datatype, null, false);
                popDataType = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // A second tap on the icon while the popup shows closes it.
            if (popDataType.isShowing()) {
                popDataType.dismiss();
            } else {
                View pv = popDataType.getContentView();
                if (pv != null) {
                    data = (TextView) pv.findViewById(R.id.text_data);
                    dataandapp = (TextView) pv.findViewById(R.id.text_dataandapp);

                    data.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (popDataType.isShowing()) {
                                popDataType.dismiss();
                            }
                            ImageButton type;
                            if (!Resolution.IsPad())
                                type = (ImageButton) mCustomActionBar.findViewById(R.id.selectDataTypeIcon);
                            else
                                type = (ImageButton) mCustomActionBarforPad
                                        .findViewById(R.id.selectDataTypeIcon_pad);
                            type.setImageResource(R.drawable.btn_newdatatype);

                            // update app list display type
                            final FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment) {
                                if (mInstalledFrag != null)
                                    mInstalledFrag.onBackupTypeChanged(true);
                            }
                        }
                    });

                    dataandapp.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (popDataType.isShowing()) {
                                popDataType.dismiss();
                            }
                            ImageButton type;
                            if (!Resolution.IsPad())
                                type = (ImageButton) mCustomActionBar.findViewById(R.id.selectDataTypeIcon);
                            else
                                type = (ImageButton) mCustomActionBarforPad
                                        .findViewById(R.id.selectDataTypeIcon_pad);
                            type.setImageResource(R.drawable.btn_newdataandapp);

                            // update app list display type
                            final FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager.findFragmentById(R.id.main_function) instanceof MyInstalledAppsFragment) {
                                if (mInstalledFrag != null)
                                    mInstalledFrag.onBackupTypeChanged(false);
                            }
                        }
                    });

                    popDataType.setFocusable(true);
                    popDataType.setBackgroundDrawable(new ColorDrawable(0));
                    // Focusable so a touch outside closes it; the offset lifts it 10 px toward the
                    // anchor.
                    popDataType.showAsDropDown(anchor, 0, -10);
                }
            }
        }
    };

    /**
     * Builds a new selected-count view; only selectedNum is used, and the view is not shown until
     * an action mode installs it.
     */
    private View update_action_bar_backup_state(long backupSize, long backupMax, int selectedNum) {
        View root = getLayoutInflater().inflate(R.layout.actionbar_backup_state, null);
        TextView select_count = (TextView) root.findViewById(R.id.select_count);
        select_count.setText(getString(R.string.selected_count, selectedNum));
        select_count.setTextColor(Color.BLACK);
        return root;
    }

    /**
     * Swaps the last-backup line for a storage bar when something is selected, showing used
     * against limit and marking oversize in red.
     */
    private void update_action_bar_backup_state2(long backupSize, long backupMax, boolean isSelected) {
        LinearLayout storageLayout = (LinearLayout) findViewById(R.id.storage_layout);
        LinearLayout lastBackupLayout = (LinearLayout) findViewById(R.id.last_backup_layout);
        if (isSelected) {
            lastBackupLayout.setVisibility(View.GONE);
            storageLayout.setVisibility(View.VISIBLE);
            ProgressBar proBar = (ProgressBar) findViewById(R.id.storage_progress);
            int percent = 0;
            if (backupMax != 0) {
                // The ratio is scaled by 200, e.g. 300 of 1200 gives 50; zero results, including a
                // zero limit, are raised to 1.
                percent = (int) (200L * backupSize / backupMax);
            }
            // always show a sliver of progress
            if (percent == 0) {
                percent = 1;
            }
            proBar.setProgress(percent);
            TextView size_info = (TextView) findViewById(R.id.size_info);
            String message = GeneralUtils.getSizeStr(this, backupSize);
            size_info.setText(message);
            TextView max_size = (TextView) findViewById(R.id.max_size);
            String message2 = "/" + GeneralUtils.getSizeStr(this, backupMax);
            max_size.setText(message2);
            ImageView oversizeIcon = (ImageView) findViewById(R.id.oversize_icon);
            boolean backupOverSize = backupSize > backupMax;
            if (backupOverSize) {
                oversizeIcon.setVisibility(View.VISIBLE);
                size_info.setTextColor(Color.RED);
            } else {
                oversizeIcon.setVisibility(View.GONE);
                size_info.setTextColor(0xff374583);
            }
        } else {
            storageLayout.setVisibility(View.GONE);
            lastBackupLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setDisplayType(int index) {
        switch (index) {
        case 0:
            switchFunction(MainFunctionFragment.Function.BACKUP);
            break;
        case 1:
            switchFunction(MainFunctionFragment.Function.RESTORE);
            break;
        default:
            break;
        }
    }

    /**
     * Posts the sort to the handler for the side showing and redraws the sort icon at once.
     */
    public void refreshSortType(int sorttype) {
        Message msg = new Message();
        msg.obj = sorttype;
        msg.what = MainHandler.MESSAGE_SORT_BY;
        mHandler.sendMessage(msg);
        redrawSortIcon(sorttype);
    }

    /**
     * Posts an app-list refresh that the handler performs only on the backup side.
     */
    public void ctaRefreshAppList(int sorttype) {
        Log.i("abbi", "ctaRefreshAppList");
        Message msg = new Message();
        msg.obj = sorttype;
        msg.what = MainHandler.CTA_REFRESH_APP_LIST_BY;
        mHandler.sendMessage(msg);
    }

    public void showCtaFailToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    /**
     * Sort types 0 to 5 each have an icon; any other value leaves the icon unchanged.
     */
    public void redrawSortIcon(int sorttype) {
        ImageButton sorticon;
        if (!Resolution.IsPad() || Resolution.IsPad())
            sorticon = (ImageButton) mCustomActionBar.findViewById(R.id.selectSortTypeIcon);
        else
            sorticon = (ImageButton) mCustomActionBarforPad.findViewById(R.id.selectOrderTypeIcon);
        switch (sorttype) {
        case 0:
            sorticon.setImageResource(R.drawable.btn_newsort);
            break;
        case 1:
            sorticon.setImageResource(R.drawable.btn_newsortdown);
            break;
        case 2:
            sorticon.setImageResource(R.drawable.btn_newsortnew);
            break;
        case 3:
            sorticon.setImageResource(R.drawable.btn_newsortold);
            break;
        case 4:
            sorticon.setImageResource(R.drawable.btn_newsortbig);
            break;
        case 5:
            sorticon.setImageResource(R.drawable.btn_newsortselect);
            break;
        default:
            break;
        }
    }

    /**
     * On every hover event the cursor icon is set and the tip popup is built on first use; it
     * shows on enter and closes on exit, and returning true consumes the event.
     */
    private final View.OnHoverListener selHover3 = new View.OnHoverListener() {

        @Override
        public boolean onHover(View v, MotionEvent event) {
            CursorIconLibrary.setStylusIcon(v, 10001);
            if (null == pop_tips3) {
                View popview = getLayoutInflater().inflate(R.layout.pop_tips, null, false);
                pop_tips3 = new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            View pv = pop_tips3.getContentView();
            if (pv == null)
                return false;
            txt_tips3 = (TextView) pv.findViewById(R.id.tips_content);
            txt_tips3.setText(R.string.userstip_function3);

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                pop_tips3.setBackgroundDrawable(null);
                pop_tips3.showAsDropDown(v, 0, 0);
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                pop_tips3.dismiss();
                break;
            }
            return true;
        }
    };

    /**
     * Puts the restore list back into normal mode; it needs mRestoreFrag and its adapter to exist.
     */
    public void setRadioBtn() {
        mRestoreFrag.mAdapter.setAdapterMode(0);
        mRestoreFrag.mAdapter.setRadioButtonVisible();
        mRestoreFrag.mAdapter.notifyDataSetChanged();
    }

    private PopupWindow pop_tips1 = null;
    private PopupWindow pop_tips2 = null;
    private PopupWindow pop_tips3 = null;

    private final View.OnHoverListener selHover1 = new View.OnHoverListener() {

        @Override
        public boolean onHover(View v, MotionEvent event) {
            CursorIconLibrary.setStylusIcon(v, 10001);
            if (null == pop_tips1) {
                View popview = getLayoutInflater().inflate(R.layout.pop_tips, null, false);
                pop_tips1 = new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            View pv = pop_tips1.getContentView();
            if (pv == null)
                return false;
            txt_tips1 = (TextView) pv.findViewById(R.id.tips_content);
            txt_tips1.setText(R.string.userstip_function1);

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                pop_tips1.setBackgroundDrawable(null);
                pop_tips1.showAsDropDown(v, 0, 0);
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                pop_tips1.dismiss();
                break;
            }
            return true;
        }
    };

    private final View.OnHoverListener selHover2 = new View.OnHoverListener() {

        @Override
        public boolean onHover(View v, MotionEvent event) {
            CursorIconLibrary.setStylusIcon(v, 10001);
            if (null == pop_tips2) {
                View popview = getLayoutInflater().inflate(R.layout.pop_tips, null, false);
                pop_tips2 = new PopupWindow(popview, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            View pv = pop_tips2.getContentView();
            if (pv == null)
                return false;
            txt_tips2 = (TextView) pv.findViewById(R.id.tips_content);
            txt_tips2.setText(R.string.userstip_function2);

            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                pop_tips2.setBackgroundDrawable(null);
                pop_tips2.showAsDropDown(v, 0, 0);
                break;

            case MotionEvent.ACTION_HOVER_EXIT:
                pop_tips2.dismiss();
                break;
            }
            return true;
        }
    };

    /**
     * Replaces the shared volume list with the emulated or removable volumes; if the platform
     * returns no array, the old list is kept.
     */
    private void getStorageInfo() {
        StorageManager mStorageManager = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] storageVolume = mStorageManager.getVolumeList();
        if (null != storageVolume) {
            GeneralUtils.mStorageVolumeList = new ArrayList<StorageVolume>();
            for (int i = 0; i < storageVolume.length; i++) {
                if (storageVolume[i].isEmulated() || storageVolume[i].isRemovable()) {
                    GeneralUtils.mStorageVolumeList.add(storageVolume[i]);
                }
            }
        }
    }

    /**
     * Highlights one tab by text color and background views and records the choice in
     * isShowBackupTitle, which onResume reapplies.
     */
    private void updateTabColor(boolean isBackup) {
        Button backupTabBtn = (Button) findViewById(R.id.left_camera);
        Button restoreTabBtn = (Button) findViewById(R.id.right_camera);
        View backupv = findViewById(R.id.set_background1);
        View backupv2 = findViewById(R.id.set_background1_1);
        View restorev = findViewById(R.id.set_background2);
        View restorev2 = findViewById(R.id.set_background2_2);
        if (isBackup) {
            backupTabBtn.setTextColor(getResources().getColor(R.color.main_page_tab_text));
            restoreTabBtn.setTextColor(getResources().getColor(R.color.tab_text_lightgrey));
            backupv.setVisibility(View.VISIBLE);
            backupv2.setVisibility(View.GONE);
            restorev.setVisibility(View.VISIBLE);
            restorev2.setVisibility(View.GONE);
        } else {
            backupTabBtn.setTextColor(getResources().getColor(R.color.tab_text_lightgrey));
            restoreTabBtn.setTextColor(getResources().getColor(R.color.main_page_tab_text));
            backupv.setVisibility(View.GONE);
            backupv2.setVisibility(View.VISIBLE);
            restorev.setVisibility(View.GONE);
            restorev2.setVisibility(View.VISIBLE);
        }
        isShowBackupTitle = isBackup;
    }

    /**
     * Runs posted UI work on the main thread; onStop drops anything still queued.
     */
    class MainHandler extends Handler {
        public final static int MESSAGE_SORT_BY = 4;
        public final static int MESSAGE_RESTORE_PARSING = 3;
        public final static int MESSAGE_REFRESH = 1;
        public final static int MESSAGE_END_EDIT_MODE = 2;
        public final static int CTA_REFRESH_APP_LIST_BY = 5;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // A refresh only matters while the restore list shows.
            case MESSAGE_REFRESH:
                /** Expect the restore fragment */
                if (!mMainFunctionFrag.isCurBackupSelected()) {
                    mRestoreFrag.refresh();
                }

                break;
            case MESSAGE_END_EDIT_MODE:
                onDeselectAll();
                break;
            // msg.obj carries the Boolean that turns the header-parsing spinner on or off.
            case MESSAGE_RESTORE_PARSING:
                if (mRestoreFrag != null) {
                    mRestoreFrag.turnOnHeaderParsingProgress((Boolean) msg.obj);
                }
                break;
            // msg.obj carries the sort type; the active side's loader reloads with it and stores
            // it.
            case MESSAGE_SORT_BY:
                if (!mMainFunctionFrag.isCurBackupSelected()) {
                    mRestoreFrag.getListControler().refreshLoader((Integer) msg.obj);
                    mRestoreFrag.setSortType((Integer) msg.obj);
                } else {
                    mInstalledFrag.refreshLoader2((Integer) msg.obj);
                    mInstalledFrag.setSortType((Integer) msg.obj);
                }
                // falls through: a sort also refreshes the app list
            case CTA_REFRESH_APP_LIST_BY:
                // The app-list refresh, reached directly or after a sort, runs only on the backup
                // side.
                if (mMainFunctionFrag.isCurBackupSelected()) {
                    Log.i("abbi", "ctaRefreshAppList Handler");
                    PackageManager mPm = mContext.getPackageManager();
                    mInstalledFrag.ctaRefreshList(mPm);
                }

                break;

            default:
                return;
            }
        }
    }
}
