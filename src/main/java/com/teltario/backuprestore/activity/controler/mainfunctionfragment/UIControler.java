/*
 * Drives the main function fragment's view: a backup tab, a restore tab, a quick-backup entry and
 * a space-statistics panel with a size bar. Clicks on these only call into the fragment through
 * IForUserFunction, while onFunctionSwitch, onBackupSizeUpdated and the load events restyle the
 * tabs, redraw the bar or enable the quick-backup entry. Calls must come in order: onCreated
 * builds the pane controller, onCreateView inflates the layout, and onActivityCreated and every
 * later update look views up through the fragment's view, so that view must already be in place.
 */
package com.teltario.backuprestore.activity.controler.mainfunctionfragment;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainFunctionFragment;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.mainfunctioninterface.IForUserFunction;
import com.teltario.backuprestore.activity.controler.mainfunctionfragment.pane.PaneControlerType;
import com.teltario.backuprestore.utils.GeneralUtils;
import com.teltario.backuprestore.utils.LogUtils;

public class UIControler extends AbstractMainFunctionFragmentControler implements View.OnClickListener, IMainFunctionUIControler {
	/**
	 * Chosen in onCreated from the use_pane integer; onActivityCreated dereferences it, so
	 * onCreated must run first.
	 */
	private PaneControlerType mPaneControler;

	public UIControler(MainFunctionFragment fragment) {
		super(fragment);
	}

	@Override
	public void onCreated(Bundle savedInstanceState) {
		// Read from resources, so the value can differ by device configuration.
		final int usePane = getFragment().getResources().getInteger(R.integer.use_pane);
		mPaneControler = PaneControlerType.create(this, usePane);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_function_fragment, null);
		// associate UI objects
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.backupTab = (LinearLayout)v.findViewById(R.id.backup_tab);
		viewHolder.backupTabText = (TextView)v.findViewById(R.id.backup_tab_text);
		viewHolder.backupTabLine = v.findViewById(R.id.backup_tab_line);
		viewHolder.restoreTab = (LinearLayout)v.findViewById(R.id.restore_tab);
		viewHolder.restoreTabText = (TextView)v.findViewById(R.id.restore_tab_text);
		viewHolder.restoreTabLine = v.findViewById(R.id.restore_tab_line);

		viewHolder.backupTab.setOnClickListener(this);
		// The same holder is tagged on both tabs, so updateUI can fetch it from whichever tab it
		// looks up.
		viewHolder.backupTab.setTag(viewHolder);
		viewHolder.restoreTab.setOnClickListener(this);
		viewHolder.restoreTab.setTag(viewHolder);

