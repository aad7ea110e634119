/*
 * Shows installed apps in an expandable list of groups, where each child row gives the app's icon,
 * name, size, last backup time and a selection box. groupList holds each group's title, and
 * childList at the same index holds that group's AppEntry rows. Only groups 0 and 1 keep a
 * select-all flag; tapping a group's box stores the flag and asks MyInstalledAppsFragment to
 * select or deselect that group. Row taps and the uninstall button go through onClick to the
 * fragment. Each app's size is compared with free internal storage so that apps which may not fit
 * are shown in red.
 */
package com.teltario.backuprestore.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.AppEntry;
import com.teltario.backuprestore.activity.MyInstalledAppsFragment;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.text.DateFormat;
import java.util.ArrayList;

public class InstalledAppListAdapter extends BaseExpandableListAdapter implements View.OnClickListener{

	/**
	 * Select-all state for group 0 and group 1; no other group has one.
	 */
	private boolean groupFullCheck0 = false;
	private boolean groupFullCheck1 = false;
	/**
	 * Free space on the internal path, read when the adapter is built and in setData, not on every
	 * bind.
	 */
	private long storage = 0;


	private LayoutInflater inflater = null;
	private ArrayList<String> groupList = null;
	private ArrayList<ArrayList<AppEntry>> childList = null;
	private final Context mContext;

	MyInstalledAppsFragment mFragment;

	public InstalledAppListAdapter(Context context, MyInstalledAppsFragment fragment,
								   ArrayList<String> _groupList,
								   ArrayList<ArrayList<AppEntry>> _childList) {
		super();
		mContext = context;
		mFragment = fragment;

		this.groupList = _groupList;
		this.childList = _childList;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//refresh storage free space
		storage = GeneralUtils.getStorageFreeSpace(GeneralUtils.INTERNAL_PATH);
	}

	/**
	 * Swaps in new lists and both group flags but does not call notifyDataSetChanged, so the
	 * caller must notify the list.
	 */
	public void setData(ArrayList<String> group, ArrayList<ArrayList<AppEntry>> childlist, boolean isCheck0, boolean isCheck1) {
		this.groupList = group;
		this.childList = childlist;
		this.groupFullCheck0 = isCheck0;
		this.groupFullCheck1 = isCheck1;
		//refresh storage free space
		storage = GeneralUtils.getStorageFreeSpace(GeneralUtils.INTERNAL_PATH);
		return;
	}

	/**
	 * Group ids other than 0 and 1 are ignored.
	 */
	public void setGroupFullCheck(int groupid, boolean value) {
		if(groupid == 0){
			groupFullCheck0 = value;
		} 
		if(groupid == 1){
			groupFullCheck1 = value;
		}
		return;
	}

	/**
	 * getChildView tags the row layout with its AppEntry and the uninstall button with the package
	 * name; the package name goes to displayDialog with code 31.
	 */
	@Override
	public void onClick(View srcView) {
		final int id = srcView.getId();
		switch (id) {
			case R.id.relativelayout_item:
				mFragment.onListItemClick(srcView, (AppEntry) srcView.getTag());
				break;
			case R.id.uninstall_button:
				mFragment.displayDialog(31, (String) srcView.getTag());
				break;
			default:
				break;
		}
		return;
	}

	/**
	 * Callbacks for the fragment side: both group flags after a group toggle, and a tapped row
	 * with its entry.
	 */
	public interface OnListItemClickListener {
		void setAllDataCheckState(int groupid, boolean isCheck0, boolean isCheck1);
		void onListItemClick(View view, AppEntry value);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// childList must hold an entry for every group index, or this throws.
		return childList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return  childList.get(groupPosition).get(childPosition);
	}

