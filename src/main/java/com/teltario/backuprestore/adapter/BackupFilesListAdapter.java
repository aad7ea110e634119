/*
 * Lists backup files under header rows and tracks which files are picked for restore, either as a
 * single choice with radio buttons or as several with check boxes. getView binds each row and
 * wires its check box, radio button and action button back to onClick. onClick updates each
 * BackupFile's isChecked flag and reports to the owning MyBackupsFragment or its activity. The
 * single-choice positions and the mode live in static fields, so every instance of the adapter
 * shares them. The action button opens a popup menu whose rename and delete items pass the row
 * position to the fragment's dialog.
 */
package com.teltario.backuprestore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.BackupFile;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.activity.MyBackupsFragment;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.text.DateFormat;
import java.util.List;

public class BackupFilesListAdapter extends ArrayAdapter<BackupFile> implements View.OnClickListener {
	private final Context mContext;


	PopupMenuByPos mPopupMenu;
	MyBackupsFragment mFragment;
	
	/**
	 * Position of the radio-selected row; 1 is the first file when position 0 is a header.
	 */
	private static int curCheckedPos = 1;
	/**
	 * Previously selected position, which the radio handler uses to uncheck the old row when
	 * another row is chosen.
	 */
	private static int lastCheckedPos = 1;

	/**
	 * These refer to the check box and radio button of the row last bound in getView, not of every
	 * row.
	 */
	private RadioButton radiobtn;
	private CheckBox box;
	/**
	 * getView treats -1 the same as 0 and writes 0 back, so -1 lasts only until the first file row
	 * is bound.
	 */
	private static int adapterMode = 0; // 0: single selection with radio buttons, otherwise check boxes

	/**
	 * Sets both positions, so the next radio tap on another row unchecks this one.
	 */
	public void setRestoreItem(int pos) {
		curCheckedPos = pos;
		lastCheckedPos = pos;
		return;
	}
	public int getRestoreItem() {
		return curCheckedPos;
	}
	public void setAdapterMode(int mode) {
		adapterMode = mode;
	}
	public int getAdapterMode() {
		return adapterMode;
	}

