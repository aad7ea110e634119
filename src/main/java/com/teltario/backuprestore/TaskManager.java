/*
 * Runs one backup or restore GeneralAsyncTask at a time and mirrors its progress in a progress
 * dialog that ignores the back key and in an ongoing notification. setAndStartTask installs the
 * task, takes the restore path for anything that is not a BackupAsyncTask, acquires a wake lock
 * and executes it. The task then reports progress, results and header data back through this
 * manager's callbacks. onCompleted turns the result code into notifications, toasts and listener
 * calls, releases the wake lock and drops the task. Across activity recreation, retainTask packs
 * the task and its state into a map and handleRetainTask on a new instance unpacks it and
 * reattaches itself.
 */
package com.teltario.backuprestore;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemProperties;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.adapter.RestoreAppListAdapter.AppListItem;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * manage backup & restore task which are supplied to execute by
 * UI element.
 */
public class TaskManager  implements MediaScannerConnectionClient, IProgressTracker, GeneralUtils.OnDeleteEndListener {
    private static final String TAG = "TaskManager";

    ProgressDialogNoBack mProgressDialog;
    GeneralAsyncTask mTask;
    /**
     * Last progress and max shown; -1 means nothing has been reported to this instance yet, which
     * handleRetainTask uses to fall back to the retained values.
     */
    int mCurProgress = -1;
    int mMax = -1;
    String mProgressMsg = null;

    /**
     * While true, onProgress still records values and refreshes the notification but leaves the
     * dialog alone, and onCompleted skips listener calls that change the screen; cleared by
     * resumeUpdateUI, setAndStartTask and handleRetainTask.
     */
    boolean mStopUpdateUI = true;

    Context mContext;


    /**
     * Makes the next onProgress redraw the dialog and notification even when progress is
     * unchanged, and makes the dialog recompute the remaining time; set by resumeUpdateUI,
     * setEstimateTime and a changed message, cleared at the end of each onProgress.
     */
    boolean mForceUpdate = true;


    /**
     * restore password, if password is needed.
     */
    private String mRestorePsw;
    /**
     * Set when a restore task starts; cleared by a backup start, cancelCurrentTask,
     * forceCleanRestoreTask or a restore result of 399 or more.
     */
    private boolean mRestoreOngoing;

    WakeLock mWakeLock;
    /**
     * Header length and version reported by a restore task; copied into the next restore task that
     * does not start in state 20, and retained only when positive.
     */
    int mHeaderLength = -1;
    int mHeaderVersion = -1;
    /**
     * Extra values supplied with the task; setAndStartTask and handleRetainTask unbox its
     * estimateTime entry, so a supplied map is expected to hold an Integer there.
     */
    private HashMap<String, Object> mTaskSupplement;
    /**
     * True while restore trash is deleted in the background; onDeleteEnd clears it under
     * mDeleteLock and wakes waiters.
     */
    boolean mWaitBgDeletion = false;

    /**
     * Monitor shared with code that waits for background deletion; handleRetainTask replaces it
     * with the retained object so waiters and onDeleteEnd keep using one monitor.
     */
    Object mDeleteLock = new Object();

    /**
     * App selection and app list of the current restore; both are emptied when a restore task
     * starts in state 20 and are handed over by retainTask.
     */
    private HashMap<String ,Boolean> mRestoreCheckedAppMap;
    private List<AppListItem> mAppsList;
    /**
     * Per-key outcome, true for success; filled by updateResultMap and counted by getResultCount.
     */
    private HashMap<String, Boolean> mResultMap = new HashMap<String, Boolean>();
    OnTaskStateChangeListener mTaskStateChangeListener;


    /**
     * Progress dialog on a custom layout with a bar, a bold percentage and an estimated remaining
     * time. The context passed in must be a MainActivity2, since the constructor casts it.
     */
    public class ProgressDialogNoBack extends AlertDialog {
        com.teltario.backuprestore.activity.MainActivity2 mainActivity2;
        ProgressBar mProgressBar;
        TextView mProgressPercent;
        TextView mRemainTime;
        TextView mMessage;
        int mEstimateTime;
        private NumberFormat mProgressPercentFormat;