		final View quickBackup = v.findViewById(R.id.quick_backup);
		quickBackup.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Draws an empty starting state: size 0 and 0 selected give a zero-width white bar until
		// the first size update arrives.
		updateBackupSize(0, 2147483648L, 0);
		// Styles the tabs to match the fragment's current function before the pane controller sets
		// up.
		updateUI(getFragment().isCurBackupSelected());
		getPaneControler().onActivityCreated(savedInstanceState);
	}

	/**
	 * Does nothing; this hook and the next two only satisfy IFragmentControler.
	 */
	@Deprecated
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Deprecated
	@Override
	public void onStart() {
	}

	@Deprecated
	@Override
	public void onStop() {
	}

	@Override
	public void onFunctionSwitch(boolean switchToBackup) {
		updateUI(switchToBackup);
	}

	private void updateUI(boolean switchToBackup) {
		final Resources r = getContext().getResources();
		// getDimension returns pixels, hence COMPLEX_UNIT_PX below; the int casts drop any
		// fraction.
		final float SELECTED_TEXT_SIZE = r.getDimension(R.dimen.tab_selected_text_size);
		final int SELECTED_TEXT_MARGIN_BOTTOM = (int)r.getDimension(R.dimen.tab_selected_text_margin_bottom);
		final int SELECTED_LINE_MARGIN_LEFT = (int)r.getDimension(R.dimen.tab_selected_line_margin_left);
		final int SELECTED_LINE_HEIGHT = (int)r.getDimension(R.dimen.tab_selected_line_height);
		final float DESELECTED_TEXT_SIZE = r.getDimension(R.dimen.tab_deselected_text_size);
		final int DESELECTED_TEXT_MARGIN_BOTTOM = (int)r.getDimension(R.dimen.tab_deselected_text_margin_bottom);
		final int DESELECTED_LINE_MARGIN_LEFT = (int)r.getDimension(R.dimen.tab_deselected_line_margin_left);
		final int DESELECTED_LINE_HEIGHT = (int)r.getDimension(R.dimen.tab_deselected_line_height);

		// The two branches mirror each other: the chosen tab gets the selected text size, margins,
		// line drawable and line height, the other tab the deselected ones; the statistics panel
		// is shown only for backup.
		if (switchToBackup) {
			View v = getView().findViewById(R.id.backup_tab);
			ViewHolder holder = (ViewHolder)v.getTag();
			holder.backupTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SELECTED_TEXT_SIZE);
			((ViewGroup.MarginLayoutParams)holder.backupTabText.getLayoutParams()).bottomMargin = SELECTED_TEXT_MARGIN_BOTTOM;
			holder.backupTabLine.setBackgroundResource(R.drawable.backup_button_long);
			((ViewGroup.MarginLayoutParams)holder.backupTabLine.getLayoutParams()).leftMargin = SELECTED_LINE_MARGIN_LEFT;
			holder.backupTabLine.getLayoutParams().height = SELECTED_LINE_HEIGHT;

			holder.restoreTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DESELECTED_TEXT_SIZE);
			((ViewGroup.MarginLayoutParams)holder.restoreTabText.getLayoutParams()).bottomMargin = DESELECTED_TEXT_MARGIN_BOTTOM;
			holder.restoreTabLine.setBackgroundResource(R.drawable.function_tab_deselected_line);
			((ViewGroup.MarginLayoutParams)holder.restoreTabLine.getLayoutParams()).leftMargin = DESELECTED_LINE_MARGIN_LEFT;
			holder.restoreTabLine.getLayoutParams().height = DESELECTED_LINE_HEIGHT;

			getView().findViewById(R.id.space_statistics).setVisibility(View.VISIBLE);
		} else {
			View v = getView().findViewById(R.id.restore_tab);
			ViewHolder holder = (ViewHolder)v.getTag();
			holder.backupTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DESELECTED_TEXT_SIZE);
			((ViewGroup.MarginLayoutParams)holder.backupTabText.getLayoutParams()).bottomMargin = DESELECTED_TEXT_MARGIN_BOTTOM;
			holder.backupTabLine.setBackgroundResource(R.drawable.function_tab_deselected_line);
			((ViewGroup.MarginLayoutParams)holder.backupTabLine.getLayoutParams()).leftMargin = DESELECTED_LINE_MARGIN_LEFT;
			holder.backupTabLine.getLayoutParams().height = DESELECTED_LINE_HEIGHT;

			holder.restoreTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SELECTED_TEXT_SIZE);
			((ViewGroup.MarginLayoutParams)holder.restoreTabText.getLayoutParams()).bottomMargin = SELECTED_TEXT_MARGIN_BOTTOM;
			holder.restoreTabLine.setBackgroundResource(R.drawable.backup_button_long);
			((ViewGroup.MarginLayoutParams)holder.restoreTabLine.getLayoutParams()).leftMargin = SELECTED_LINE_MARGIN_LEFT;
			holder.restoreTabLine.getLayoutParams().height = SELECTED_LINE_HEIGHT;

			getView().findViewById(R.id.space_statistics).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		LogUtils.onClick(TAG, v.toString());

		// Each case only forwards a request to the fragment; nothing is restyled here.
		switch (v.getId()) {
			case R.id.backup_tab:
				getForUserFunctionInterface().switchFunction(MainFunctionFragment.Function.BACKUP);
				break;
			case R.id.restore_tab:
				getForUserFunctionInterface().switchFunction(MainFunctionFragment.Function.RESTORE);
				break;

			case R.id.quick_backup:
				getForUserFunctionInterface().lunchQuickBackup();
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackupSizeUpdated(long backupSize, long backupMaxSize, int selectedCount) {
		updateBackupSize(backupSize, backupMaxSize, selectedCount);
	}

	@Override
	public void onLoadStarted() {
		// The quick-backup entry is disabled while a load runs and enabled again only if the load
		// finds something to back up.
		updateQuickBackup(false);
	}

	@Override
	public void onLoadFinished(boolean hasItemToBackup) {
		updateQuickBackup(hasItemToBackup);
	}

	@Override
	public void updateQuickBackup(boolean hasItemToBackup) {
		final View view = getView().findViewById(R.id.quick_backup);
		final TextView title = (TextView)getView().findViewById(R.id.title);
		final TextView subtitle = (TextView)getView().findViewById(R.id.subTitle);
		final ImageView icon = (ImageView)getView().findViewById(R.id.icon);
		final Resources r = getFragment().getResources();
		// Nothing changes while the entry is hidden, so it keeps its earlier enabled state and
		// colors if it is shown later.
		if (view.getVisibility() == View.VISIBLE) {
			view.setEnabled(hasItemToBackup);
			icon.setEnabled(hasItemToBackup);
			if (hasItemToBackup) {
				final int enableColor = r.getColor(R.color.function_tab_selected_text_color);
				title.setTextColor(enableColor);
				subtitle.setTextColor(enableColor);
			} else {
				final int disableColor = r.getColor(R.color.function_tab_deselected_text_color);
				title.setTextColor(disableColor);
				subtitle.setTextColor(disableColor);
			}
		}
	}

	private View getView() {
		return getFragment().getView();
	}

	private PaneControlerType getPaneControler() {
		return mPaneControler;
	}

	/**
	 * The fragment itself serves as the IForUserFunction target.
	 */
	private IForUserFunction getForUserFunctionInterface() {
		return getFragment();
	}

	/**
	 * Fills the statistics panel: the size text as size / max via GeneralUtils.getSizeStr, the
	 * selected count, and the bar's width and color.
	 */
	private void updateBackupSize(long backupSize, long backupMaxSize, int selectCount) {
		final View v = getView().findViewById(R.id.space_statistics);
		// Negative sizes are shown and measured as 0.
		if (backupSize < 0) {
			backupSize = 0;
		}
		final TextView size_info = (TextView)v.findViewById(R.id.size_info);
		String s = GeneralUtils.getSizeStr(getContext(), backupSize) + " / " + GeneralUtils.getSizeStr(getContext(), backupMaxSize);
		size_info.setText(s);

		final TextView select_count = (TextView)v.findViewById(R.id.select_count);
		select_count.setText(getFragment().getString(R.string.selected_count, selectCount));

		final ImageView sizeBar = (ImageView)v.findViewById(R.id.map);
		boolean bOverSize = false;
		// Example: with a 200px bar, size 500 and max 1000 give width 100 in white; any size above
		// max fills the whole bar and turns both bar and text red.
		if (backupSize > backupMaxSize) {
			bOverSize = true;
		}
		final float barMaxWidth = getContext().getResources().getDimension(R.dimen.backup_size_bar_max_width);
		int barWidth = 0;
		if (bOverSize) {
			barWidth = (int)barMaxWidth;
		} else {
			// With both size and max at 0 the ratio is NaN, which the int cast turns into width 0.
			barWidth = (int)(barMaxWidth * ((double)backupSize / backupMaxSize));
		}
		sizeBar.getLayoutParams().width = barWidth;

		if (bOverSize) {
			sizeBar.setBackgroundColor(Color.RED);
			size_info.setTextColor(Color.RED);
		} else {
			sizeBar.setBackgroundColor(Color.WHITE);
			size_info.setTextColor(Color.WHITE);
		}
		v.invalidate();
	}

	/**
	 * References to both tabs' parts, built once in onCreateView and shared by both tabs as their
	 * tag.
	 */
	private class ViewHolder {
		LinearLayout backupTab;
		TextView backupTabText;
		View backupTabLine;
		LinearLayout restoreTab;
		TextView restoreTabText;
		View restoreTabLine;
	}

	private static final String TAG = "MainFunctionFragmentUIControler";
}
