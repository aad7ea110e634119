/*
 * Sort header bar with three clickable columns, each paired with an icon; only the active column's
 * icon is shown. A sort type code packs column and direction: column is code / 2 (0 package name,
 * 1 program size, 2 backup time) and direction is code % 2, which is also the icon drawable's
 * level. The constructor picks the layout and starting code, onAttachedToWindow wires clicks and
 * icons, and each click runs switchSortType and then changeSortType, which updates the icons and
 * tells the listener.
 */
package com.teltario.backuprestore.activity.controler.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.utils.LogUtils;

public class SortViewGroup extends LinearLayout implements View.OnClickListener, ISortViewGroup {
	/**
	 * Indexed by column as in the codes; filled only in initView, so the entries are null until
	 * the view is attached.
	 */
	private final ImageView[] mSortIcons = new ImageView[3];
	private SortViewListener mSortViewListener;
	private int mSortType;

	public static interface SortViewListener {
		void onSortTypeChanged();
	}

	public SortViewGroup(Context context) {
		this(context, null);
	}

	public SortViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SortViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Sort, defStyle, 0);

		// Attribute value 1 starts at code 0 with the backup layout; 2 starts at code 5, column 2
		// at level 1, with the restore layout; any other value throws.
		int imageType = a.getInt(0, 0);
		a.recycle();
		switch (imageType) {
			case 1:
				mSortType = 0;
				View.inflate(context, R.layout.sort_layout_backup, this);
				break;
			case 2:
				mSortType = 5;
				View.inflate(context, R.layout.sort_layout_restore, this);
				break;
			default:
				throw new IllegalArgumentException("No fit SortViewGroup type, check the xml resource!");
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Searches the whole window's root, not only this group, for the column views.
		initView(getRootView());
	}

	@Override
	public int getSortType() {
		return mSortType;
	}

	/**
	 * Example: going from 5 to 2 hides icon 2, then shows icon 1 at level 0. The field is set
	 * before the listener fires so the listener reads the new code; the icons must already be set
	 * by initView.
	 */
	public void changeSortType(int sortType) {
		if (getSortType() != sortType) {
			getSortIcons(getSortType() / 2).setVisibility(View.GONE);
			getSortIcons(sortType / 2).setVisibility(View.VISIBLE);
			getSortIcons(sortType / 2).getDrawable().setLevel(sortType % 2);
			setSortType(sortType);
			onSortTypeChanged();
		}
	}

	@Override
	public void onClick(View view) {
		LogUtils.onClick(TAG, view.toString());

		switch (view.getId()) {
			case R.id.sort_pkg_name:
				switchSortType(0);
				break;
			case R.id.sort_program_size:
				switchSortType(1);
				break;
			case R.id.sort_backup_time:
				switchSortType(2);
				break;
			default:
				break;
		}
	}

	public void setSortViewListener(SortViewListener sortViewListener) {
		mSortViewListener = sortViewListener;
	}

	/**
	 * Only stores the code; the icons are not updated and the listener is not told.
	 */
	public void setSortType(int sortType) {
		this.mSortType = sortType;
	}

	private void initView(View root) {
		View v = root.findViewById(R.id.sort_pkg_name);
		v.setOnClickListener(this);
		v = root.findViewById(R.id.sort_program_size);
		v.setOnClickListener(this);
		v = root.findViewById(R.id.sort_backup_time);
		v.setOnClickListener(this);

		setSortIcons(0, (ImageView)root.findViewById(R.id.icon_pkg_name));
		setSortIcons(1, (ImageView)root.findViewById(R.id.icon_program_size));
		setSortIcons(2, (ImageView)root.findViewById(R.id.icon_backup_time));
		hideAllViews();
		getSortIcons(getSortType() / 2).setVisibility(View.VISIBLE);
		getSortIcons(getSortType() / 2).getDrawable().setLevel(getSortType() % 2);
	}

	private void hideAllViews() {
		getSortIcons(0).setVisibility(View.GONE);
		getSortIcons(1).setVisibility(View.GONE);
		getSortIcons(2).setVisibility(View.GONE);
	}

	/**
	 * A different column starts at its even code; the same column flips direction by the icon
	 * level, so code 4 clicked on column 2 gives 5, and a second click gives 4 again.
	 */
	private void switchSortType(int imageViewId) {
		if (imageViewId > -1) {
			if (imageViewId != getSortType() / 2) {
				changeSortType(imageViewId * 2);
			} else if (getSortIcons(imageViewId).getDrawable().getLevel() == 0) {
				changeSortType(imageViewId * 2 + 1);
			} else {
				changeSortType(imageViewId * 2);
			}
		}
	}

	private void onSortTypeChanged() {
		if (mSortViewListener != null) {
			mSortViewListener.onSortTypeChanged();
		}
	}

	private void setSortIcons(int index, ImageView sortIcon) {
		mSortIcons[index] = sortIcon;
	}

	private ImageView getSortIcons(int index) {
		return mSortIcons[index];
	}

	private static final String TAG = "SortViewGroup";
}