        {
            // Whole percent with no decimals in the default locale, e.g. 0.456 formats as 46%.
            mProgressPercentFormat = NumberFormat.getPercentInstance();
            mProgressPercentFormat.setMaximumFractionDigits(0);
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // These views come from the progress_dialog_with_percent layout set in the TaskManager
            // constructor; they stay null until onCreate runs, which is why the setters below
            // check them.
            mProgressBar = (ProgressBar) findViewById(R.id.progress);
            mProgressPercent = (TextView) findViewById(R.id.progress_percent);
            mRemainTime = (TextView) findViewById(R.id.remainTime);
            mMessage = (TextView) findViewById(R.id.message);

        }


        public ProgressDialogNoBack(Context context) {
            super(context);
            mainActivity2 = (MainActivity2) context;
            
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
            if(savedInstanceState != null) {
                // Restores the values saved by onSaveInstanceState, with 100 and 1 as defaults.
                mProgressBar.setMax(savedInstanceState.getInt("max", 100));
                mProgressBar.setProgress(savedInstanceState.getInt("progress", 1));
            }
        }

        @Override
        public Bundle onSaveInstanceState() {
            Bundle bundle = super.onSaveInstanceState();
            bundle.putInt("progress", mProgressBar.getProgress());
            bundle.putInt("max", mProgressBar.getMax());
            return bundle;
        }
        /**
         * Also sets TaskManager's mForceUpdate so the next setProgress recomputes the remaining
         * time with the new estimate.
         */
        public void setEstimateTime(int time) {
            mForceUpdate = true;
            mEstimateTime = time;
        }
        public void setMessage(String msg) {
            if (mMessage != null) {
                mMessage.setText(msg);
            }
        }
        public void setMax(int max) {
            if (mProgressBar != null) {
                mProgressBar.setMax(max);
            }
        }
        public void setProgress(int progress) {
            if (mProgressBar != null) {
                mProgressBar.setProgress(progress);

                // Fraction of the bar's max, e.g. progress 30 of max 120 gives 0.25, shown as a
                // bold 25%.
                double percent = (double) progress / (double) mProgressBar.getMax();
                SpannableString tmp = new SpannableString(mProgressPercentFormat.format(percent));
                tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mProgressPercent.setText(tmp);
                // Remaining time is recomputed only on a forced update or when progress is a
                // multiple of 5; e.g. 0.25 with an estimate of 200 gives (1 - 0.25) * 200 = 150,
                // and anything truncating below 1 shows as < 1.
                if (mForceUpdate || progress % 5 == 0) {
                    int remain = (int) ((1 - percent) * mEstimateTime);
                    if (GeneralUtils.DEBUG) {
                        Log.d(TAG, "percent: " + percent + " time " + mEstimateTime);
                    }
                    if (remain < 1) {
                        mRemainTime.setText(mContext.getString(R.string.operation_remain_time_message, " < 1"));
                    } else {
                        mRemainTime.setText(mContext.getString(R.string.operation_remain_time_message, remain));
                    }
                }
            }
        }

        /**
         * Left empty so the back key cannot close the dialog; the negative button set in the
         * TaskManager constructor is the way to cancel.
         */
        @Override
        public void onBackPressed() {
        }

        @Override
        public void dismiss() {
            
            // Dismissing is skipped when the activity is null or finishing.
            if(mainActivity2==null||mainActivity2.isFinishing()){
            }else {
            	super.dismiss();
                }
        }
    }

    public String getRestorePsw() {
        return mRestorePsw;
    }

    public void updateEstimatedTime(int time) {
        // Besides storing the estimate, this forces the next progress redraw so the new remaining
        // time shows at once.
        mProgressDialog.setEstimateTime(time);
    }


