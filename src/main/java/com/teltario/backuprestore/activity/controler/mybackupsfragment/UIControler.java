/*
 * Drives the My Backups fragment's views. It inflates the layout, wires the file-manager button,
 * the select-all checkbox and the sort view group, and answers the list controller's load events
 * by toggling the progress bar and the empty view. The sort type lives in the sort view group and
 * is saved under "sort" across recreation; sort changes go to the list controller's refreshLoader.
 * A pane controller chosen from the display_pane resource gets the create, activity-created and
 * save-state callbacks after this class has done its own part.
 */
package com.teltario.backuprestore.activity.controler.mybackupsfragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyBackupsFragment;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;
import com.teltario.backuprestore.activity.controler.customview.SortViewGroup;
import com.teltario.backuprestore.activity.controler.mybackupsfragment.pane.PaneControlerType;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;

public class UIControler extends AbstractMyBackupsFragmentControler implements View.OnClickListener,
        IRestoreUIControler {
    // select delete file layout
    private LinearLayout choosedeletefilelayout;
    public CheckBox selectAllFile;
    private PaneControlerType mPaneControler;
    /**
     * The same fragment passed to the base class, kept here to reach its adapter and activity.
     */
    private MyBackupsFragment mBackupsFragment;
    private static final String TAG = "MyBackupsFragmentUIControler";

    public UIControler(MyBackupsFragment fragment) {
        super(fragment);
        this.mBackupsFragment = fragment;
    }

    @Override
    public void onCreated(Bundle savedInstanceState) {
        int pane = getFragment().getResources().getInteger(R.integer.display_pane);
        // Built here because onActivityCreated and onSaveInstanceState call it without a null
        // check.
        mPaneControler = PaneControlerType.create(this, pane);
        getPaneControler().onCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_mybackups, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initView and the sort restore both look up views in the fragment's view, which exists
        // once onCreateView has returned.
        initView();
        if (savedInstanceState != null) {
            // Falls back to sort type 5 when the bundle has no "sort" entry.
            getSortViewGroup().setSortType(savedInstanceState.getInt("sort",
                    5));
        }
        getPaneControler().onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("sort", getSortType());
        getPaneControler().onSaveInstanceState(outState);
    }

    @Override
    @Deprecated
    public void onStart() {
    }

    @Override
    @Deprecated
    public void onStop() {
    }

    @Override
    public void onClick(View v) {
        LogUtils.onClick(TAG, v.toString());
        // The checkbox's state after the click picks the branch. Checked selects all through the
        // activity and reports the adapter's checked count, while unchecked deselects and reports
        // 0. Exceptions while reporting are swallowed, so the selection change still stands.
        switch (v.getId()) {
            case R.id.selectAllFile:

                if(selectAllFile.isChecked()) {
                    getActivity().selectAction(true);
                    try {
                        if ((this.mBackupsFragment != null)
                                && (this.mBackupsFragment.getBackupFilesListAdapter() != null)) {
                            int checkedCount = this.mBackupsFragment.getBackupFilesListAdapter()
                                    .getCheckedCount();
                            ((MainActivity2) this.mBackupsFragment.getActivity())
                                    .update_restore_edit(checkedCount);
                        }
                    } catch (Exception localException) {
                    }

                }
                else {
                    getActivity().selectAction(false);
                    try {
                        if (this.mBackupsFragment != null) {
                            ((MainActivity2) this.mBackupsFragment.getActivity())
                                    .update_restore_edit(0);
                        }
                    } catch (Exception localException) {
                    }

                }
                break;
            case R.id.delete_item_file_manager:
                getActivity().goFileManager();
                break;
            default:
                break;
        }

    }

    @Override
    public void turnOnHeaderParsingProgress(boolean toTurnOn) {
        if (toTurnOn) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    @Override
    public void displayEmptyViewIfNeeded(int arraySize) {
        TextView empty = (TextView) getFragmentView().findViewById(R.id.mybackups_empty);
        // An empty list shows the empty text, turns the restore button off and clears the
        // delete-menu flag. A non-empty list hides the text and sets the flag but leaves the
        // restore button as it is. invalidateOptionsMenu then has the activity rebuild its menu.
        if (arraySize == 0) {
            empty.setVisibility(View.VISIBLE);
            getActivity().setRestoreButton(false);


            GeneralUtils.IS_ENABLE_DELETE_MENU = false;
            Log.e("dana", "editdeleteItem disabled");

        } else {
            empty.setVisibility(View.GONE);
            GeneralUtils.IS_ENABLE_DELETE_MENU = true;
            Log.e("dana", "editdeleteItem enabled");
        }
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void displayDialog(int id,String filePath) {
        // The path is stored first so the list controller knows the dialog's file;
        // restoreGetViewBackupFile and renameRefresh read it.
        getListControler().setViewBackupFile(filePath);
        getActivity().showDialogs(id);
    }

    @Override
    public int getSortType() {
        // Read from the sort view on every call, so the fragment's view must exist.
        return getSortViewGroupInterface().getSortType();
    }

    private void initView() {
        View view = getFragmentView();
        ((TextView) view.findViewById(R.id.mybackups_empty)).setText(R.string.string_empty_view);
        ImageButton button = (ImageButton) view.findViewById(R.id.delete_item_file_manager);
        button.setOnClickListener(this);

        // A sort change re-sorts the loaded list in place rather than reloading it from storage.
        getSortViewGroup().setSortViewListener(new SortViewGroup.SortViewListener() {
            @Override
            public void onSortTypeChanged() {
                getListControler().refreshLoader(getSortType());
            }
        });

        choosedeletefilelayout = (LinearLayout) view.findViewById(R.id.delete_item_file);
        // Restore adapter mode 1 shows the delete bar from the start; showChooseDeleteFileLayout
        // toggles it later.
        if (getActivity().getRestoreAdapterMode() == 1) {
            choosedeletefilelayout.setVisibility(View.VISIBLE);
        } else {
            choosedeletefilelayout.setVisibility(View.GONE);
        }
        // The checkbox is looked up inside the delete bar, not the whole view.
        selectAllFile = (CheckBox) choosedeletefilelayout.findViewById(R.id.selectAllFile);
        selectAllFile.setOnClickListener(this);
    }



    @Override
    public void setCheckAll(boolean check) {

    }
    /**
     * choosedeletefilelayout is found in initView, so it is null before then; the checks make
     * earlier calls do nothing.
     */
    public void showChooseDeleteFileLayout(boolean isshow){
        if(isshow){
            if(choosedeletefilelayout!=null){
                choosedeletefilelayout.setVisibility(View.VISIBLE);
            }

        }else{
            if(choosedeletefilelayout!=null){
                choosedeletefilelayout.setVisibility(View.GONE);
            }

        }
    }

    private void showProgressBar() {
        LogUtils.showLog(TAG, "Turn progress on");
        // The fragment's view must exist when a load starts; hideProgressBar swallows any failure
        // instead.
        ProgressBar progress = ((ProgressBar) getFragment().getView().findViewById(
                R.id.header_parsing_progressBar));
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }

    }

    private void hideProgressBar() {
        LogUtils.showLog(TAG, "Turn progress off");
        try {
            ProgressBar progress = ((ProgressBar) getFragment().getView().findViewById(
                    R.id.header_parsing_progressBar));
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    private View getFragmentView() {
        return getFragment().getView();
    }

    private PaneControlerType getPaneControler() {
        return mPaneControler;
    }

    /**
     * This getter and the next find the same view by id on each call. The concrete type serves
     * setSortType and the listener, and the interface serves reading the sort type.
     */
    private SortViewGroup getSortViewGroup() {
        return (SortViewGroup) getFragmentView().findViewById(R.id.backup_sort_view_group);
    }

    private ISortViewGroup getSortViewGroupInterface() {
        return (ISortViewGroup) getFragmentView().findViewById(R.id.backup_sort_view_group);
    }
}
