package com.teltario.backuprestore.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class CallLogInfo {
	private Context mContext = null;
	public ArrayList<CallLogClass> mCallLogClassList = null;

	public static final String CALLLOG_FILEMANE = "calllogfile";

	/**
	 * One call as stored in the backup file. The file holds an ArrayList of these, so changing
	 * the fields or serialVersionUID affects whether older files can still be read.
	 */
	public static class CallLogClass implements Serializable {

		private static final long serialVersionUID = 1L;
		public String number;
		public long date;		  // time: full value
		public long duration;	  // seconds
		public int type;		  // incoming=1 outgoing=2 missed=3 ...
		public int isNew;
		public String name;		  // cached name
		public int numberType;
		public String numberLabel;
		public String countryIso;
		public int presentation;
		public String phoneAccountComponent;
		public String phoneAccountId;
		public int features;
		public int isRead;
	}

	public CallLogInfo(Context context) {
		mContext = context;
		mCallLogClassList = new ArrayList<CallLogClass>();
	}

	/**
	 * Appends every call to mCallLogClassList, newest first. A null cursor or an SQLiteException
	 * gives false.
	 */
	private boolean ReadCalllog() {
		Cursor cursor = null;
		boolean res = true;
		try {
			ContentResolver conResolver = mContext.getContentResolver();
			String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE,
					CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.NEW,
					CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
					CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.COUNTRY_ISO,
					CallLog.Calls.NUMBER_PRESENTATION, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
					CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.FEATURES, CallLog.Calls.IS_READ };
			cursor = conResolver.query(CallLog.Calls.CONTENT_URI, projection, null, null,
					CallLog.Calls.DATE + " desc");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					CallLogClass calllog = new CallLogClass();
					calllog.number = cursor.getString(0);
					calllog.date = cursor.getLong(1);
					calllog.duration = cursor.getLong(2);
					calllog.type = cursor.getInt(3);
					calllog.isNew = cursor.getInt(4);
					calllog.name = cursor.getString(5);
					calllog.numberType = cursor.getInt(6);
					calllog.numberLabel = cursor.getString(7);
					calllog.countryIso = cursor.getString(8);
					calllog.presentation = cursor.getInt(9);
					calllog.phoneAccountComponent = cursor.getString(10);
					calllog.phoneAccountId = cursor.getString(11);
					calllog.features = cursor.getInt(12);
					calllog.isRead = cursor.getInt(13);
					mCallLogClassList.add(calllog);
				}
			} else {
				res = false;
			}
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			res = false;
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return res;
	}

	/**
	 * Inserts every call of the list that compareDup does not already find. The first failed or
	 * null insert returns false, while earlier inserts stay.
	 */
	private boolean writeCalllog(List<CallLogClass> calllogList) {
		ContentResolver resolver = mContext.getContentResolver();
		for (CallLogClass calllog : calllogList) {
			if (compareDup(calllog)) {
				continue;
			}
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.NUMBER, calllog.number);
			values.put(CallLog.Calls.DATE, calllog.date);
			values.put(CallLog.Calls.DURATION, calllog.duration);
			values.put(CallLog.Calls.TYPE, calllog.type);
			values.put(CallLog.Calls.NEW, calllog.isNew);
			values.put(CallLog.Calls.CACHED_NAME, calllog.name);
			values.put(CallLog.Calls.CACHED_NUMBER_TYPE, calllog.numberType);
			values.put(CallLog.Calls.CACHED_NUMBER_LABEL, calllog.numberLabel);
			values.put(CallLog.Calls.COUNTRY_ISO, calllog.countryIso);
			values.put(CallLog.Calls.NUMBER_PRESENTATION, calllog.presentation);
			values.put(CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME, calllog.phoneAccountComponent);
			values.put(CallLog.Calls.PHONE_ACCOUNT_ID, calllog.phoneAccountId);
			values.put(CallLog.Calls.FEATURES, calllog.features);
			values.put(CallLog.Calls.IS_READ, calllog.isRead);
			try {
				Uri uri = resolver.insert(CallLog.Calls.CONTENT_URI, values);
				if (uri == null)
					return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the provider already holds a call with the same number, date in milliseconds,
	 * type and duration.
	 */
	private boolean compareDup(CallLogClass calllog) {
		Cursor cur = null;
		String selection;
		String[] selectionArgs;
		if (calllog.number != null) {
			selection = CallLog.Calls.NUMBER + "=? AND ";
			selectionArgs = new String[] { calllog.number, String.valueOf(calllog.date),
					String.valueOf(calllog.type), String.valueOf(calllog.duration) };
		} else {
			selection = CallLog.Calls.NUMBER + " IS NULL AND ";
			selectionArgs = new String[] { String.valueOf(calllog.date),
					String.valueOf(calllog.type), String.valueOf(calllog.duration) };
		}
		selection += CallLog.Calls.DATE + "=? AND " + CallLog.Calls.TYPE + "=? AND "
				+ CallLog.Calls.DURATION + "=?";
		try {
			cur = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID }, selection, selectionArgs, null);
			if ((cur != null) && cur.getCount() > 0) {
				return true;
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return false;
	}

	/**
	 * Overwrites the file with the whole of mCallLogClassList. Any IOException gives false.
	 */
	public boolean writeCalllogFile(File file) {
		boolean res = true;
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			try {
				oos.writeObject(mCallLogClassList);
			} finally {
				oos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}

	/**
	 * Replaces mCallLogClassList with the list read from the file. A missing file or any read
	 * error gives false, and the list is only replaced after a successful read.
	 */
	@SuppressWarnings("unchecked")
	public boolean readCalllogFile(File file) {
		boolean res = true;
		if (file.exists()) {
			try {
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						// Only these two classes may be resolved from the stream; the fields of
						// CallLogClass are Strings and primitives.
						if (!ArrayList.class.getName().equals(name)
								&& !CallLogClass.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in call log file");
						}
						return super.resolveClass(desc);
					}
				};
				try {
					mCallLogClassList = (ArrayList<CallLogClass>) ois.readObject();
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

	public boolean backupCalllog(String filename) {
		if (!ReadCalllog())
			return false;
		File calllogFile = new File(filename);
		return writeCalllogFile(calllogFile);
	}

	/**
	 * A missing or unreadable file gives false and inserts nothing.
	 */
	public boolean restoreCalllog(String filename) {
		File file = new File(filename);
		if (!readCalllogFile(file))
			return false;
		return writeCalllog(mCallLogClassList);
	}

	/**
	 * Counts the same set that ReadCalllog collects, and returns 0 when the query yields no
	 * cursor.
	 */
	public int getCalllogCount() {
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls._ID }, null, null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return count;
	}
}
