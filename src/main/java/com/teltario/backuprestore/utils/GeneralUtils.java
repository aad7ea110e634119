/*
 * Static helpers for a backup and restore app. They resolve the current user's storage root and
 * the backup folder paths built from it, estimate durations, and format sizes. They also check
 * free space and removable volumes, validate file names, build the progress notification, delete
 * temporary backup and restore files, register folders with MediaStore, read and write whole
 * files, and convert drawables to PNG bytes. Shared mutable state ties them together:
 * mStorageVolumeList must be filled before the volume lookups run, and the init methods set the
 * cache temp paths that backup cleanup later deletes. Each cleanup entry point runs on a new
 * thread when given a listener, and on the caller's thread otherwise.
 */
package com.teltario.backuprestore.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.mtp.MtpConstants;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.RemoteViews;

import com.teltario.backuprestore.R;
import com.teltario.backuprestore.activity.MainActivity2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public final class GeneralUtils {
	
	/**
	 * Read once at class load from the system property, and used only to gate verbose logging.
	 */
	public final static boolean DEBUG = SystemProperties.getBoolean("ro.debuggable", false);

	/** Restore / Backup time estimate **/
	private static final int restoreSecond = 5;	//sec
	/**
	 * Each started block of 140 MiB adds restoreSecond seconds to the restore estimate.
	 */
	private static final long restoreThroughput = 140 * 1024 * 1024;	//byte
	
	private static final int backupSecond = 2;	//sec
	/**
	 * Each started block of 80 MiB adds backupSecond seconds to the backup estimate.
	 */
	private static final long backupThroughput = 80 * 1024 * 1024;	//byte

	/** time estimate end **/

	public static boolean IS_ENABLE_DELETE_MENU = false;

	public static boolean IS_BACKUP_APK_ONLY = false;

	/** pre defined paths begin **/
	public final static String INTERNAL_PATH = GeneralUtils.getCurInternalStorage();

	/**
	 * Static fields initialize in textual order, so INTERNAL_PATH is already set when these
	 * strings are built. Backup and restore share one folder.
	 */
	public final static String ASUS_BACKUP_LOCATION_FULLPATH = INTERNAL_PATH + "/ASUS/ASUSBackup/";

	public final static String ASUS_RESTORE_LOCATION_FULLPATH = INTERNAL_PATH + "/ASUS/ASUSBackup/";

	
	public final static String ANDROID_DATA_PATH = INTERNAL_PATH + "/Android/data/";
	

	/**
	 * Stays null until initBackupTempMetaFullPath runs; forceCleanAllBackupTrash skips null
	 * entries, so cleaning before init just leaves this path alone.
	 */
	public static String BACKUP_TEMP_META_FULLPATH = null;

	public static String BACKUP_TEMP_HEADER_FULLPATH = null;

	public static String BACKUP_TEMP_FULL_HEADER_FULLPATH = null;

	public final static String RESTORE_HEADER_TO_BE_PARSE_PATH = ASUS_RESTORE_LOCATION_FULLPATH + ".header_temp";

	/**
	 * The MediaStore files table of external storage; getFileID queries it and addFolder inserts
	 * into it.
	 */
	public static Uri MEDIA_SCAN_URI = MediaStore.Files.getContentUri("external");

	/**
	 * Must be filled before getStorageFromPath, getStorageFreeSpace or checkExternalStorage is
	 * called, because they iterate it without a null check.
	 */
	public static ArrayList<StorageVolume> mStorageVolumeList = null;

	public static boolean bCancelled = false;

	/** pre defined paths end **/

	public static void initBackupTempMetaFullPath(Context ctx) {
		// Lives under the app's private cache directory; the trailing slash lets callers append
		// names directly.
		BACKUP_TEMP_META_FULLPATH = ctx.getCacheDir().getAbsolutePath() + "/.temp/";
		if (DEBUG)
			Log.d("GeneralUtils", "BACKUP_TEMP_META_FULLPATH: " + BACKUP_TEMP_META_FULLPATH);
	}

	public static void initBackupTempHeaderFullPath(Context ctx) {
		BACKUP_TEMP_HEADER_FULLPATH = ctx.getCacheDir().getAbsolutePath() + "/.header_temp/";
		if (DEBUG)
			Log.d("GeneralUtils", "BACKUP_TEMP_HEADER_FULLPATH: " + BACKUP_TEMP_HEADER_FULLPATH);
	}

	public static void initBackupTempFullHeaderFullPath(Context ctx) {
		BACKUP_TEMP_FULL_HEADER_FULLPATH = ctx.getCacheDir().getAbsolutePath() + "/full_header_temp/";
		if (DEBUG)
			Log.d("GeneralUtils", "BACKUP_TEMP_FULL_HEADER_FULLPATH: " + BACKUP_TEMP_FULL_HEADER_FULLPATH);
	}

	/**
	 * Integer division counts whole 140 MiB blocks, plus one started block. Example: 300 MiB gives
	 * 300/140 = 2, plus 1 = 3, times 5 = 15 seconds. A size of 0 still yields 5 seconds.
	 */
	public static int getRestoreEstTime(long restoreSize){
		int linear_multiplier = (int)(restoreSize / restoreThroughput) + 1;
		return linear_multiplier * restoreSecond;
	}

	/**
	 * Example: 100 MiB gives 100/80 = 1, plus 1 = 2, times 2 = 4 seconds; anything under 80 MiB
	 * gives 2 seconds.
	 */
	public static int getBackupEstTime(long backupSize){
		int linear_multiplier = (int)(backupSize / backupThroughput) + 1;
		return linear_multiplier * backupSecond;
	}

	private static String getCurInternalStorage(){
		// Uses the calling user's storage directory, so each device user gets their own root
		// rather than a global path.
		Environment.UserEnvironment userEnv = new Environment.UserEnvironment(UserHandle.getCallingUserId());
		return userEnv.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Returns null for negative sizes. Sizes from 0 to 900 print as whole bytes with the app's
	 * unit string, so 512 becomes "512" plus that unit; larger sizes go to
	 * Formatter.formatFileSize for localized KB, MB or GB text.
	 */
	public static String getSizeStr(Context context, long size)
	{
		String capacityStr = null;
		float capacity = 0;
		
		if(size >= 0){

			if (size >= 0 && size < 901)  // 0~0.88K
			{
				capacity = (float)size;						
				capacityStr = String.format("%.0f",capacity) + context.getString(R.string.unit_storage_b);
			}
			else{
				capacityStr = Formatter.formatFileSize(context, size);
			}
		}

		return capacityStr;
	}

	public static long getInternalFreeSpace(){
		StatFs stats = new StatFs(INTERNAL_PATH);
		long freeSpace = 0L;
		long blockSize = stats.getBlockSize();
		long avalableBlocks = stats.getAvailableBlocks();
		// Both factors are held as long, so the byte product does not wrap on large volumes.
		freeSpace = blockSize * avalableBlocks;

		return freeSpace;
	}

	public static long getStorageFreeSpace(String mypath){

		// Measures the volume that holds mypath, not the path itself, so a folder that does not
		// exist yet still gets a result.
		String storagePath = getStorageFromPath(mypath);

		StatFs stats = new StatFs(storagePath);
		long freeSpace = 0L;
		long blockSize = stats.getBlockSize();
		long avalableBlocks = stats.getAvailableBlocks();
		freeSpace = blockSize * avalableBlocks;

		return freeSpace;
	}

	/**
	 * Starts from the internal root and switches to any non-internal volume whose path appears in
	 * mypath. The test is a substring match, and when several volumes match, the last one in the
	 * list wins. Example: "/storage/X/backup" with volume "/storage/X" returns "/storage/X".
	 */
	public static String getStorageFromPath(String mypath){
		String storagePath = INTERNAL_PATH;

		for(int i = 0; i < GeneralUtils.mStorageVolumeList.size(); i++){
			String mpath = GeneralUtils.mStorageVolumeList.get(i).getPath();
	
			if(mpath.equalsIgnoreCase(INTERNAL_PATH)) continue;  // if internal, keep looking.
	
			if(mypath.contains(mpath)){
				storagePath = mpath;
			}
		}

		return storagePath;		
	}

    /**
     * Each mounted non-internal volume replaces the builder's contents, so defaultPath ends up
     * holding the last mounted one, and the return value says whether any was mounted. If none was
     * mounted, a non-empty defaultPath keeps the caller's value, and an empty one gets the
     * fallback path.
     */
    public static boolean checkExternalStorage(Context c, StringBuilder defaultPath) {  	   
		
    	boolean isExist = false;
		
		StorageManager storageMng = (StorageManager)c.getSystemService(Context.STORAGE_SERVICE);  
		  
		for(int i = 0; i < mStorageVolumeList.size(); i++){
			String path = mStorageVolumeList.get(i).getPath();

			if(path.equalsIgnoreCase(INTERNAL_PATH)) continue;  // if internal, keep looking.
			
         	try {              
         		if(Environment.MEDIA_MOUNTED.equals(storageMng.getVolumeState(path))){	
         			isExist = true;
         			defaultPath.delete(0, defaultPath.length());  // delete for new path
             		defaultPath.append(path);
         		}
	     	} catch (IllegalArgumentException e) {
         		Log.d("GeneralUtils", "checkExternalStorage exception", e);
	        }
      	}
		if (defaultPath.length()==0){
			defaultPath.append("/Removable/MicroSD");
		}
		
    return isExist;
}

	/**
	 * Returns true (name rejected) for empty names, names starting with a space or dot, and names
	 * containing any of / \ | newline : ? " < >. Each listed character becomes '*', then a single
	 * search runs, so a '*' already in the name also rejects it. Example: "a:b" becomes "a*b", so
	 * true. A null argument throws.
	 */
	public static boolean isSpecialChar(String src) {
		
		if (src.isEmpty() || src.startsWith(" ") || src.startsWith(".")) {
				return true;
		}
		
		String fname = src;
		fname = fname.replace('/', '*');
		fname = fname.replace('\\', '*');
		fname = fname.replace('|', '*');
		fname = fname.replace('\n', '*');
		fname = fname.replace(':', '*');
		fname = fname.replace('?', '*');
		fname = fname.replace('\"', '*');
		fname = fname.replace('<', '*');
		fname = fname.replace('>', '*');
		
		boolean foundSpecialChar = fname.indexOf("*") != -1 ? true : false;
		
		return foundSpecialChar;
	}

	public static boolean isNameTooLong(String src){
		// Counts bytes in the default charset, not characters: 100 three-byte UTF-8 characters
		// make 300 bytes, which exceeds 255.
		return src.getBytes().length > 255 ? true : false;
	}

	public enum SpecialAppsType {
		SMS,
		CALLLOG,
		CONTACT,
		LAUNCHER,
		CALENDAR,
		WIFI
	}

	/**
	 * Maps a package name to the data category that backup handles specially; lookups are by exact
	 * package name.
	 */
	public static final HashMap<String, GeneralUtils.SpecialAppsType> mSpecialApps = new HashMap<String, GeneralUtils.SpecialAppsType>();
	static {
		mSpecialApps.put("com.teltario.message", SpecialAppsType.SMS);
		mSpecialApps.put("com.android.phone", SpecialAppsType.CALLLOG);
		mSpecialApps.put("com.teltario.contacts", SpecialAppsType.CONTACT);
		mSpecialApps.put("com.teltario.launcher", SpecialAppsType.LAUNCHER);
		mSpecialApps.put("com.teltario.calendar", SpecialAppsType.CALENDAR);
		mSpecialApps.put("com.android.settings", SpecialAppsType.WIFI);
	}

	public enum Function {
		BACKUP,
		RESTORE
	}

	public static boolean shouldSkipWarning(Context ctx, Function f) {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Each function has its own preference key, and both default to false, so the warning
		// shows until the user opts out.
		return f == Function.BACKUP ? pref.getBoolean("skip_backup_warning", false) :
										pref.getBoolean("skip_restore_warning", false);
	}

	/******************** notification util begin ********************/
	public static Notification createOnGoingNotification(Context ctx) {
		// Starts at 0 out of 100 with the generic processing text.
		return createOnGoingNotification(ctx, ctx.getString(R.string.processing), 0, 100);
	}

	public static Notification createOnGoingNotification(Context ctx, String msg, int curProgress, int max) {
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.progress_notification);
		
		remoteViews.setTextViewText(R.id.contentTitle, msg);
		// A max of -1 makes the bar indeterminate.
		remoteViews.setProgressBar(R.id.progress, max, curProgress, max == -1);
		
		// percentage of progress, 0~100%
		String menu_state_format = "";
		// Skipping max of zero or below avoids division by zero and leaves the percentage blank
		// for indeterminate bars. Integer division truncates: 30 of 120 gives 3000/120 = 25.
		if (max > 0) {
			menu_state_format = ctx.getString(R.string.menu_state, String.valueOf(curProgress * 100 / max));
		}
		remoteViews.setTextViewText(R.id.menu_state, menu_state_format);

		Notification notification = new Notification();
		notification.icon = R.drawable.notification_icon;
		notification.contentView = remoteViews;
		// An ongoing notification cannot be swiped away while work continues.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		// Tapping the notification opens MainActivity2; request code 0 with FLAG_UPDATE_CURRENT
		// reuses one PendingIntent and refreshes its extras.
		Intent notificationIntent = new Intent(ctx, MainActivity2.class);
		notification.contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
		
		return notification;
	}
	/******************** notification util end **********************/

	/******************** file access util begin ********************/
	public static boolean ensureFolderExist(String folderPath) {
		return FileUtils.ensureFolderExist(folderPath);
	}

	/*
	 * It will force clean backup temporary files & folders
	 */
	public static void forceCleanAllBackupTrash(OnDeleteEndListener listener) {

		if(DEBUG )
			Log.d("GeneralUtils", "mForceCleanData");

		// With a listener, cleanup runs on a new thread and the listener is called afterwards on
		// that thread. With null, cleanup runs synchronously and nothing is notified.
		final OnDeleteEndListener delListener = listener;
		Thread thr = new Thread() {
			@Override
			public void run() {
				forceCleanAllBackupTrash();
				delListener.onDeleteEnd();
			}
		};
		
		if (delListener != null) {
			thr.start();
		} else {
			forceCleanAllBackupTrash();
		}
	}

	/**
	 * Deletes the two cache temp folders and the two zip staging entries in the backup folder
	 * through FileUtils.del. An interrupt stops the rest of that list but still reaches the suffix
	 * sweep below.
	 */
	private static void forceCleanAllBackupTrash() {
		int i;
		String fPath;
		
		FileUtils fileUtils = new FileUtils();
		String tempToDelete[]= { BACKUP_TEMP_META_FULLPATH,
									BACKUP_TEMP_HEADER_FULLPATH,
									ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip",
									ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip_temp"};

		for (i=0; i<tempToDelete.length; i++) {
			fPath = tempToDelete[i];

			if (fPath != null) {
				File f = new File(fPath);
				try {
					if(f.exists()) {
						if (!fileUtils.del(fPath)) {
							Log.w("GeneralUtils", "failed to clear backup trash: " + fPath);
						}
					}
				} catch (InterruptedException e) {
					Log.e("GeneralUtils", "clean backup trash is interrupted!", e);
					break;
				}
			}
		}
		
		// clear temp files in internal storage
		File f = new File(ASUS_BACKUP_LOCATION_FULLPATH);
		// Only top-level files of the backup folder are checked; listFiles returns null when the
		// folder is missing, so the sweep is then skipped.
		File[] files = f.listFiles();
		if(files != null) {
			for(int k = 0; k < files.length; k++){
				File file = files[k];

				if(file.getAbsolutePath().endsWith(".abu_temp") || file.getAbsolutePath().endsWith(".aen")){
					file.delete();
				}
			}
		}
	}

	/**
	 * Runs synchronously on the caller's thread. It removes the full-header cache folder and its
	 * zip, the shared header zip staging file, and the same .abu_temp and .aen files as the backup
	 * cleanup.
	 */
	public static void CleanBackupFullHeaderTrash(){
		int i;
		String fPath;
		
		FileUtils fileUtils = new FileUtils();
		String tempToDelete[]= { BACKUP_TEMP_FULL_HEADER_FULLPATH,
									ASUS_BACKUP_LOCATION_FULLPATH +".full_header_temp_zip",
									ASUS_BACKUP_LOCATION_FULLPATH + ".header_temp_zip_temp"};

		for (i=0; i<tempToDelete.length; i++) {
			fPath = tempToDelete[i];

			if (fPath != null) {
				File f = new File(fPath);
				try {
					if(f.exists()) {
						if (!fileUtils.del(fPath)) {
							Log.w("GeneralUtils", "failed to clear backup trash: " + fPath);
						}
					}
				} catch (InterruptedException e) {
					Log.e("GeneralUtils", "clean backup trash is interrupted!", e);
					break;
				}
			}
		}
		File f = new File(ASUS_BACKUP_LOCATION_FULLPATH);
		if(f.exists()){
			File[] files = f.listFiles();
			if(files != null){
				for(i = 0; i < files.length; i++){
					if(files[i].getAbsolutePath().endsWith(".abu_temp") || files[i].getAbsolutePath().endsWith(".aen")){
						files[i].delete();
					}
				}
			}
		}
	}

	/**
	 * Same threading rule as forceCleanAllBackupTrash; the two restore cleaners always run in this
	 * order.
	 */
	public static void cleanRestoringTrash(OnDeleteEndListener listener) {
		final OnDeleteEndListener delListener = listener;
		Thread thr = new Thread() {
			@Override
			public void run() {
				cleanRestoringTrash();
				cleanSingleRestoreTrash();
				delListener.onDeleteEnd();
			}
		};
		
		if (delListener != null) {
			thr.start();
		} else {
			cleanRestoringTrash();
			cleanSingleRestoreTrash();
		}
	}

	/**
	 * Scans the top level of the backup folder. The first branch catches every name that starts
	 * with "." and ends with "_temp", and removes it with File.delete, which removes only files or
	 * empty folders. Folders named ".*_abutemp" are removed through FileUtils.del, and an
	 * interrupt there abandons the remaining entries.
	 */
	private static void cleanRestoringTrash() {
		FileUtils fileUtils = new FileUtils();
		String restore_dir = ASUS_BACKUP_LOCATION_FULLPATH ;
		File f = new File(restore_dir);
		
		File[] fileList = f.listFiles();
		if (fileList != null) {
			for (File file : fileList) {
				String fileName = file.getName();
				if (fileName.startsWith(".") && fileName.endsWith("_temp")) {
					if(DEBUG)
						Log.d("GeneralUtils", "file starts with \".\" and ends with _temp: " + file);
					file.delete();
				} else if (fileName.equals(".header_temp")){
					if(DEBUG)
						Log.d("GeneralUtils", "file starts with \".\" and ends with _temp: " + file);
					file.delete();
				} else if (fileName.equals(".single_header_temp")){
					deleteFile(file);
				} else {
					try {
						if (fileName.startsWith(".") && fileName.endsWith("_abutemp")) {
							if(DEBUG)
								Log.d("GeneralUtils", "folder starts with \".\" and ends with _abutemp: " + file);
							if (!fileUtils.del(file.getAbsolutePath())) {
								Log.w("GeneralUtils", "folder: " + fileName + " failed to be deleted");
							}
						}
					} catch (InterruptedException e) {
						Log.e("GeneralUtils", "clean restore trash is interrupted!", e);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Applies the same name rules one level inside the single-header folder; the folder itself is
	 * not removed here.
	 */
	public static void cleanSingleRestoreTrash(){
		FileUtils fileUtils = new FileUtils();
		String restore_dir = ASUS_BACKUP_LOCATION_FULLPATH + ".single_header_temp/";
		File f = new File(restore_dir);
		if(f.exists()){
			File[] fileList = f.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					String fileName = file.getName();
					if (fileName.startsWith(".") && fileName.endsWith("_temp")) {
						if(DEBUG)
							Log.d("GeneralUtils", "file starts with \".\" and ends with _temp: " + file);
						file.delete();
					} else if (fileName.equals(".header_temp")){
						if(DEBUG)
							Log.d("GeneralUtils", "file starts with \".\" and ends with _temp: " + file);
						file.delete();
					} else {
						try {
							if (fileName.startsWith(".") && fileName.endsWith("_abutemp")) {
								if(DEBUG)
									Log.d("GeneralUtils", "folder starts with \".\" and ends with _abutemp: " + file);
								if (!fileUtils.del(file.getAbsolutePath())) {
									Log.w("GeneralUtils", "folder: " + fileName + " failed to be deleted");
								}
							}
						} catch (InterruptedException e) {
							Log.e("GeneralUtils", "clean restore trash is interrupted!", e);
							return;
						}
					}
				}
			}
		}

	}
	/******************** file access util end **********************/

	public static void addFileToMTP(Context context, File file) throws IOException {
		// Does nothing for plain files. For a directory under INTERNAL_PATH, it registers each
		// path component in turn, parents first, so every parent's MediaStore ID exists before its
		// child is added: root "/r" and directory "/r/A/B" register "/r/A", then "/r/A/B". A
		// directory outside the root leaves an empty remainder, so nothing is registered.
		String filePath = file.getAbsolutePath();
		String internalPath;

		if(file.isDirectory()) {
			if(filePath.startsWith(INTERNAL_PATH)) 
				internalPath = GeneralUtils.INTERNAL_PATH;
			else{
				internalPath = filePath;
			}

			String[] list = TextUtils.split(filePath.substring(internalPath.length()), "/");
			StringBuilder path = new StringBuilder(internalPath);
			for(String name : list){
				if(!TextUtils.isEmpty(name)) {
					path.append("/").append(name);
					addFolder(context, path.toString());
				}
			}
		}
	}

	private static boolean addFolder(Context context, String filePath) throws IOException {
		File file = new File(filePath);
		ContentValues values;
		// An ID of 0 means no row exists, so folders already known to MediaStore are not inserted
		// twice.
		if (getFileID(context, file) == 0) {
			values = new ContentValues();
			String path= file.getCanonicalPath();
			values.put(MediaStore.Files.FileColumns.DATA,path);
			values.put(MediaStore.Files.FileColumns.FORMAT, MtpConstants.FORMAT_ASSOCIATION);
			values.put(MediaStore.Files.FileColumns.TITLE, file.getName());
			// The parent ID comes from the same lookup and is 0 when the parent has no row.
			values.put(MediaStore.Files.FileColumns.PARENT,
					getFileID(context, file.getParentFile()));

			context.getContentResolver().insert(MEDIA_SCAN_URI, values);
		}
		return true;
	}

	/**
	 * Returns the row ID whose stored path equals the canonical path. It returns 0 when no row
	 * matches, when several rows match, or when the query yields no cursor.
	 */
	public static int getFileID(Context context, File f) throws IOException{
		int result = 0;
		ContentResolver mCr = context.getContentResolver();
		// The canonical form resolves ".." and symlinks, so the lookup compares the same kind of
		// path that addFolder stores.
		final String pathindb = f.getCanonicalPath();
		
		String selection="_data=?";
		
		if(pathindb != null){
			Cursor c = mCr.query(MEDIA_SCAN_URI, new String[] {
					android.provider.MediaStore.MediaColumns._ID}, selection, new String[]{pathindb}, null);
			
			if(c != null){
				try {
					if (c.moveToFirst() && c.getCount()==1) {
						result = c.getInt(0);
					}
				} finally {
					if (c != null) {
						c.close();
					}											
				}
			}
		}

		if(DEBUG)
			Log.d("GeneralUtils", "getFileID r = " + Integer.toString(result) + ", " + f.getCanonicalPath());

		return result;
	}

	/**
	 * Creates or overwrites the file. The stream is closed even if the write fails, and any
	 * exception, such as a missing parent folder, returns false after printing the stack trace.
	 */
	static public boolean writeFile(byte[] data, String filename) {
		File file = new File(filename);
		boolean isOk = false;
		
		try {
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				outStream.write(data);
			} finally {
				outStream.close();
			}
			isOk = true;
		} catch(Exception e){
			e.printStackTrace();
			isOk = false;
		}
		return isOk;
	}

	/**
	 * A shared zero-length array returned on any read failure; bytesToBitmap turns it into null.
	 */
	public static final byte[] EMPTY_DATA = new byte[0];
	static public byte[] getFileData(String filename) {
		InputStream stream = null;
		try {
			File file = new File(filename);
			stream = new FileInputStream(file);

			// The buffer is sized from the file length up front, and the loop repeats because a
			// single read may return fewer bytes than requested.
			byte[] buffer = new byte[(int) file.length()];

			int offset = 0;
			while (offset < buffer.length) {
				int numRead = stream.read(buffer, offset, buffer.length - offset);
				if (numRead < 0) {
					break;
				}
				offset += numRead;
			}

			// If the stream ends early, the result is treated as a failure. Since a missing file
			// also gives EMPTY_DATA, callers cannot tell an empty file from an error.
			if (offset < buffer.length) {
				return EMPTY_DATA;
			} else {
				return buffer;
			}
		} catch (IOException notSupportedException) {
			return EMPTY_DATA;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException shouldNotHappen) {
				}
			}
		}
	}

	/******************** Drawable <-> byte[] util begin **************************/
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Uses the drawable's intrinsic size; Bitmap.createBitmap throws when either dimension is
		// zero or negative.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Translucent drawables keep alpha in ARGB_8888, while opaque ones use RGB_565 at half the
		// memory.
		Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ?
														Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	public static byte[] bitmapToBytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

	public static Bitmap bytesToBitmap(byte[] data) {
		Bitmap bmp;
		// An empty array short-circuits to null without decoding; decodeByteArray also returns
		// null for bytes it cannot decode.
		if(data.length == 0) {
			bmp = null;
		} else {
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bmp;
	}
	/******************** Drawable <-> byte[] util end **************************/

	public static void deleteFile(File file){
		// Deletes depth-first, children before their folder, because File.delete fails on a
		// non-empty directory. A path that is neither file nor directory is ignored, and delete
		// failures are not reported.
		if(file.isFile()){
			file.delete();
			return;
		}
		if(file.isDirectory()){
			File[] childFiles = file.listFiles();
			if(childFiles == null || childFiles.length == 0){
				file.delete();
				return;
			}
			for(int i = 0; i < childFiles.length;++i){
				deleteFile(childFiles[i]);
			}
			file.delete();
		}
		
	}

	/**
	 * Called on the background cleanup thread, so any UI work in it must be posted to the main
	 * thread.
	 */
	public interface OnDeleteEndListener {
		public void onDeleteEnd();
	}
}