    /**
     * set the backup task to listener, so can trace what
     * the progress of it. need cancel progress dialog when
     * task complete.
     */
    @SuppressWarnings("deprecation")
    public void setAndStartTask(GeneralAsyncTask task, HashMap<String, Object> map) {
        // Results from any earlier task are dropped before the new one starts.
        mResultMap.clear();
        if(mTaskSupplement == null) {
            mTaskSupplement = new HashMap<String, Object>();
        }
        // A supplied map replaces the previous supplements, and its estimateTime entry is unboxed
        // for the dialog; without a map the supplements are just emptied.
        if(map != null) {
            mTaskSupplement.clear();
            mTaskSupplement.putAll(map);
            mProgressDialog.setEstimateTime((Integer) mTaskSupplement.get("estimateTime"));
        } else {
            mTaskSupplement.clear();
        }
        mTask = task;
        mStopUpdateUI = false;
        // From here on the task reports back to this manager.
        mTask.setProgressTracker(this);
        // Any task that is not a BackupAsyncTask is treated as a restore and cast to
        // RestoreAsyncTask below.
        if (!isBackupOngoing()) {
            mRestoreOngoing = true;
            mProgressDialog.setTitle(R.string.restoring);
            // In state 20 the task brings its own password, which is kept for later restore tasks,
            // and the selection and app list are emptied; in any other state the kept password and
            // header length and version are copied into the task before it runs.
            if (task.getCurState() == 20) {
                mRestorePsw = ((RestoreAsyncTask)task).mPassword;
                if (mRestoreCheckedAppMap != null) {
                    mRestoreCheckedAppMap.clear();
                } else {
                    mRestoreCheckedAppMap = new HashMap<String ,Boolean>();
                }
                if (mAppsList != null) {
                    mAppsList.clear();
                } else {
                    mAppsList = new ArrayList<AppListItem>();
                }
            } else {
                // set check needcpass above or normal restore.
                ((RestoreAsyncTask)task).mPassword = mRestorePsw;
                ((RestoreAsyncTask)task).mHeaderLength = mHeaderLength;
                ((RestoreAsyncTask)task).mHeaderVersion = mHeaderVersion;
            }
        } else {
            mRestoreOngoing = false;
            mProgressDialog.setTitle(R.string.backuping);
        }

        // Progress is reset before execution so the dialog does not start from the previous task's
        // percentage; the wake lock stays held until onCompleted or a cleanup releases it.
        mProgressDialog.setProgress(0);
        acquireWakeLock();

        Log.d(TAG, "preparing execute task: " + mTask);
        // execute runs the task asynchronously, and an AsyncTask can be executed only once, so
        // each call needs a new task object.
        mTask.execute();
        Log.d(TAG, "executed task: " + mTask);
    }


    public void resumeUpdateUI() {
        // Called when the UI is visible again; the forced flag makes the next onProgress redraw
        // even if progress has not changed.
        Log.d(TAG, "resumeUpdateUI");
        mStopUpdateUI = false;
        mForceUpdate = true;
    }

    public void stopUpdateUI() {
        mStopUpdateUI = true;
    }

    public boolean isBackupOngoing() {
        // Throws when no task is set, which is the case after onCompleted or
        // forceCleanRestoreTask; onCompleted catches this and returns early.
        if (mTask == null) {
            throw new IllegalStateException("Called time, task should not be null");
        }
        return mTask instanceof BackupAsyncTask;
    }

    public boolean isTaskRunning() {
        // Status stays PENDING before execute and becomes FINISHED when the task ends, so only a
        // started, unfinished task counts.
        return mTask != null && mTask.getStatus() == Status.RUNNING;
    }

    public boolean isRestoreOngoing() {
        return mRestoreOngoing;
    }

    /**
     * Clears the restore flag first, then for a running task cancels it with interruption, lets it
     * clean up and reports result -1, which onCompleted treats as a user cancellation.
     */
    public void cancelCurrentTask() {
        mRestoreOngoing = false;
        if (isTaskRunning()) {
            mTask.cancel(true);
            mTask.cleanupOnCancel();
            onCompleted(-1);
        }
    }

