/*
 * Shows the list of backup files for restore, deletion and renaming. View building, dialogs and
 * the select-all checkbox go to a UIControler; file list, selection and restore-file state go to a
 * ListControler, both built with this fragment. The fragment owns the BackupFilesListAdapter,
 * created in onActivityCreated, which refresh and setDefaultSelected refill from the
 * ListControler's file list while holding the fragment's lock. mIsLoaded is set after
 * onActivityCreated and cleared in onStop, so the ListControler's onStart runs only when the
 * fragment restarts after a stop. Clicks and restore starts are handed to the hosting
 * MainActivity2.
 */
package com.teltario.backuprestore.activity;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.teltario.backuprestore.IActionBarControl;
import com.teltario.backuprestore.R;
import com.teltario.backuprestore.UpdateActionBarListener;
import com.teltario.backuprestore.activity.controler.IFragmentControler;
import com.teltario.backuprestore.activity.controler.IUIControler;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.IRestoreUIControler;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.ListControler;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.UIControler;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.mybackupsinterface.IRestoreFileControler;
import com.teltario.backuprestore.adapter.BackupFilesListAdapter;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;

public class MyBackupsFragment extends ListFragment implements IActionBarControl , IUIControler ,IRestoreFileControler{
	/**
	 * Null until onActivityCreated. setDefaultSelected, deSelectAll, selectAll, isFullChecked and
	 * refresh check for null; onListItemClick, setRestoreProgressBar, displayDialog(int, int) and
	 * updateActionBar must only be called after it exists.
	 */
	BackupFilesListAdapter mAdapter;
	boolean mIsLoaded;
	Context mContext;
	private UpdateActionBarListener mUpdateActionBarListener;

	private final UIControler mUIControler = new UIControler(this);
	private final ListControler mListControler = new ListControler(this);
		
	private int mSortType = 5;
	
	public MyBackupsFragment() {
		
	}
	
	public BackupFilesListAdapter getBackupFilesListAdapter() {
		return mAdapter;
	}

