/*
 * Hosts the backup/restore function switch panel. It forwards its lifecycle callbacks,
 * control-panel load and size updates, and quick-backup state to one UIControler, whose
 * onCreateView supplies the fragment's view. The selected function is the fragment's own state and
 * is saved across recreation as its enum ordinal. On a switch, the fragment notifies the external
 * FunctionSwitchListener first and the UIControler second. Quick backup launches are throttled by
 * a one-shot Timer whose task posts to a Handler made in onCreate, and that Handler cancels and
 * clears the timer after 1.5 seconds.
 */
package com.teltario.backuprestore.activity;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.UIControler;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface.IForUserFunction;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface.IQuickBackupFunction;
import com.teltario.backuprestore.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MainFunctionFragment extends Fragment  implements MyInstalledAppsFragment.ControlPanelUpdateListener,IForUserFunction, IQuickBackupFunction{

	/**
	 * Receives true when BACKUP becomes selected and false for RESTORE. forceSwitchFunction calls
	 * it without a null check, so setFunctionSwitchListener must run before any switch.
	 */
	public static interface FunctionSwitchListener {
		void onFunctionSwitch(boolean is2DMainFuncionSwitch);
	}

	public static enum Function {
		BACKUP, RESTORE
	}

	/**
	 * A single UIControler acts as lifecycle target, switch listener, control-panel listener and
	 * quick-backup target. The private accessors at the end only return this object typed as each
	 * interface.
	 */
	private final UIControler mUIControler = new UIControler(this);

	private Function mSelectedFunc = Function.BACKUP;
	private FunctionSwitchListener mFuncSwitchListener;

	/**
	 * Non-null while a quick backup launched in the last 1500 ms is pending. It is set only in
	 * lunchQuickBackup and cleared only by mHandler.
	 */
	private Timer mTimer;
	private Handler mHandler;

	@Override
	public void onAttach(Activity act) {
		LogUtils.onAttach("MainFunctionFragment", act);
		super.onAttach(act);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.onCreate("MainFunctionFragment", savedInstanceState);
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			Function[] functions = Function.values();
			// The stored int is the ordinal written in onSaveInstanceState, so 1 restores RESTORE.
			// Reordering the enum would change which function an old saved state maps to.
			mSelectedFunc = functions[savedInstanceState
					.getInt("isBackupSelected")];
		}
		// Created on the thread that runs onCreate, so the timer thread's message is handled
		// there. mTimer is then cancelled and nulled on the same thread that checks it in
		// lunchQuickBackup.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		};

		getIUIControlerLifeCycle().onCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.onCreateView("MainFunctionFragment",savedInstanceState);
		super.onCreateView(inflater, container, savedInstanceState);

		return getIUIControlerLifeCycle().onCreateView(inflater, container,
				savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.onActivityCreated("MainFunctionFragment", savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		getIUIControlerLifeCycle().onActivityCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtils.onSaveInstanceState("MainFunctionFragment");
		// Despite the key name, the value is the ordinal: 0 for BACKUP, 1 for RESTORE.
		outState.putInt("isBackupSelected", mSelectedFunc.ordinal());
		getIUIControlerLifeCycle().onSaveInstanceState(outState);
	}

	// Start
	@Override
	public void onStart() {
		LogUtils.onStart("MainFunctionFragment");
		super.onStart();
		getIUIControlerLifeCycle().onStart();
	}

	// Resume
	@Override
	public void onResume() {
		LogUtils.onResume("MainFunctionFragment");
		super.onResume();
	}

	// Pause
	@Override
	public void onPause() {
		LogUtils.onPause("MainFunctionFragment");
		super.onPause();
	}

	// Stop
	@Override
	public void onStop() {
		LogUtils.onStop("MainFunctionFragment");
		super.onStop();
		getIUIControlerLifeCycle().onStop();
	}

	// Destroy view
	@Override
	public void onDestroyView() {
		LogUtils.onDestroyView("MainFunctionFragment");
		super.onDestroyView();
	}

	// Destroy
	@Override
	public void onDestroy() {
		LogUtils.onDestroy("MainFunctionFragment");
		super.onDestroy();
	}

	// Detach
	@Override
	public void onDetach() {
		LogUtils.onDetach("MainFunctionFragment");
		super.onDetach();
	}

	@Override
	public void lunchQuickBackup() {
		// ignore repeated launches until the timer clears itself
		if (mTimer == null) {
			mTimer = new Timer();
			// A call at 0 ms starts a backup, and a call at 1000 ms finds mTimer set and does
			// nothing. At 1500 ms the task sends message 0, the handler clears mTimer, and the
			// next call starts another backup.
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			}, 1500);
			
			((MainActivity2)getActivity()).startQuickBackup();
		}
	}

	public void setFunctionSwitchListener(FunctionSwitchListener listener) {
		mFuncSwitchListener = listener;
	}

	public boolean isCurBackupSelected() {
		return mSelectedFunc == Function.BACKUP;
	}

	@Override
	public void switchFunction(Function func) {
		// Reselecting the current function is a no-op. A switch to BACKUP is refused while the
		// activity reports a task or a restore in progress; a switch to RESTORE is never blocked
		// here.
		if (getSelectedFunc() != func ) {
			if (func == Function.BACKUP && (((MainActivity2) getActivity()).isTaskOngoing() || ((MainActivity2) getActivity()).isRestoreOngoing())) {
				return;
			}

			forceSwitchFunction(func);
		}
	}

	@Override
	public void forceSwitchFunction(Function func) {
		setSelectedFunc(func);
		mFuncSwitchListener.onFunctionSwitch(func == Function.BACKUP);
		getIUIControlerFunctionSwitchListener().onFunctionSwitch(
				func == Function.BACKUP);
	}

	@Override
	public void onBackupSizeUpdated(long allAppsSize, long freeSpace,
			int checkedCount) {
		// Sizes and counts from the installed-apps list are passed to the UIControler unchanged.
		getIUIControlerControlPanelUpdateListener().onBackupSizeUpdated(allAppsSize, freeSpace, checkedCount);
	}

	@Override
	public void onLoadStarted() {
		getIUIControlerControlPanelUpdateListener().onLoadStarted();
	}

	@Override
	public void onLoadFinished(boolean haveItem) {
		getIUIControlerControlPanelUpdateListener().onLoadFinished(haveItem);
	}

	private void setSelectedFunc(Function func) {
		mSelectedFunc = func;
	}

	private Function getSelectedFunc() {
		return mSelectedFunc;
	}
	
	private FunctionSwitchListener getIUIControlerFunctionSwitchListener(){
		return mUIControler;
	}
	
	private MyInstalledAppsFragment.ControlPanelUpdateListener getIUIControlerControlPanelUpdateListener(){
		return mUIControler;
	}

	private IFragmentControler getIUIControlerLifeCycle() {
		return mUIControler;
	}
	
	private IQuickBackupFunction getIQuickBackup(){
		return mUIControler;
	}

	@Override
	public void updateQuickBackup(boolean isGoogleAccountExisted) {
		getIQuickBackup().updateQuickBackup(isGoogleAccountExisted);
	}
}