	/**
	 * Ids are bare positions, so they shift when the data changes, and hasStableIds reports false
	 * to match.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;

	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = convertView;
		// The group layout is inflated without a parent and reused whenever convertView is given.
		if(v == null){
			v = inflater.inflate(R.layout.group_item, null);
		}

		TextView txtView = (TextView)v.findViewById(R.id.installed_app_list_group_text);
		txtView.setText(groupList.get(groupPosition));

		final CheckBox checkgroup = (CheckBox) v.findViewById(R.id.installed_app_list_group_checkbox);
		if(groupPosition == 0 ) {
			checkgroup.setChecked(groupFullCheck0);
		}
		if(groupPosition == 1 ) {
			checkgroup.setChecked(groupFullCheck1);
		}
		// The tag carries the group index to the listener, which is created anew on each bind.
		checkgroup.setTag(groupPosition);

		checkgroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View srcView) {
				// Index of tapped group
				final int groupId = (Integer) srcView.getTag();
				
				// A CheckBox has already toggled when onClick runs, so isChecked is the new state.
				// The flags are updated before setAllDataCheckState, so the fragment receives both
				// current values.
				if(checkgroup.isChecked()){
					mFragment.setCheck(groupId, true);
					if(groupId == 0) {
						groupFullCheck0 = true;
					}
					if(groupId == 1 ) {
						groupFullCheck1 = true;
					}
					mFragment.selectGroupAll(groupId);
					mFragment.setAllDataCheckState(groupId, groupFullCheck0, groupFullCheck1);
				} else {
					mFragment.setCheck(groupId, false);
					if(groupId == 0) {
						groupFullCheck0 = false;
					}
					if(groupId == 1 ) {
						groupFullCheck1 = false;
					}
					mFragment.deSelectGroupAll(groupId);
					mFragment.setAllDataCheckState(groupId, groupFullCheck0, groupFullCheck1); 
				}
			}
		});
		final ImageView arrowView =  (ImageView)v.findViewById(R.id.groupArrow);
		if(isExpanded){
			arrowView.setImageResource(R.drawable.arrow_up);
		} else {
			arrowView.setImageResource(R.drawable.arrow_down);
		}

		return v;
	}

	/**
	 * Only the layout is reused; listeners, tags and texts are reset on every bind so a recycled
	 * row points at its new entry.
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View vi = convertView;
		if(vi == null) {
			final LayoutInflater inflater =
					(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi = inflater.inflate(R.layout.installed_app_item, parent, false);
		}
		final AppEntry item = childList.get(groupPosition).get(childPosition);
		ImageView imgIcon = (ImageView)vi.findViewById(R.id.icon);
		LinearLayout vText = (LinearLayout)vi.findViewById(R.id.relativelayout_item);
		
		vText.setOnClickListener(this);
		vText.setTag(item);

		TextView txtAppName;
		TextView txtSize;
		CheckBox checkSel;
		TextView txtDate;
		ImageButton actionButton;
		txtAppName = (TextView)vi.findViewById(R.id.app_name);
		txtSize = (TextView)vi.findViewById(R.id.installed_list_file_info_view);
		checkSel = (CheckBox) vi.findViewById(R.id.installed_app_app_name_checkbox);
		txtDate = (TextView)vi.findViewById(R.id.installed_list_file_info_right_view);
		actionButton = (ImageButton)vi.findViewById(R.id.uninstall_button);
		actionButton.setOnClickListener(this);
		actionButton.setTag(item.pkgName);

		// An iconId of 0 gets a default drawable; any other id is loaded from the app's own
		// package through the PackageManager.
		if (item.iconId == 0) {
			imgIcon.setImageResource(R.drawable.ic_launcher_contact);
		} else {
			imgIcon.setImageDrawable(mContext.getPackageManager().getDrawable(
					item.pkgName,
					item.iconId, null));
		}

		txtAppName.setText(item.appName);
	
		String replace = mContext.getString(R.string.check_backup);

		// Apps listed in GeneralUtils.mSpecialApps, except the one package excluded here, show the
		// raw byte count with a unit suffix, and all others use getSizeStr. A showingSize of -1
		// keeps the check_backup text.
		if (GeneralUtils.mSpecialApps.containsKey(item.pkgName) && ! item.pkgName.equals("com.teltario.launcher")) {
			if(item.showingSize != -1L ){
				replace = Long.toString(item.showingSize) + mContext.getString(R.string.byte_size);
			}
		}else{
			if(item.showingSize != -1L){
				replace = GeneralUtils.getSizeStr(mContext, item.showingSize);
			}
		}
		txtSize.setText(replace);
		
		
		// Marks the app red when 2.5 times its size exceeds free space. For example, 400 MB needs
		// 1000 MB, so with 800 MB free the row turns red. A size of -1 gives -2, which stays black
		// whenever free space is not negative.
		if((long) (item.showingSize*2.5) > storage){
			txtSize.setTextColor(Color.RED);
			txtAppName.setTextColor(Color.RED);
		}else{
			txtSize.setTextColor(Color.BLACK);
			txtAppName.setTextColor(Color.BLACK);
		}
		
		// A time is shown only for entries being backed up, taken from
		// backupFileInfo.creationDate. Otherwise the field is cleared so a recycled row does not
		// show an old date.
		if (item.isBeingBackup()) {
			final DateFormat shortDateFormat;
			final DateFormat shortTimeFormat;

			shortDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
			shortTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);

			txtDate.setText(shortDateFormat.format(
					item.backupFileInfo.creationDate) + " "
					+ shortTimeFormat.format(
					item.backupFileInfo.creationDate));
		} else {
			txtDate.setText("");
		}
		
		// No listener is set on this box; selection is driven by the row tap routed through
		// onClick.
		checkSel.setChecked(item.isChecked);

		return vi;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