	@Override
	public void onAttach(Activity activity) {
	    LogUtils.onAttach("MyBackupsFragment", activity);
		super.onAttach(activity);
		mContext = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.onCreate("MyBackupsFragment", savedInstanceState);
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// On create and on save, the ListControler is called before the UIControler.
		getIListControlerLifeCycle().onCreated(savedInstanceState);
		getIUIControlerLifeCycle().onCreated(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtils.onSaveInstanceState("MyBackupsFragment");
		
		getIListControlerLifeCycle().onSaveInstanceState(outState);
		getIUIControlerLifeCycle().onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtils.onCreateView("MyBackupsFragment", savedInstanceState);
		return getIUIControlerLifeCycle().onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.onActivityCreated("MyBackupsFragment", savedInstanceState);
		super.onActivityCreated(savedInstanceState);
		
		getIUIControlerLifeCycle().onActivityCreated(savedInstanceState);

		// The adapter is attached before the ListControler's onActivityCreated runs, so
		// getBackupFilesListAdapter returns it by then.
		mAdapter = new BackupFilesListAdapter(mContext, this);
		setListAdapter(mAdapter);
		getIListControlerLifeCycle().onActivityCreated(savedInstanceState);
		
		mIsLoaded = true;

	}

	public void setDefaultSelected() {
		if (mAdapter != null) {

			// Locking on the fragment keeps this and refresh from interleaving setData and
			// notifyDataSetChanged on the same adapter.
			synchronized (this) {
				// set initial state
				mAdapter.setData(getListControler().getBackupFilesList());
				mAdapter.initFirstItemSelected();
				mAdapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onStart() {
		LogUtils.onStart("MyBackupsFragment");
		super.onStart();
		// Skipped on the first start because onActivityCreated set mIsLoaded; true again only
		// after onStop.
		if (!mIsLoaded) {
			getIListControlerLifeCycle().onStart();
		}
	}

	@Override
	public void onPause() {
		LogUtils.onPause("MyBackupsFragment");
		super.onPause();
	}

	@Override
	public void onStop() {
		LogUtils.onStop("MyBackupsFragment");
		super.onStop();
        
		mIsLoaded = false;
		// Loader 0 is torn down on every stop. With mIsLoaded now false, the next onStart hands
		// control to the ListControler.
		getLoaderManager().destroyLoader(0);
	}

	@Override
	public void onDestroyView() {
		LogUtils.onDestroyView("MyBackupsFragment");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		LogUtils.onDestroy("MyBackupsFragment");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		LogUtils.onDetach("MyBackupsFragment");
		super.onDetach();
	}
	

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtils.onCreateOptionsMenu("MyBackupsFragment");
		inflater.inflate(R.menu.restore_option_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.selectItemtoDelete:
			((MainActivity2) getActivity()).goFileManager();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void setRestoreSelectAllState(boolean isTrue) {
		// The box follows isFullChecked, not the argument: one unchecked non-header row leaves it
		// unchecked.
		if (isFullChecked()) {
			mUIControler.selectAllFile.setChecked(true);
		} else {
			mUIControler.selectAllFile.setChecked(false);
		}
	}

	public void onListItemClick(int index, boolean isCheckboxClicked) {

		// Clicks are ignored during a restore. Otherwise the activity gets the file path, a
		// restore-button state that follows whether the checkbox was hit, and a progress bar for
		// that file.
		if (!((MainActivity2) getActivity()).isRestoreOngoing()) {

			BackupFile f = mAdapter.getItem(index);
			((MainActivity2) getActivity()).setFilePath(f.filePath);
			((MainActivity2) getActivity()).setRestoreButton(isCheckboxClicked);

			((MainActivity2) getActivity()).showRestoreProgressBar(f.filePath);
		}
	}

	public void setRestoreProgressBar(int index) {
		// Does the same as a click, but without the ongoing-restore check and always with the
		// restore button enabled.
		BackupFile f = mAdapter.getItem(index);
		((MainActivity2) getActivity()).setFilePath(f.filePath);
		((MainActivity2) getActivity()).setRestoreButton(true);
		((MainActivity2) getActivity()).showRestoreProgressBar(f.filePath);
	}

	public void startRestore(String filePath) {
		// Nothing happens if the ListControler rejects the path. Otherwise: with the debug.monkey
		// system property true, the header is parsed with a fixed string and no prompt; if
		// shouldSkipWarning allows RESTORE, it is parsed with another fixed string; else dialog id
		// 12 is shown.
		if (setFileToRestore(filePath)) {
			if (SystemProperties.getBoolean("debug.monkey", false)) {
				Log.d("MyBackupsFragment", "Monkey is running, skip password input and start restore directly");
				((MainActivity2) getActivity()).parseBackupFileHeader("banana");
			} else if(GeneralUtils.shouldSkipWarning(mContext, GeneralUtils.Function.RESTORE)){
				((MainActivity2) getActivity()).parseBackupFileHeader("123");
			} else {
				((MainActivity2) getActivity()).showDialogs(12);
			}
		}
	}

	public void setChooseVisible(boolean isSetVisible) {
		// Any exception, such as one raised while the UIControler's views are unavailable, is
		// logged rather than thrown.
		try {
			mUIControler.showChooseDeleteFileLayout(isSetVisible);
			mUIControler.selectAllFile.setChecked(false);
		} catch (Exception e) {
			Log.d("MyBackupsFragment", e.getMessage());
		}

	}
	
	public void setSelectAllCheckBoxState(boolean b) {
		mUIControler.selectAllFile.setChecked(b);
	}
	
	// //////////////////////////////////////////
	// Implement IActionBarControl
	// //////////////////////////////////////////
	@Override
	public void deSelectGroupAll(int groupnum) {
	
	}

	@Override
	public void selectGroupAll(int groupnum) {
		
	}

	@Override
	public boolean isGroupFullCheck(int groupnum) {
		return false;
	}

	@Override
	public void deSelectAll() {
		if (mAdapter != null) {
			// Clearing goes through the ListControler first, then resets the adapter's restore
			// checks before redrawing. selectAll below only redraws after the ListControler.
			getIActionBar().deSelectAll();
			mAdapter.initRestoreCheck();
			mAdapter.notifyDataSetChanged();
			
		}
	}

	@Override
	public void selectAll() {
		if (mAdapter != null) {
			getIActionBar().selectAll();
			mAdapter.notifyDataSetChanged();
		}

	}

	public boolean isFullChecked() {
		
		if(mAdapter != null) {
			int total = mAdapter.getCount();
			
			// For rows [header, checked, unchecked], the loop returns false at index 2. An empty
			// list, or a null adapter, counts as fully checked.
			for (int i = 0; i < total; i++) {
				BackupFile f = mAdapter.getItem(i);
				// header rows carry no check state
				if (!f.isHeader && !f.isChecked)
					return false;
			}
				
			return true;
			
		}
		else
			return true;
				
	}

	@Override
	public boolean isHavingItems() {
		return getIActionBar().isHavingItems();
	}

	// //////////////////////////////////////////
	// Implement IUIControler
	// //////////////////////////////////////////
	@Override
	public void turnOnHeaderParsingProgress(boolean toTurnOn) {
		getIUIControler().turnOnHeaderParsingProgress(toTurnOn);
	}

	@Override
	public void displayEmptyViewIfNeeded(int size) {
		getIUIControler().displayEmptyViewIfNeeded(size);
	}

	@Override
	public void setCheckAll(boolean ischeck) {
		getIUIControler().setCheckAll(ischeck);

	}

	public void displayDialog(int dialogId, int pos){
		// Resolves the list position to its file path and reuses the path overload.
		BackupFile f = (BackupFile) mAdapter.getItem(pos);
		displayDialog(dialogId,f.filePath);
	}

	@Override	
	public void displayDialog(int dialogId, String filePath){
		getIUIControler().displayDialog(dialogId,filePath);
	}
	
	

	// //////////////////////////////////////////
	// Implement IRestoreFileControler
	// //////////////////////////////////////////
	@Override
	public int restoreGetSelectedCount() {
		return getIRestoreFileControler().restoreGetSelectedCount();
	}

	@Override
	public String restoreGetToBeDeleteFile() {
		return getIRestoreFileControler().restoreGetToBeDeleteFile();
	}

	@Override
	public String restoreGetViewBackupFile() {
		return getIRestoreFileControler().restoreGetViewBackupFile();
	}

	@Override
	public long restoreGetRestoreFileSize() {
		return getIRestoreFileControler().restoreGetRestoreFileSize();	
	}	

	@Override
	public boolean setFileToRestore(String filePath) {
		return getIRestoreFileControler().setFileToRestore(filePath);
	}

	@Override
	public String getRestoreFile() {
		return getIRestoreFileControler().getRestoreFile();
	}

	
	@Override
	public void deleteSelectedFiles() {
		// The progress indicator is on only for the duration of the delete call, which runs
		// synchronously here.
		turnOnHeaderParsingProgress(true);	
		getIRestoreFileControler().deleteSelectedFiles();
		turnOnHeaderParsingProgress(false);
	}

	@Override
	public void renameRefresh(String newName) {
		getIRestoreFileControler().renameRefresh(newName);
	}
	

	public void setListener(UpdateActionBarListener listener) {
		mUpdateActionBarListener = listener;

	}

	public void updateActionBar() {
		if (mUpdateActionBarListener != null) {
			// With a listener set, onActionBarUpdate fires if any row is checked, else
			// onActionBarFinished. With no listener, nothing happens.
			if (mAdapter.isAnyChecked()) {
				mUpdateActionBarListener.onActionBarUpdate();

			}
			else
				mUpdateActionBarListener.onActionBarFinished();
		}
	}

	public void refresh() {
		if (mAdapter != null) {

			synchronized (this) {
				// set initial state
				mAdapter.setData(getListControler().getBackupFilesList());
				mAdapter.notifyDataSetChanged();
			}
		}
		MainActivity2 mtempActivity = (MainActivity2)this.getActivity();
		// getActivity can be null once detached, so guide flows are dismissed only while an
		// activity and its guide control exist.
		if (mtempActivity != null && mtempActivity.getGuideControl() != null) {
			mtempActivity.getGuideControl().dismissAllFlow();
		}
	}
	
	public IRestoreUIControler getUIControlerInterface(){
		return mUIControler;
	}	
	
	public ListControler getListControler(){
		return mListControler;
	}	
	
	/**
	 * These accessors return the same two controller objects, viewed through the interface each
	 * caller needs.
	 */
	private IFragmentControler getIUIControlerLifeCycle(){
		return mUIControler;
	}	
	private IUIControler getIUIControler(){
		return mUIControler;
	}	
	private IFragmentControler getIListControlerLifeCycle(){
		return mListControler;
	}	
	
	private IRestoreFileControler getIRestoreFileControler(){
		return mListControler;
	}

	private IActionBarControl getIActionBar(){
		return mListControler;
	}		
	public int getSortType() {
		return mSortType;
	}

	public void setSortType(int sortType) {
		this.mSortType = sortType;
	}    

}