    public TaskManager(Context context, OnTaskStateChangeListener l) {
        mTaskStateChangeListener = l;
        mContext = context;

        // The dialog is built once per manager and reused for every task; touches outside it do
        // not close it and its cancel button routes to cancelCurrentTask.
        mProgressDialog = new ProgressDialogNoBack(mContext);
        mProgressDialog.setView(LayoutInflater.from(context).inflate(
                R.layout.progress_dialog_with_percent, null));
        mProgressDialog.setTitle(R.string.backuping);

        mProgressDialog.setMessage("In progress...");
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                TaskManager.this.cancelCurrentTask();

            }
        });

    }

    /**
     * Packs state into map so a new TaskManager can pick it up through handleRetainTask. The task
     * and its last progress go in only while it is running; supplements, results and header values
     * only when non-empty or positive; the wake lock only when held.
     */
    @SuppressWarnings("deprecation")
    public void retainTask(HashMap<String, Object> map) {
        map.put("restorePsw", mRestorePsw);
        map.put("lock", mDeleteLock);
        map.put("restoreOngoing", mRestoreOngoing);
        if (mTask != null) {
            // Detaching the tracker stops the task from calling into this instance once its
            // activity goes away.
            mTask.setProgressTracker(null);
            mProgressDialog.dismiss();
            if ( mTask.getStatus() == Status.RUNNING ) {
                map.put("task", mTask);
                map.put("curProgress", mCurProgress);
                map.put("max", mMax);
                map.put("curMsg", mProgressMsg);
            }
        } else {
            mProgressDialog.dismiss();
        }
        if (mTaskSupplement != null && mTaskSupplement.size() > 0) {
            // The key spelling here must match the one read in handleRetainTask.
            map.put("taskSuppliment", mTaskSupplement);
        }
        if (mResultMap.size() > 0 ) {
            map.put("resultMap", mResultMap);
        }

        if (mRestoreCheckedAppMap != null) {
            map.put("restoreCheckMap", mRestoreCheckedAppMap);
        }
        if (mAppsList != null) {
            map.put("appList", mAppsList);
        }
        if (mHeaderLength > 0) {
            map.put("headerLength", mHeaderLength);
        }
        if (mHeaderVersion > 0) {
            map.put("headerVersion", mHeaderVersion);
        }
        // Handing over a held wake lock lets the new instance release it instead of acquiring a
        // second one.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            map.put("wakelock", mWakeLock);
        }


    }

    /**
     * Reverses retainTask on a fresh instance, then reattaches a retained task to this manager and
     * context. For a running task in state 20 only the header-parsing indicator is turned on;
     * otherwise the indicator is turned off and the last progress is replayed through onProgress
     * so the dialog reappears. A null map leaves every field unchanged.
     */
    @SuppressWarnings("unchecked")
    public void handleRetainTask(HashMap<String, Object> instance) {
        if (instance != null) {
            mStopUpdateUI = false;

            mRestorePsw = (String) instance.get("restorePsw");
            // The lock object is replaced, not copied, so threads already waiting on it are still
            // woken by onDeleteEnd.
            mDeleteLock = instance.get("lock");

            Object temp = instance.get("restoreOngoing");
            if (temp != null ) {
                mRestoreOngoing = (Boolean) temp;
            }

            temp = instance.get("resultMap");
            if (temp != null) {
                mResultMap = (HashMap<String, Boolean>) temp;
            }

            temp = instance.get("taskSuppliment");
            if (temp != null) {
                mTaskSupplement = (HashMap<String, Object>) temp;
                mProgressDialog.setEstimateTime((Integer) mTaskSupplement.get("estimateTime"));
            }

            temp = instance.get("restoreCheckMap");
            if (temp != null) {
                mRestoreCheckedAppMap = (HashMap<String ,Boolean>) temp;
            }

            temp = instance.get("appList");
            if (temp != null) {
                mAppsList = (List<AppListItem>) temp;
            }


            mWakeLock = (WakeLock) instance.get("wakelock");

            mTask = (GeneralAsyncTask) instance.get("task");
            temp = instance.get("headerLength");
            if (temp != null) {
                mHeaderLength = (Integer) temp;
            }

            temp = instance.get("headerVersion");
            if (temp != null) {
                mHeaderVersion = (Integer) temp;
            }
            if (mTask != null) {
                mTask.setProgressTracker(this);
                mTask.setContext(mContext);

                if (mTask.getStatus() == Status.RUNNING) {
                    // Restoring the progress dialog
                    if (mTask.getCurState() == 20) {
                        OnRestoreParsingHeader(true);
                    } else {
                        OnRestoreParsingHeader(false);
                        // mCurProgress is -1 unless the reattached task has already reported to
                        // this instance, in which case the live values win over the retained ones.
                        int curProgress = mCurProgress;
                        if (curProgress == -1) {
                            curProgress = (Integer) instance.get("curProgress");
                            mMax = (Integer) instance.get("max");
                            mProgressMsg = (String) instance.get("curMsg");
                        }
                        onProgress(curProgress, mMax, mProgressMsg);
                    }

                }

            }
        }
    }

    /**
     * Creates and acquires a full wake lock only when none is held, so repeated starts do not
     * stack locks; ON_AFTER_RELEASE keeps the screen on a little longer after release.
     */
    @SuppressWarnings("deprecation")
    public void acquireWakeLock() {
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, TAG);

            mWakeLock.acquire();
            Log.i(TAG, "acquire wakelock!! " + mWakeLock);
        }
    }

    public void releaseWakeLock(boolean force) {
        // Releases once if held; otherwise only logs.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();

        } else {
            Log.i(TAG, "wake lock is null or not hold" + mWakeLock);
        }
    }


    /**
     * For a running task it cancels, releases the wake lock, closes the dialog and drops the task,
     * without calling cleanupOnCancel or onCompleted as cancelCurrentTask does. With nothing
     * running it marks background deletion pending and starts trash cleanup, which reports back
     * through onDeleteEnd. Results, list and selection are emptied in both cases.
     */
    public void forceCleanRestoreTask() {
        mRestoreOngoing = false;

        if (isTaskRunning()) {
            mTask.cancel(true);
            releaseWakeLock(true);
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mTask = null;

        } else {
            // The flag is set before cleanup starts so a quick onDeleteEnd cannot be followed by
            // the flag being set again.
            mWaitBgDeletion = true;
            GeneralUtils.cleanRestoringTrash(this);
        }

        if(mResultMap != null) {
            mResultMap.clear();
        }
        if(mAppsList != null) {
            mAppsList.clear();
        }
        if(mRestoreCheckedAppMap != null) {
            mRestoreCheckedAppMap.clear();
        }

    }

    @Override
    public void updateResultMap(String key, Boolean isSuccess) {
        mResultMap.put(key, isSuccess);
    }

    public void updateRestoreCheckMapOnce(HashMap<String,Boolean> temp) {
        // Copies the given map so later changes by the caller do not alter the stored selection.
        mRestoreCheckedAppMap = new HashMap<String,Boolean>(temp);
    }

    public void updateRestoreAppListOnce(ArrayList<AppListItem> temp) {
        // Copies the list for the same reason as the selection map above.
        mAppsList = new ArrayList<AppListItem>(temp);
    }

    @Override
    public void updateHeaderLength(int length) {
        mHeaderLength = length;
    }

    @Override
    public void updateHeaderVersion(int version) {
        mHeaderVersion = version;
    }

    public void setRestorePassword(String psw) {
        mRestorePsw = psw;
    }

    public void waitBackgroundClean() {
        // Callers can wait on getDeleteLock until isBgDeletionFinish returns true; onDeleteEnd
        // clears this flag and notifies.
        mWaitBgDeletion = true;
    }
    public  boolean isBgDeletionFinish() {
        return !mWaitBgDeletion;
    }

    public Object getDeleteLock() {
        return mDeleteLock;
    }

    /**
     * Replaces contents in place, keeping the same objects that retainTask may have handed on;
     * mAppsList must already exist.
     */
    void updateRestoreResult(HashMap<String, Boolean> result, ArrayList<AppListItem> restoreList) {
        mResultMap.clear();
        mResultMap.putAll(result);
        mAppsList.clear();
        mAppsList.addAll(restoreList);
    }

    @Override
    public void onDeleteEnd() {
        // Clearing the flag inside the lock before notifyAll lets a woken waiter see the finished
        // state.
        synchronized (mDeleteLock) {
            mWaitBgDeletion = false;
            mDeleteLock.notifyAll();
        }
        if (GeneralUtils.DEBUG) {
            Log.d(TAG, "background deletion completed");
        }
    }


    @Override
    public void OnRestoreParsingHeader (boolean progressOn) {
        mTaskStateChangeListener.onRestoreParsingHeader(progressOn);
    }
    @Override
    public void onProgress(final int progress, final int max, final String msg) {
        try {
        if (mTask == null || mTask.isCancelled()) {
            return;
        }
        if (mTask.mCurState == 5) {

        }
        // Example: progress 40 after 40 with the same message skips both dialog and notification
        // updates; a new message redraws even at the same value.
        if (!msg.equals(mProgressMsg)) {
            mForceUpdate = true;
        }
        if (mProgressDialog != null && !mStopUpdateUI) {
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            mProgressDialog.setMessage(msg);
            mProgressDialog.setMax(max);

            if (mForceUpdate || progress != mCurProgress) {
                mProgressDialog.setProgress(progress);
            }
        }



        if(!mTask.isCancelled() && (mForceUpdate || progress != mCurProgress)) {
            prepareOngoingNotification(progress, max, msg);
        }

        mForceUpdate = false;
        mCurProgress = progress;
        mMax = max;
        mProgressMsg = msg;
        } catch (Exception e) {

        }
    }

    /**
     * Maps the result code to notifications, toasts and listener calls, releases the wake lock and
     * drops the task. The dialog is dismissed first; if no task is set it then returns with
     * nothing else done.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCompleted(int result) {
        Log.d(TAG, "result: " + mResultMap);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        boolean isBackup;
        try {
            isBackup = isBackupOngoing();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        }


        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);


        // The ongoing notification is posted under the backuping id, so cancelling that id removes
        // it.
        nm.cancel(R.string.backuping); // cancel the progress notification
        // The listener gets the raw result first and, while UI updates are on, is reset to -1
        // after the end-of-task handling.
        mTaskStateChangeListener.updateResultState(result);

         if (isBackup) {

            releaseWakeLock(true);

            // Results 10 and 11 both notify completion, 200 and above notify failure and -1 only
            // toasts; other codes post nothing.
            if (result == 10) {
                prepareNotification(R.string.backup_complete);
            } else if (result == 11) {
                prepareNotification(R.string.backup_complete);
            } else if (result >= 200) {
                // error occurs
                prepareNotification(R.string.backup_failed);
            } else if (result == -1) {
                // cancelled by user
                Toast.makeText(mContext, R.string.backup_cancelled, Toast.LENGTH_SHORT).show();
            }


            // Listener calls that change the screen run only while UI updates are on;
            // onBackupEndClearUI runs in either case.
            if (!mStopUpdateUI ) {
                // when activity runs in foreground (UI updating)

                if (result != -1) {
                    mTaskStateChangeListener.onBackupFinished();
                }

                mTaskStateChangeListener.updateResultState(-1);
            }
            mTaskStateChangeListener.onBackupEndClearUI();


        } else {

            // Notifications: 100 gives the no-file message, 500 and above full failure, 400 to 499
            // except 405 partial failure; e.g. 402 posts the partial notification and, with a
            // visible UI, also a modified-file toast.
            if (result == 100) {
                prepareNotification(R.string.restore_no_file_message);
            } else if (result >= 500) {
                prepareNotification(R.string.restore_failed_message);
            } else if (result >= 400 && result != 405) {
                prepareNotification(R.string.restore_failed_partial);
            }


            // The order of these branches matters: 506 and 402 must be matched before the general
            // 500 and 400 ranges.
            if (!mStopUpdateUI) {
                OnRestoreParsingHeader(false);
                if (result == 101) {
                    mTaskStateChangeListener.onRestoreFinished(14);
                } else if (result == 100) {
                    mTaskStateChangeListener.onRestoreFinished(27);
                } else if (result == 405) {
                    // A password mismatch is reported only when the debug.monkey system property
                    // is not true.
                    if (!SystemProperties.getBoolean("debug.monkey", false)) {
                        if (GeneralUtils.DEBUG) {
                            Log.d(TAG, "Password is not matched");
                        }

                        // no toast for the default password
                        if (!getRestorePsw().equals ("123")) {
                            Toast.makeText(mContext, R.string.restore_password_error, Toast.LENGTH_LONG).show();
                        }

                        mTaskStateChangeListener.onRestoreFinished(11);
                    }
                } else if (result == 506
                        || result == 402) {
                    String errMsg = mContext.getString(R.string.restore_failed_file_modified_message, mContext.getString(R.string.app_name));
                    Toast.makeText(mContext, errMsg, Toast.LENGTH_LONG).show();
                } else if (result >= 500) {
                    mTaskStateChangeListener.onRestoreFinished(19);
                } else if (result >= 400) {
                    Toast.makeText(mContext, R.string.restore_failed_partial, Toast.LENGTH_LONG).show();
                } else if (result == -1) {
                    Toast.makeText(mContext, R.string.restore_cancelled, Toast.LENGTH_SHORT).show();
                }

                // After result 101 the wake lock stays held here; every other code releases it.
                if(result != 101) {
                    releaseWakeLock(true);
                }

                mTaskStateChangeListener.updateResultState(-1); // Reset the flag when restore completed.

            } else {
                releaseWakeLock(true);
            }

            
            mTask.setCurState(0);
            // Codes of 399 and above clear the restore flag; lower codes such as 100 or 101 leave
            // it set.
            if (result >= 500
                    || result >= 399 ) { // restore clean up
                mRestoreOngoing = false;
            }
        }
        // With the task dropped, isTaskRunning is false and isBackupOngoing throws until a new
        // task is set.
        mTask = null;
    }

    @Override
    public void onMediaScannerConnected() { // do nothing here.

    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d(TAG, "onScanCompleted: " + path + " uri: " + uri);
        // Only scans of paths ending in .abu notify the listener.
        if (path.endsWith(".abu")) {
            mTaskStateChangeListener.onMTPScanCompleted();
        }
    }


    private void prepareOngoingNotification(int curProgress, int max, String msg) {

        NotificationManager mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification n = GeneralUtils.createOnGoingNotification(mContext, msg, curProgress, max);

        // Using one fixed id makes each update replace the previous notification and lets
        // onCompleted cancel it.
        mNm.notify(R.string.backuping, n);
    }

    /**
     * Builds an auto-cancelling notification that opens MainActivity2, with text and icon chosen
     * by messageId; the messageId is also the notification id, so a later notice with the same id
     * replaces it. Unlisted ids give no content text and the done icon.
     */
    @SuppressWarnings("deprecation")
    private void prepareNotification( int messageId) {

        NotificationManager mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mContext, MainActivity2.class);
        PendingIntent pending =  PendingIntent.getActivity(mContext, 0, intent, 0);

        String notificationMsg = null;
        int iconId = R.drawable.ic_stat_backup_done;
        switch (messageId) {
            case R.string.restore_failed_message:
                iconId = R.drawable.ic_stat_backup_fail;
                notificationMsg = mContext.getString(messageId);
                break;
            case R.string.backup_failed:
                iconId = R.drawable.ic_stat_backup_fail;
                notificationMsg = mContext.getString(messageId);
                break;
            case R.string.restore_failed_partial:
                iconId = R.drawable.ic_stat_backup_fail;
                notificationMsg = mContext.getString(messageId);
                break;
            case R.string.restore_no_file_message: {
                iconId = R.drawable.ic_stat_backup_done;
                // name of the folder that contains the restored file
                String originalPath = ((RestoreAsyncTask)mTask).mOriginalPath;
                String fileName = originalPath.substring(0, originalPath.lastIndexOf("/"));
                fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                notificationMsg = mContext.getString(messageId, fileName);
                break;
            }
            case R.string.backup_complete:
                iconId = R.drawable.ic_stat_backup_done;
                // Needs mTask still set and of the matching task type, so this runs before
                // onCompleted drops the task.
                notificationMsg = mContext.getString(messageId, ((BackupAsyncTask)mTask).getBackupFileName());
                break;
            case R.string.backup_parial_complete:
                iconId = R.drawable.ic_stat_backup_fail;
                notificationMsg = mContext.getString(messageId, ((BackupAsyncTask)mTask).getBackupCopyPath());
                break;
            case R.string.restoreAll:
                notificationMsg = mContext.getString(messageId);
                iconId = R.drawable.ic_stat_backup_done;
                break;
            default:
                break;
        }


        Notification n = new Notification.Builder(mContext).
                setAutoCancel(true).
                setSmallIcon(iconId).
                setContentTitle(mContext.getString(R.string.app_name)).
                setContentText(notificationMsg).
                setContentIntent(pending).
                getNotification();

        mNm.notify(messageId, n);

    }

    public HashMap<String ,Boolean> getRestoreCheckMap() {
        return mRestoreCheckedAppMap;
    }

    public HashMap<String, Boolean> getResultMap() {
        return mResultMap;
    }

    public List<AppListItem> getAppsList() {
        if (mAppsList != null) {
            Log.d(TAG, "apps list: " + mAppsList);
        }

        return mAppsList;
    }

    public int getHeaderLength() {
        return mHeaderLength;
    }

    public String getRestorePassword() {
        return mRestorePsw;
    }

    /**
     * Counts entries whose value equals successCount; e.g. {a=true, b=false, c=true} gives 2 for
     * true and 1 for false, and an empty or null map gives 0.
     */
    public int getResultCount(boolean successCount) {
        int count = 0;
        // return sucess count or failed count;
        if (mResultMap == null || mResultMap.size() == 0) {
            return 0;
        }
        for (Map.Entry<String, Boolean> entry : mResultMap.entrySet()) {
            if (entry.getValue() == successCount) {
                ++count;
            }
        }

        return count;
    }

}
