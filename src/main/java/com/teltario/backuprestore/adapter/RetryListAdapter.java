/*
 * Builds a list once in the constructor from the package names that are the keys of the retry map,
 * sorts it by label and shows it read-only. Each item caches its label and icon resource id.
 * getView looks up the version again for each row and loads the icon from the package's own
 * resources. A package that is no longer installed becomes an item named "unknown" with icon id 0,
 * which shows the default icon and an empty version.
 */
package com.teltario.backuprestore.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Read-only list of the items whose backup failed, shown by the retry dialog: icon, name and
 * version of each package, marked with the warning icon.
 */
public class RetryListAdapter extends BaseAdapter {

	List<RetryListItem> mListItems;
	Context mContext;
	/**
	 * Only the keys are used; the Boolean values are never read here.
	 */
	HashMap<String, Boolean> mRetryMap;
	private PackageManager mPackageManager;
	private static class RetryListItem {
		String mPackage = null;
		int mIconId = 0;
		String mAppName = null;
	}

	public RetryListAdapter(Context context, HashMap<String, Boolean> retryList) {
		mContext = context;
		mPackageManager = context.getPackageManager();
		// make a complete copy.
		mRetryMap = new HashMap<String, Boolean>();
		mRetryMap.putAll(retryList);
		mListItems = loadRetryAppInfo();
		Collections.sort(mListItems, ALPHA_COMPARATOR);
	}

	private List<RetryListItem> loadRetryAppInfo() {
		List<RetryListItem> li = new ArrayList<RetryListItem>();
		Iterator<String> iter = mRetryMap.keySet().iterator();
		// Declared outside the try so the catch can log which package failed.
		String ap = null;
		while (iter.hasNext()) {
			try {
				ap = iter.next();
				PackageInfo pkgInfo = mPackageManager.getPackageInfo(ap, 0);
				RetryListItem rli = new RetryListItem();
				rli.mAppName = pkgInfo.applicationInfo.loadLabel(mPackageManager)
						.toString();
				rli.mIconId = pkgInfo.applicationInfo.icon;
				rli.mPackage = ap;
				li.add(rli);
			} catch (PackageManager.NameNotFoundException e) {
				// Each missing package adds its own "unknown" row; none of them is dropped.
				RetryListItem rli = new RetryListItem();
				rli.mAppName = "unknown";
				rli.mPackage = "unknown";
				li.add(rli);
				Log.d("RetryListAdapter", "package not found in retry adapter " + ap);
			}
		}
		return li;
	}

	@Override
	public int getCount() {
		return mListItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mListItems.get(i);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, and they stay stable because the list never changes after
		// construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.listview_item, null);
			vh = new ViewHolder();
			vh.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			vh.statusIcon = (ImageView) convertView
					.findViewById(R.id.status_icon);
			vh.name = (TextView) convertView.findViewById(R.id.app_name);
			vh.version = (TextView) convertView.findViewById(R.id.app_version);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		RetryListItem item = mListItems.get(position);
		vh.name.setText(item.mAppName);
		// Cleared first so a recycled row does not keep the previous row's version when this
		// lookup fails or yields no versionName.
		vh.version.setText("");
		try {
			String version = mPackageManager.getPackageInfo(item.mPackage, 0).versionName;
			if (version != null) {
				vh.version.setText(version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			if (GeneralUtils.DEBUG) Log.d("RetryListAdapter", "package not installed: " + item.mPackage);
		}
		// An id of 0 means there is no icon, so the default drawable is used, as it is for the
		// "unknown" rows.
		if (item.mIconId == 0) {
			vh.icon.setImageResource(R.drawable.app_default);
		} else {
			vh.icon.setImageDrawable(mPackageManager.getDrawable(item.mPackage, item.mIconId, null));
		}
		vh.statusIcon.setImageResource(R.drawable.ic_warn);
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		ImageView statusIcon;
		TextView name;
		TextView version;
	}

	private static final Comparator<RetryListItem> ALPHA_COMPARATOR = new Comparator<RetryListItem>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(RetryListItem object1, RetryListItem object2) {
			// Labels compare by the default-locale Collator, so case and accents sort by the
			// user's language rather than by code point.
			return sCollator.compare(object1.mAppName, object2.mAppName);
		}
	};
}
