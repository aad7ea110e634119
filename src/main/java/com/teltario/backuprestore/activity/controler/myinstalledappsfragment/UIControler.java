/*
 * Drives the view of the installed-apps backup screen: it inflates the layout, wires the
 * backup-type radio group, the sort header and the select-all checkbox, and keeps select-all and
 * the two group header checkboxes in step with the fragment's per-group check flags. onCreated
 * builds a pane controler from the pane_mode resource. onActivityCreated then sets up the views,
 * restores the sort type saved under "sort" and hands off to that pane controler. Clicks on system
 * apps update group 0 and other clicks update group 1. When the activity has no framework support,
 * only group 0 decides the select-all state in setAllDataCheckState.
 */
package com.teltario.backuprestore.activity.controler.myinstalledappsfragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.activity.controler.customview.ISortViewGroup;
import com.teltario.backuprestore.activity.controler.customview.SortViewGroup;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.myinstalledappsinterface.IBackupTypeControler;
import com.teltario.backuprestore.activity.controler.myinstalledappsfragment.pane.PaneControlerType;
import com.teltario.backuprestore.adapter.InstalledAppListAdapter;
import com.teltario.backuprestore.utils.LogUtils;

public class UIControler extends AbstractMyInstalledAppsFragmentControler
        implements
            RadioGroup.OnCheckedChangeListener,
            IBackupUIControler,
            IBackupTypeControler,
            InstalledAppListAdapter.OnListItemClickListener
{
    /**
     * The check-all field below is filled on first lookup and kept; the group checkbox fields are
     * looked up again on each use.
     */
    private PaneControlerType mPaneControler;
    private CheckBox checkboxall = null;
    /**
     * A lookup for a group whose header row is scrolled off screen stores null here, so these
     * fields can be null between calls.
     */
    private CheckBox checkbox0 = null;
    private CheckBox checkbox1 = null;

    public UIControler(MyInstalledAppsFragment myInstalledAppsFragment)
    {
        super(myInstalledAppsFragment);
    }

    @Override
    public void onCreated(Bundle savedInstanceState)
    {
        // The pane layout number comes from a resource, so it can differ by device configuration;
        // the controler built here is kept for onActivityCreated.
        final int paneMode = getFragment().getResources().getInteger(R.integer.pane_mode);
        mPaneControler = PaneControlerType.create(this, paneMode);
        getPaneControler().onCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.my_installed_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Views and listeners are set up before the saved sort type is applied and before the pane
        // controler runs.
        initView();

        // On first creation there is no bundle and the sort view keeps its own default; on
        // recreation the value stored by onSaveInstanceState comes back, or 0 if the key is
        // missing.
        if(savedInstanceState != null)
        {
            getSortViewGroup().setSortType(savedInstanceState.getInt("sort", 0));
        }

        // This uses the controler made in onCreated, so it depends on the fragment calling
        // onCreated before onActivityCreated.
        getPaneControler().onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The key must match the "sort" key read back in onActivityCreated.
        outState.putInt("sort", getSortType());
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onStart()
    {
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public void onStop()
    {
    }

    @Override
    public int getSortType()
    {
        return getSortViewGroupInterface().getSortType();
    }

    @Override
    public void turnOnHeaderParsingProgress(boolean toTurnOn)
    {
        // The spinner and the empty-list frame are shown in turn: while parsing, the spinner shows
        // and the empty list is hidden, and the reverse once parsing is turned off.
        if(toTurnOn)
        {
            showProgressBar();
        }
        else
        {
            hideProgressBar();
        }
    }

    @Override
    public void setCheckAll(boolean ischeck){
        // The lookup is cached after the first hit; if the view is not there yet the field stays
        // null, the call does nothing, and the next call tries again.
        if (checkboxall == null){
            checkboxall = (CheckBox) getFragmentView().findViewById(R.id.check_all_check);
        }
        if (checkboxall != null){
            checkboxall.setChecked(ischeck);
        }
    }
    @Override
    public void displayEmptyViewIfNeeded(int size)
    {
        TextView emptyText = (TextView)getFragmentView().findViewById(R.id.installed_app_error_message);
        TextView listHeader = (TextView)getFragmentView().findViewById(R.id.installed_app_select_all_TV);
        // A size of 0 or less shows the error text and hides the select-all header; any positive
        // count does the reverse.
        if(size > 0)
        {
            emptyText.setVisibility(View.GONE);
            listHeader.setVisibility(View.VISIBLE);
        }
        else
        {
            emptyText.setVisibility(View.VISIBLE);
            listHeader.setVisibility(View.GONE);
        }
    }
    /**
     * Works on the list's second visible child, not on a group position: if that row has a group
     * checkbox it is enabled for isCheck, and the title turns semi-transparent white, or grey when
     * isCheck is false. With fewer than two visible rows nothing changes.
     */
    public void checkInstalledAppListStatus(boolean isCheck){
        ExpandableListView fullview = (ExpandableListView)getFragmentView().findViewById(android.R.id.list);
        View groupview1 = fullview.getChildAt(1);
        if (groupview1 !=null){
            checkbox1 = (CheckBox)groupview1.findViewById(R.id.installed_app_list_group_checkbox);
            if (checkbox1 != null){
                checkbox1.setEnabled(isCheck);
            }
            TextView mTextView = (TextView)groupview1.findViewById(R.id.installed_app_list_group_text);
            if (mTextView != null){
                if (isCheck){
                    mTextView.setTextColor(getActivity().getResources().getColor(R.color.white_50_transparent));
                }else{
                    mTextView.setTextColor(Color.GRAY);
                }
            }
        }
    }

    @Override
    public void displayDialog(int id, String pkg)
    {
        // The package is stored before the activity shows dialog id, so it is already set when
        // that dialog opens.
        getListControler().setViewAppInfoPkg(pkg);
        getActivity().showDialogs(id);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Only the data_only button counts as data-only; any other id, including -1 when the group
        // is cleared, gives false.
        final boolean checked = checkedId == R.id.data_only;
        getFragment().onBackupTypeChanged(checked);
    }

    @Override
    public void onBackupTypeChanged(boolean dataOnly)
    {
        final View instructionV = getFragmentView();

        // When the fragment has no view yet, or no longer has one, getView returns null and the
        // instruction text is left as it was.
        if(!dataOnly)
        {
            if(instructionV != null)
            {
                ((TextView)instructionV.findViewById(R.id.instruction)).setText(R.string.backup_instruction);
            }
        }
        else
        {
            if(instructionV != null)
            {
                ((TextView)instructionV.findViewById(R.id.instruction)).setText(R.string.data_only_backup_instruction);
            }
        }
    }

    @Override
    public void setAllDataCheckState(int groupid, boolean groupFullCheck0, boolean groupFullCheck1)
    {
        try
        {
            // Group header checkboxes are looked up for groups 0 and 1 on each call. A group not on
            // screen leaves its checkbox null, which throws below and goes to the catch.
            ExpandableListView fullview = (ExpandableListView)getFragmentView().findViewById(android.R.id.list);
            checkbox0 = findGroupCheckbox(fullview, 0);
            checkbox1 = findGroupCheckbox(fullview, 1);
            if (checkboxall == null){
                checkboxall = (CheckBox) getFragmentView().findViewById(R.id.check_all_check);
            }
            // Without framework support only group 0 counts, so select-all copies checkbox0; with
            // it, both headers must be checked before select-all is set.
            if(!((MainActivity2)getActivity()).hasFrameworkSupport)
            {
                if(checkbox0.isChecked())
                {
                    checkboxall.setChecked(true);
                }
                else
                {
                    checkboxall.setChecked(false);
                }

            }
            else
            {
                if(checkbox0.isChecked()
                        &&
                        checkbox1.isChecked())
                {
                    checkboxall.setChecked(true);
                }
                else
                {
                    checkboxall.setChecked(false);
                }
            }
        }
        catch(Exception e)
        {
            // Reached when a header checkbox was not found. For example, with framework support
            // and group 1 scrolled off, checkbox1 is null and isChecked throws. The caller's flags
            // then decide: true and true checks select-all, and any false unchecks it.
            e.printStackTrace();
            if(groupFullCheck0 && groupFullCheck1)
            {
                if (checkboxall!=null){
                    checkboxall.setChecked(true);
                }
            }
            else
            {
                if (checkboxall!=null){
                checkboxall.setChecked(false);}
            }
        }
    }

    @Override
    public void onListItemClick(View v, AppEntry appEntry)
    {
        // The row's own checkbox flips first; the steps below then sync the group header, the
        // fragment's group flags and select-all from isGroupFullCheck.
        final CheckBox check = (CheckBox)v.findViewById(R.id.installed_app_app_name_checkbox);
        check.setChecked(!check.isChecked());

        try
        {
            ExpandableListView fullview = (ExpandableListView)getFragmentView().findViewById(android.R.id.list);
            checkbox0 = findGroupCheckbox(fullview, 0);
            checkbox1 = findGroupCheckbox(fullview, 1);
            if (checkboxall == null){
                checkboxall = (CheckBox) getFragmentView().findViewById(R.id.check_all_check);
            }

            // Each branch copies its group's full flag to the header checkbox and to the
            // fragment's setCheck and setGroupFullCheck, all with the same value.
            if(appEntry.isSystemApp)
            {
                if(getFragment().isGroupFullCheck(0))
                {
                    if (checkbox0!=null){
                    checkbox0.setChecked(true);}
                    getFragment().setCheck(0, true);
                    getFragment().setGroupFullCheck(0, true);
                    // Select-all is only ever set true here; with framework support and group 1
                    // not full, it keeps whatever state it had.
                    if(!((MainActivity2)getActivity()).hasFrameworkSupport)
                    {
                        if (checkboxall!=null){
                             checkboxall.setChecked(true);}
                    }
                    else
                    {
                        if(getFragment().isGroupFullCheck(1))
                        {
                            if (checkboxall!=null){
                                 checkboxall.setChecked(true);}
                            
                        }
                    }
                }
                else
                {
                    // A group that is not full always clears select-all, whichever group it is.
                    if (checkbox0!=null){
                    checkbox0.setChecked(false);}
                    getFragment().setCheck(0, false);
                    getFragment().setGroupFullCheck(0, false);
                    if (checkboxall!=null){
                         checkboxall.setChecked(false);}
                    
                }
            }
            else
            {
                if(getFragment().isGroupFullCheck(1))
                {
                    if (checkbox1!=null){
                    checkbox1.setChecked(true);}
                    getFragment().setCheck(1, true);
                    getFragment().setGroupFullCheck(1, true);
                    // A full group 1 checks select-all only when group 0 is full too; this branch
                    // does not read hasFrameworkSupport.
                    if(getFragment().isGroupFullCheck(0))
                    {
                        checkboxall.setChecked(true);
                    }
                }
                else
                {
                    if (checkbox1!=null){
                    checkbox1.setChecked(false);}
                    getFragment().setCheck(1, false);
                    getFragment().setGroupFullCheck(1, false);
                    if (checkboxall!=null){
                         checkboxall.setChecked(false);}
                    
                }
            }
        }
        catch(Exception e)
        {
            // Any failure in the sync is printed and swallowed, and the row toggle above stays in
            // effect.
            e.printStackTrace();
        }
    }

    private void initView()
    {
        final View view = getFragmentView();
        RadioGroup backupContentType = (RadioGroup)view.findViewById(R.id.premium_options);
        backupContentType.setOnCheckedChangeListener(this);
        ((ProgressBar)view.findViewById(R.id.parse_header_waiting)).setVisibility(View.VISIBLE);
        TextView view1 = (TextView)view.findViewById(R.id.installed_app_error_message);

        // A sort change has the fragment call refreshLoader, which rebuilds the list in the new
        // order.
        getSortViewGroup().setSortViewListener(new SortViewGroup.SortViewListener()
        {

            @Override
            public void onSortTypeChanged()
            {
                getFragment().refreshLoader();

            }

        });
        final CheckBox selectAll = (CheckBox)view.findViewById(R.id.check_all_check);
        // A click listener, not a checked-change listener: it fires only on user taps, so the
        // setChecked calls elsewhere in this class change the box without calling selectBackupAll.
        selectAll.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if(selectAll.isChecked())
                {
                    ((MainActivity2)getActivity()).selectBackupAll(true);

                }
                else
                {
                    ((MainActivity2)getActivity()).selectBackupAll(false);
                }
            }
        });
    }

    private void showProgressBar()
    {
        LogUtils.showLog("MyInstalledAppsFragmentUIControler", "Turn progress on");
        // hide empty list
        ((ProgressBar)getFragment().getView().findViewById(R.id.parse_header_waiting)).setVisibility(View.VISIBLE);
        ((FrameLayout)this.getFragmentView().findViewById(R.id.empty_list)).setVisibility(View.GONE);
    }

    private void hideProgressBar()
    {
        LogUtils.showLog("MyInstalledAppsFragmentUIControler", "Turn progress off");
        ((ProgressBar)getFragment().getView().findViewById(R.id.parse_header_waiting)).setVisibility(View.GONE);
        ((FrameLayout)this.getFragmentView().findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
    }

    private View getFragmentView()
    {
        return this.getFragment().getView();
    }

    private CheckBox findGroupCheckbox(ExpandableListView list, int group)
    {
        // List children are only the rows on screen, so the group's flat position is offset by the
        // first visible position. For example, group 1 at flat position 5 with first visible
        // position 3 maps to child 2. An off-screen group gives a null child and so a null result.
        final int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        final View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        return row == null ? null : (CheckBox)row.findViewById(R.id.installed_app_list_group_checkbox);
    }

    private PaneControlerType getPaneControler()
    {
        return mPaneControler;
    }

    private SortViewGroup getSortViewGroup()
    {
        // The header is looked up on every call, so the fragment view must already exist;
        // getSortViewGroupInterface below finds the same view but casts it to the interface type.
        return (SortViewGroup)getFragmentView().findViewById(R.id.backup_list_list_header_sort_view);
    }

    private ISortViewGroup getSortViewGroupInterface()
    {
        return (ISortViewGroup)getFragmentView().findViewById(R.id.backup_list_list_header_sort_view);
    }
}
