/*
 * Shows one list row per package in a copied package-to-result map. The constructor resolves each
 * package's label and icon id through PackageManager into items sorted by name, and getView binds
 * the name, the live version, the icon and a success or warning badge. A false result is also
 * reported once per package to the hosting MainActivity2 as a backup or restore failure event,
 * chosen by the flag set through setBackupMode. That report needs the context to be a
 * MainActivity2; otherwise the cast throws and the row shows the warning icon.
 */
package com.teltario.backuprestore.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;
import com.teltario.backuprestore.utils.GeneralUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ResultAdapter extends BaseAdapter {

	List<ResultListItem> mListItems;
	Context mContext;
	HashMap<String, Boolean> mResultMap;
	private PackageManager mPackageManager;
	/**
	 * Packages already reported as failed. HashSet.add returns false on a repeat, so scrolling a
	 * row back into view sends no second event.
	 */
	private HashSet<String> mReportedFailures = new HashSet<String>();
	private class ResultListItem {
		String mPackage = null;
		int mIconId = -1;
		String mIconPath = null;
		String mAppName = null;
		String mVersion = null;
	}
	/**
	 * Read only when a failure is reported: true labels the event BackupFail and false labels it
	 * RestoreFail.
	 */
	boolean isInBackupMode = true;
	
	public ResultAdapter(Context context , HashMap<String, Boolean> map) {
		mContext = context;
		mPackageManager = context.getPackageManager();
		// make a complete copy.
		mResultMap = new HashMap<String, Boolean>();
		// putAll copies the keys and Boolean values, so later edits to the caller's map don't
		// change the rows.
		mResultMap.putAll(map);
		mListItems = loadBackupAppInfo();
		// Sorting happens only here, and no method changes mListItems afterwards, so rows keep
		// this order for the adapter's life.
		Collections.sort(mListItems, ALPHA_COMPARATOR);
	}
	
	public void setBackupMode(boolean isBackupMode){
		isInBackupMode = isBackupMode;
	}
	
	/**
	 * Builds exactly one item per map key, whether or not the package resolves, which keeps the
	 * list size equal to getCount's map size. A package that isn't found gets the name "unknown"
	 * and keeps mIconId at -1.
	 */
	private List<ResultListItem> loadBackupAppInfo() {
		List<ResultListItem> li = new ArrayList<ResultListItem>();
		Iterator<String> iter = mResultMap.keySet().iterator();
		String ap = null;
		while (iter.hasNext()) {
			try {
				ap = iter.next();
				PackageManager pm = mContext.getPackageManager();
				PackageInfo pkgInfo = pm.getPackageInfo(ap, 0);
				ResultListItem rli = new ResultListItem();
				rli.mAppName = pkgInfo.applicationInfo.loadLabel(pm)
						.toString();
				rli.mIconId = pkgInfo.applicationInfo.icon;
				rli.mPackage = ap;
				li.add(rli);
			} catch (PackageManager.NameNotFoundException e) {
				ResultListItem rli = new ResultListItem();
				rli.mAppName = "unknown";
				rli.mPackage = ap;
				li.add(rli);
				e.printStackTrace();
				Log.d("ResultAdapter", "package not found in result adapter "
						+ ap);
			}
		}
		return li;
	}

	@Override
	public int getCount() {
		// Uses the map size, which equals mListItems.size() because loadBackupAppInfo adds one
		// item per key.
		return (mResultMap == null) ? 0 : mResultMap.size();
	}

	@Override
	public Object getItem(int i) {
		return mListItems.get(i);
	}

	@Override
	public long getItemId(int position) {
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
			vh.resultIcon = (ImageView) convertView
					.findViewById(R.id.status_icon);
			vh.name = (TextView) convertView.findViewById(R.id.app_name);
			vh.version = (TextView) convertView.findViewById(R.id.app_version);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.name.setText(mListItems.get(position).mAppName);
		// get version
		vh.version.setText("");
		// The version is read from PackageManager on each bind. The text was blanked just above so
		// a recycled row never keeps another package's version when this lookup fails or yields
		// null.
		try {
			String version = mPackageManager.getPackageInfo(mListItems.get(position).mPackage, 0).versionName;
			if(version != null ){
				vh.version.setText(version);
			} else {
				Log.e("ResultAdapter","app hasn't register version in PackageManager");
			}
		} catch (PackageManager.NameNotFoundException e) {
			if(GeneralUtils.DEBUG) Log.d("ResultAdapter","This package not installed in device, set version with ");
		}
		// without an icon resource id, load the icon from its file path
		if (mListItems.get(position).mIconId != -1) {
			// Id 0 means the application declares no icon, so the bundled default is shown without
			// asking PackageManager.
			if(mListItems.get(position).mIconId == 0 ){
				vh.icon.setImageResource(R.drawable.app_default);
			}else{
				vh.icon.setImageDrawable(mPackageManager.getDrawable(mListItems.get(position).mPackage, mListItems.get(position).mIconId, null));
			}
		} else {
			BitmapDrawable bd = new BitmapDrawable(mContext.getResources(),
					mListItems.get(position).mIconPath);
			vh.icon.setImageDrawable(bd);
		}
		boolean flag;
		try {
			// A package missing from the map gives null here. The resulting exception lands in the
			// catch below, which shows the warning icon.
			flag = mResultMap.get(mListItems.get(position).mPackage)
					.booleanValue();
			vh.resultIcon
					.setImageResource(flag ? R.drawable.ic_success : R.drawable.ic_warn);
			// add is true only the first time a package is seen, so each failure is sent once per
			// adapter.
			if (!flag && mReportedFailures.add(mListItems.get(position).mPackage)) {
				if(!isInBackupMode){
					((MainActivity2)mContext).GaSendEvents(
							"RestoreFail",
							mListItems.get(position).mPackage,
							"", 1l);
				}else{
					((MainActivity2)mContext).GaSendEvents(
							"BackupFail",
							mListItems.get(position).mPackage,
							"", 1l);
				}
			}
		} catch (Exception e) {
			vh.resultIcon.setImageResource(R.drawable.ic_warn);
		}
		return convertView;
	}

	/**
	 * Caches the four child views in the row's tag so that recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView icon;
		ImageView resultIcon;
		TextView name;
		TextView version;
	}

	/**
	 * Compares mAppName only, using the default locale's collation rules.
	 */
	public static final Comparator<ResultListItem> ALPHA_COMPARATOR = new Comparator<ResultListItem>() {
		private final Collator sCollator = Collator.getInstance();

		@Override
		public int compare(ResultListItem object1, ResultListItem object2) {
			return sCollator.compare(object1.mAppName, object2.mAppName);
		}
	};
}
