package com.teltario.backuprestore.utils;

import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LauncherInfo {
	private static final String TAG = "LauncherInfo";
	private Context mContext = null;
	/** One map per favorites row, column name to value (String, Long, Double, byte[] or null). */
	public ArrayList<HashMap<String, Serializable>> mFavoritesList = null;

	public static final String LAUNCHER_AUTHORITY = "com.teltario.launcher.settings";
	public static final Uri FAVORITES_URI = Uri.parse("content://" + LAUNCHER_AUTHORITY + "/favorites");

	public static final String LAUNCHER_FILENAME = "launcherfile";
	/**
	 * The only file of the launcher's own data folder that the masked agent restore puts back:
	 * the launcher's shared preferences.
	 */
	public static final String LAUNCHER_FILENAME_FROMASKSOURCE = "com.teltario.launcher.prefs.xml";

	public LauncherInfo(Context context) {
		mContext = context;
		mFavoritesList = new ArrayList<HashMap<String, Serializable>>();
	}

	/**
	 * Appends every favorites row to mFavoritesList with all its columns. A null cursor or any
	 * provider error gives false.
	 */
	private boolean ReadFavorites() {
		Cursor cursor = null;
		boolean res = true;
		try {
			cursor = mContext.getContentResolver().query(FAVORITES_URI, null, null, null, null);
			if (cursor != null) {
				String[] columns = cursor.getColumnNames();
				while (cursor.moveToNext()) {
					HashMap<String, Serializable> row = new HashMap<String, Serializable>();
					for (int i = 0; i < columns.length; i++) {
						switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_INTEGER:
							row.put(columns[i], cursor.getLong(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							row.put(columns[i], cursor.getDouble(i));
							break;
						case Cursor.FIELD_TYPE_STRING:
							row.put(columns[i], cursor.getString(i));
							break;
						case Cursor.FIELD_TYPE_BLOB:
							row.put(columns[i], cursor.getBlob(i));
							break;
						default:
							row.put(columns[i], null);
							break;
						}
					}
					mFavoritesList.add(row);
				}
			} else {
				res = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	/**
	 * Replaces the launcher's favorites with the rows of the list. The rows keep their _id,
	 * because the container column of an item refers to the _id of its folder.
	 */
	private boolean writeFavorites(ArrayList<HashMap<String, Serializable>> list) {
		ContentResolver resolver = mContext.getContentResolver();
		try {
			resolver.delete(FAVORITES_URI, null, null);
			for (HashMap<String, Serializable> row : list) {
				ContentValues values = new ContentValues();
				for (Map.Entry<String, Serializable> column : row.entrySet()) {
					Object value = column.getValue();
					if (value instanceof Long) {
						values.put(column.getKey(), (Long) value);
					} else if (value instanceof Double) {
						values.put(column.getKey(), (Double) value);
					} else if (value instanceof String) {
						values.put(column.getKey(), (String) value);
					} else if (value instanceof byte[]) {
						values.put(column.getKey(), (byte[]) value);
					} else {
						values.putNull(column.getKey());
					}
				}
				if (resolver.insert(FAVORITES_URI, values) == null)
					return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Overwrites the file with the whole of mFavoritesList. Any IOException gives false.
	 */
	public boolean writeLauncherFile(File file) {
		boolean res = true;
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(mFavoritesList);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Replaces mFavoritesList with the list read from the file. A missing file or any read error
	 * gives false, and the list is only replaced after a successful read.
	 */
	@SuppressWarnings("unchecked")
	public boolean readLauncherFile(File file) {
		boolean res = true;
		if (file.exists()) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// Only the list, the row maps and the value types that ReadFavorites
						// stores may be resolved from the stream (Number is Long's and Double's
						// superclass, "[B" is byte[]).
						if (!ArrayList.class.getName().equals(name)
								&& !HashMap.class.getName().equals(name)
								&& !Long.class.getName().equals(name)
								&& !Double.class.getName().equals(name)
								&& !Number.class.getName().equals(name)
								&& !byte[].class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in launcher file");
						}
						return super.resolveClass(desc);
					}
				};
				try {
					mFavoritesList = (ArrayList<HashMap<String, Serializable>>) ois.readObject();
				} catch (ClassNotFoundException e) {
					res = false;
					e.printStackTrace();
				} finally {
					ois.close();
				}
			} catch (StreamCorruptedException e) {
				res = false;
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				res = false;
				e.printStackTrace();
			} catch (IOException e) {
				res = false;
				e.printStackTrace();
			}
		} else {
			res = false;
		}
		return res;
	}

	public boolean backupLauncher(String filename) {
		if (!ReadFavorites())
			return false;
		return writeLauncherFile(new File(filename));
	}

	/**
	 * A missing or unreadable file gives false and leaves the current favorites as they are.
	 */
	public boolean restoreLauncher(String filename) {
		if (!readLauncherFile(new File(filename)))
			return false;
		return writeFavorites(mFavoritesList);
	}

	/**
	 * Writes the current system wallpaper to filePath: the wallpaper file itself, or else the
	 * drawable as PNG. WallpaperManager failures, Errors included, give false.
	 */
	public boolean getwallpaper(String filePath) {
		boolean res = false;
		try {
			WallpaperManager wm = WallpaperManager.getInstance(mContext);
			ParcelFileDescriptor pfd = wm.getWallpaperFile(WallpaperManager.FLAG_SYSTEM);
			if (pfd != null) {
				InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
				try {
					OutputStream os = new FileOutputStream(filePath);
					try {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = is.read(buffer)) > 0) {
							os.write(buffer, 0, len);
						}
					} finally {
						os.close();
					}
				} finally {
					is.close();
				}
				res = true;
			} else {
				Drawable drawable = wm.peekDrawable();
				if (drawable instanceof BitmapDrawable) {
					Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
					OutputStream os = new FileOutputStream(filePath);
					res = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
					os.close();
				}
			}
		} catch (Throwable t) {
			Log.w(TAG, "getwallpaper failed", t);
			res = false;
		}
		return res;
	}

	/**
	 * Sets the file at filePath as the wallpaper, if it exists. WallpaperManager failures,
	 * Errors included, give false.
	 */
	public boolean setwallpaper(String filePath) {
		File file = new File(filePath);
		if (!file.exists())
			return false;
		boolean res = false;
		try {
			WallpaperManager wm = WallpaperManager.getInstance(mContext);
			InputStream is = new FileInputStream(file);
			try {
				wm.setStream(is);
				res = true;
			} finally {
				is.close();
			}
		} catch (Throwable t) {
			Log.w(TAG, "setwallpaper failed", t);
			res = false;
		}
		return res;
	}
}