	/**
	 * Acts only on box and radiobtn, the last bound row's widgets; other rows take up the mode
	 * when getView rebinds them.
	 */
	public void setRadioButtonVisible() {
		if (adapterMode == 0 ) {
			if (box != null) {
				box.setVisibility(View.GONE);
			}
			if (radiobtn != null) {
				radiobtn.setVisibility(View.VISIBLE);
			}
		} else {
			if (box != null) {
				box.setVisibility(View.VISIBLE);
			}
			if (radiobtn != null) {
				radiobtn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Resets to position 1, the first row after the leading header.
	 */
	public void initRestoreCheck() {
		curCheckedPos = 1;
		lastCheckedPos = 1;
		return;
	}

	public BackupFilesListAdapter(Context context, MyBackupsFragment fragment) {
		super(context, 0);
		mContext = context;
		mFragment = fragment;
	}
	/**
	 * Returning false makes the list consult isEnabled for each row, which is how header rows
	 * become unclickable.
	 */
	@Override
	public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isHeader;
    }

	/**
	 * Replaces all rows; a null list leaves the adapter empty.
	 */
	public void setData(List<BackupFile> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	/**
	 * A Boolean tag marks each view as a header (true) or a file row (false), and convertView is
	 * reused only when it is the same kind as the item. For example, a recycled file row offered
	 * for a header is discarded and a header layout is inflated instead.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vi = null;
		BackupFile item = getItem(position);
		
		
		if (convertView == null) {
			if (item.isHeader) {
				vi = inflater.inflate(R.layout.backup_files_list_header, parent, false);
				vi.setTag(true);
			} else {
				vi = inflater.inflate(R.layout.backup_files_list_item, parent, false);
				vi.setTag(false);
			}
		} else {
			if (item.isHeader) {
				if((Boolean)convertView.getTag() == false){
					vi = inflater.inflate(R.layout.backup_files_list_header, parent, false);
					vi.setTag(true);
				} else {
					vi = convertView;
				}
			} else {
				if((Boolean)convertView.getTag() == true){
					vi = inflater.inflate(R.layout.backup_files_list_item, parent, false);
					vi.setTag(false);
				} else {
					vi = convertView;
				}
			}
		}

		TextView files_text = (TextView) vi.findViewById(R.id.list_file_text_view);
		
		files_text.setText(item.fileName);

		// Only file rows have the size, date, selection and action widgets; headers show just the
		// name.
		if (!item.isHeader) {
			TextView filesize_text = (TextView) vi.findViewById(R.id.list_file_info_view);
			box = (CheckBox) vi.findViewById(R.id.restore_file_checkbox);
			
			box.setChecked(item.isChecked);
			// The position is stored as the tag so that onClick can find the row's BackupFile.
			box.setTag(position);
			box.setOnClickListener(this);

			radiobtn = (RadioButton) vi.findViewById(R.id.restore_file_radiobtn); 
			if (radiobtn != null) {
				radiobtn.setChecked(item.isChecked);
				radiobtn.setTag(position);
				radiobtn.setOnClickListener(this);
			}
			if ((adapterMode == 0) || (adapterMode == -1)) {
				box.setVisibility(View.GONE);
				if (radiobtn != null) {
					radiobtn.setVisibility(View.VISIBLE);
				}
				adapterMode = 0;
			} else {
				box.setVisibility(View.VISIBLE);
				if (radiobtn != null) {
					radiobtn.setVisibility(View.GONE);
				}
			}

			View optionView = vi.findViewById(R.id.backup_files_action_button);
			optionView.setTag(position);

			optionView.setOnClickListener(this);

			// notifyDataSetChanged rebinds the rows, so an open popup is rebuilt on the fresh
			// action button of the row it belongs to.
			if (mPopupMenu != null && position == mPopupMenu.getAnchorPos()) {
				// re-attach the open popup menu to this row's action button
				setupPopupMenu(optionView);
			}

			final DateFormat shortDateFormat;
			final DateFormat shortTimeFormat;

			shortDateFormat = android.text.format.DateFormat.getDateFormat(mContext);
			shortTimeFormat = android.text.format.DateFormat.getTimeFormat(mContext);
			
			TextView date_time_text = (TextView) vi.findViewById(R.id.list_file_time_view);

			// Date and time follow the device's locale and its 12/24-hour setting.
			date_time_text.setText(shortDateFormat.format(item.fileTimeStamp) + " " + shortTimeFormat.format(item.fileTimeStamp));

			filesize_text.setText(GeneralUtils.getSizeStr(mContext, item.fileSize));

		}
		return vi;
	}
	/**
	 * If nothing is checked and at least one row follows the header, this checks position 1,
	 * records it as the restore item and passes 1 to setRestoreProgressBar.
	 */
	public void initFirstItemSelected() {
		if (getCount() > 1) { // Account for header
			if (!isAnyChecked()) {
				BackupFile item = getItem(1);
				item.isChecked = true; // Pick the first item
				setRestoreItem(1);
				notifyDataSetChanged();
				mFragment.setRestoreProgressBar(1);
			}
		}
		return;
	}
	/**
	 * Reads the row at the static curCheckedPos, which may have been set through another instance,
	 * so that position must lie within the current list.
	 */
	public String getInitFirstFilePath() {
		if (getCount() > 1) {
			BackupFile item = getItem(curCheckedPos);
			return item.filePath;
		}
		return null;
	}

	/**
	 * Dispatches on the clicked view's id; the row position comes from the tag set in getView.
	 */
	@Override
	public void onClick(View srcView) {
		final int id = srcView.getId();
		switch (id) {
			case R.id.restore_file_checkbox: {
				final BackupFile enclosingRow =
						getItem((Integer)srcView.getTag());
				// Multi-select toggles the row freely. The select-all state is set false while
				// fewer rows are checked than getCount() and true when the two are equal.
				enclosingRow.isChecked = !enclosingRow.isChecked;
				if (getCheckedCount() < getCount()) {
					mFragment.setRestoreSelectAllState(false);
				} else if (getCheckedCount() == getCount()) {
					mFragment.setRestoreSelectAllState(true);
				}

				try {
					// A failed cast to MainActivity2 also lands in the catch, and the list is
					// still redrawn afterwards.
					final int count = getCheckedCount();
					if (mFragment != null)
						((MainActivity2) mFragment.getActivity()).update_restore_edit(count);
				} catch (Exception e) {
					// Ignore failures while updating the activity
				}
				notifyDataSetChanged();
				break;
			}
			case R.id.restore_file_radiobtn: {
				final int curpos = (Integer)srcView.getTag();
				final BackupFile enclosingRow = getItem(curpos);
				// In single-choice mode every branch leaves the tapped row checked and moves
				// curCheckedPos to it. The old row is unchecked only when the tapped row was
				// unchecked and is not the current one. Example: with 1 selected, tapping 3 sets
				// lastCheckedPos to 1, unchecks row 1 and sets curCheckedPos to 3.
				if (adapterMode == 0) {
					if (enclosingRow.isChecked) { 
						enclosingRow.isChecked = true;
						lastCheckedPos = curCheckedPos;
						curCheckedPos = curpos;
					} else {
						if (curCheckedPos == curpos ) {
							enclosingRow.isChecked = true;
							lastCheckedPos = curCheckedPos;
							curCheckedPos = curpos;
						} else if ( curCheckedPos != curpos) {
							enclosingRow.isChecked = true;
							lastCheckedPos = curCheckedPos;
							BackupFile lastItem = getItem(lastCheckedPos);
							lastItem.isChecked = false;

							curCheckedPos = curpos;
						}
					}
				}
				notifyDataSetChanged();
				// The fragment is told in every mode, with the row's flag as it stands after the
				// update.
				mFragment.onListItemClick(curpos, enclosingRow.isChecked);
				break;
			}
			case R.id.backup_files_action_button: {
				onPopupActionButtonClick(srcView);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Selections are cleared and the action bar refreshed before the menu opens.
	 */
	public void onPopupActionButtonClick(View view) {
		// Deselect items
		mFragment.deSelectAll();
		// Update number of items selected in action bar
		mFragment.updateActionBar();

		setupPopupMenu(view);
	}

	/**
	 * At most one popup exists at a time: any open one is dismissed before a new one is built for
	 * anchorView.
	 */
	private void setupPopupMenu(View anchorView) {
		if (mPopupMenu != null) {
			// dismiss popup menu if it's already displaying
			mPopupMenu.dismiss();
		}

		// PopupMenu that remembers the list position of its anchor
		mPopupMenu = new PopupMenuByPos(anchorView.getContext(), anchorView, (Integer) anchorView.getTag());
		final MenuInflater menuInflater = mPopupMenu.getMenuInflater();
		menuInflater.inflate(R.menu.backup_file_popup_menu, mPopupMenu.getMenu());

		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				// Rename passes code 34 and delete passes code 35 to displayDialog, each with the
				// anchor's row position. Any other item returns false, so it is not consumed.
				switch (item.getItemId()) {
				case R.id.backup_file_rename:
					mFragment.displayDialog(34,
							(Integer) anchorView.getTag());
					return true;
				case R.id.backup_file_delete:
					mFragment.displayDialog(35,
							(Integer) anchorView.getTag());
					return true;
				default:
					return false;
				}
			}
		});
		// Clearing the field on dismiss stops getView from re-attaching a menu that has closed.
		mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
			public void onDismiss(PopupMenu menu) {
				mPopupMenu.dismiss();
				mPopupMenu = null;
			}
		});
		mPopupMenu.show();
	}

	/**
	 * Header rows never count, so the result ranges from 0 to the number of file rows.
	 */
	public int getCheckedCount() {
		int count = 0;

		if (getCount() > 0) {
			for (int i = 0; i < getCount(); i++) {
				final BackupFile item = getItem(i);
				count += !item.isHeader && item.isChecked ? 1 : 0;
			}
		}

		return count;
	}

	/**
	 * Includes header rows, unlike getCheckedCount.
	 */
	public int getNumber() {
		int num = 0;

		num=getCount();

		return num;
	}

	public boolean isAnyChecked() {
		return getCheckedCount() != 0;
	}

	/**
	 * PopupMenu that stores the position (list item num) of the row
	 * it was opened for, so we know which file to apply the action to.
	 */
	private class PopupMenuByPos extends PopupMenu {
		/**
		 * List position of the row whose action button opened this menu.
		 */
		int pos;

		public PopupMenuByPos(Context context, View anchor, int position) {
			super(context, anchor);
			this.pos = position;
		}

		public int getAnchorPos() {
			return this.pos;
		}
	}
}
