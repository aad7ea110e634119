/*
 * Backs up the device's SMS messages to a file and restores them from it. backupSms reads the sms
 * content provider into mSmsClassList through ReadSms and then Java-serializes that list with
 * writeSmsFile. restoreSms replaces the list through readSmsFile, inserts every message compareDup
 * does not find through writeSms, and then runs updateThreadDate. mSmsClassList is the state
 * shared by these steps, so each read must finish before its matching write. When asked, each
 * insert reports the new row back through mSendSmsListener.
 */
package com.teltario.backuprestore.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;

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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsInfo {
	private Context mContext = null;
	/**
	 * Filled by ReadSms or replaced by readSmsFile, then consumed by writeSmsFile or writeSms.
	 */
	public ArrayList<SmsClass> mSmsClassList = null; 
	/**
	 * Optional; when null, TransBackImportmsgID queries the new row but reports it to no one.
	 */
	public SendSmsListener mSendSmsListener;
	public static int currentCode = 0;
	
	/**
	 * Written to and read from the backup file by Java serialization, so these fields form the
	 * file format; serialVersionUID must stay 1L or older files fail to load with
	 * InvalidClassException.
	 */
	public static class SmsClass implements Serializable {
		
		private static final long serialVersionUID = 1L;
		public long id;			  // ID
		public String person; 	  // person ('RawContacts'ID)	
		public String address;	  // number
		public String body; 	  // content
		/**
		 * Display copy made from longtime; only longtime is written back on restore.
		 */
		public String date;		  // time: yyyy-MM-dd HH:mm:ss
		public long longtime;  // time: full value
		public long date_sent;
		/**
		 * typeToUri also maps 3 to the draft folder; any other value goes to the plain sms URI.
		 */
		public int type;   //inbox=1 outbox=4
		public String read;  // 0:unread 1:read
		public long threadid;
		public String reply_path_present;
		public int sub_id;
		public boolean isreceived;
		public String guid;
	}
	public interface SendSmsListener{
		public  void ImportSmsReturn(SmsClass sms);
	}
	public SmsInfo(Context context) {
		mContext = context;
		mSmsClassList = new ArrayList<SmsClass>();
	}

	/**
	 * Formats in the device's default time zone, so the same message can show a different date
	 * string on another device.
	 */
	public static final SimpleDateFormat  simpleDateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
 	/**
 	 * Appends every non-draft message, newest first, to mSmsClassList without clearing it first.
 	 * Returns false only on SQLiteException; a null cursor adds nothing and still returns true.
 	 */
 	private boolean ReadSms(){
		Cursor cursor = null;
		boolean res = true;
		try {
			ContentResolver conResolver = mContext.getContentResolver();
			String []projection = new String[] {"_id", "person", "address", "body", "date","type","read","thread_id","sub_id","date_sent","reply_path_present"};
			Uri smsUri = Uri.parse("content://sms");
			// type 3 is the draft type, per typeToUri, so drafts are never backed up.
			cursor = conResolver.query(smsUri, projection, "type<>3", null, "date desc");      
			if(cursor != null) {				
				//ColumnIndex
				int idColumn = cursor.getColumnIndex("_id");
				int nameColumn = cursor.getColumnIndex("person");
				int phoneNumberColumn = cursor.getColumnIndex("address");
				int smsbodyColumn = cursor.getColumnIndex("body");
				int dateColumn = cursor.getColumnIndex("date");
				int typeColumn = cursor.getColumnIndex("type");
				int readColumn = cursor.getColumnIndex("read");				
				int threadidColumn = cursor.getColumnIndex("thread_id");
				int subidColumn = cursor.getColumnIndex("sub_id");
 				
				while(cursor.moveToNext()){
					SmsClass smsclass = new SmsClass();
					smsclass.id = cursor.getLong(idColumn);
					smsclass.person = cursor.getString(nameColumn);
					smsclass.address = cursor.getString(phoneNumberColumn);
					smsclass.body = cursor.getString(smsbodyColumn);									
					Date smsDate = new Date(cursor.getLong(dateColumn));
					smsclass.longtime = cursor.getLong(dateColumn);
					smsclass.date = simpleDateFormat.format(smsDate);
					smsclass.type = cursor.getInt(typeColumn);
					smsclass.read = cursor.getString(readColumn);
					smsclass.threadid = cursor.getLong(threadidColumn);
					smsclass.sub_id = cursor.getInt(subidColumn);
					smsclass.date_sent = cursor.getLong(cursor.getColumnIndex("date_sent"));
					smsclass.reply_path_present = cursor.getString(cursor.getColumnIndex("reply_path_present"));
					mSmsClassList.add(smsclass);	
				}
								
				cursor.close();									
			}
			
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			res = false;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return res;
	}
	/**
	 * Inserts each message in order, skipping those compareDup reports as present. Stops at the
	 * first insert that returns null or throws and returns false; rows inserted before it stay.
	 * id, threadid and guid are not written, so the provider assigns the new id and thread.
	 */
	public boolean writeSms(Object objSmsArray,boolean needReturnMsgID){
		@SuppressWarnings("unchecked")
		List<SmsClass> smsList = (List<SmsClass>)objSmsArray;
		int count = smsList.size();
		SmsClass smsClass ;
		ContentResolver resolver = mContext.getContentResolver();
		for(int i=0;i<count;i++){			
			ContentValues values = new ContentValues();		
			smsClass = smsList.get(i);	
			if(false == compareDup(smsClass)){			
				values.put("address", smsClass.address);
				values.put("type", smsClass.type);
				values.put("read",smsClass.read);
				values.put("body", smsClass.body);
				values.put("date", smsClass.longtime);
				values.put("person", smsClass.person);
				values.put("date_sent", smsClass.date_sent);
				values.put("reply_path_present", smsClass.reply_path_present);
				values.put("sub_id", smsClass.sub_id);
				try {
					Uri uri = resolver.insert(Uri.parse(typeToUri(smsClass.type)), values);
					if (uri != null) {
						if(needReturnMsgID)
							TransBackImportmsgID(smsClass,uri);

				}
				else
					return false;				
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Pairs the backed-up address and guid with the new row's id, thread id and read value. If the
	 * query fails or finds no row, those three stay 0, 0 and null, and the listener is still
	 * called.
	 */
	private void TransBackImportmsgID(SmsClass smsclass,Uri uri){
		// get old guid and message id	
		SmsClass importbackSms = new SmsClass();
		importbackSms.address = smsclass.address;
		importbackSms.guid = smsclass.guid;
		ContentResolver conResolver = mContext.getContentResolver();
		String []projection = new String[] {"_id", "person", "address", "body", "date","type","read","thread_id"};
		Cursor cursor = conResolver.query(uri, projection, null, null, null);
		try {
			if ((cursor != null) && cursor.moveToNext()) {		    
				int idColumn = cursor.getColumnIndex("_id");
				int readColumn = cursor.getColumnIndex("read");				
				int threadidColumn = cursor.getColumnIndex("thread_id");
				importbackSms.id = cursor.getLong(idColumn);
				importbackSms.threadid = cursor.getLong(threadidColumn);
				importbackSms.read = cursor.getString(readColumn);
			}

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}		
		if(mSendSmsListener != null)
			mSendSmsListener.ImportSmsReturn(importbackSms);

	}
	private String typeToUri(int type) {
		String ret = "content://sms";
		switch (type) {
		case 1:
			ret = "content://sms/inbox";
			break;
		case 4:
			ret = "content://sms/outbox";
			break;

		case 3:
			ret = "content://sms/draft";
			break;

		default:
			break;
		}
		return ret;

	}

	
	/**
	 * Overwrites any existing content with the whole of mSmsClassList; returns false on any
	 * IOException.
	 */
	public boolean writeSmsFile(File file){		
		boolean res = true;
		try {
			if(!file.exists()){
				file.createNewFile();	
			}			
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
			try {
				oos.writeObject(mSmsClassList);
			} finally {
				oos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			res = false;
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		}
		return res;
	}
	
	/**
	 * On success mSmsClassList becomes the file's list; on failure or a missing file it keeps its
	 * previous content and the result is false.
	 */
	public boolean readSmsFile(File file){
		boolean res = true;
		if(file.exists()){
			try {
				// resolveClass is overridden so that any class other than ArrayList or SmsClass
				// throws InvalidClassException, an IOException, which the catch below turns into
				// false.
				ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!ArrayList.class.getName().equals(name)
								&& !SmsClass.class.getName().equals(name)) {
							throw new InvalidClassException(name, "Unexpected class in SMS file");
						}
						return super.resolveClass(desc);
					}
				};			
				try {
					mSmsClassList = (ArrayList<SmsClass>)ois.readObject();
				} catch (ClassNotFoundException e) {
					res = false;
					e.printStackTrace();
				} finally {
					ois.close();
				}
			} catch(StreamCorruptedException e){				
				res = false;
				e.printStackTrace();
			}catch (FileNotFoundException e) {
				res = false;
				e.printStackTrace();
			}catch (IOException e) {
				res = false;
				e.printStackTrace();
			}
			
		}else{
	    	res = false;
	    }
		
		return res;
	}
	/**
	 * True when the provider already holds a message with the same address, date, type and read
	 * values. address must be non-null. Example: address 555 with longtime 1000, type 1 and read
	 * "1" gives "address='555' AND date=1000 AND type=1 AND read=?" with the argument "1".
	 */
	public boolean compareDup(SmsClass smscls) {
	
		Cursor cur = null;
		ContentResolver cr = mContext.getContentResolver();
		String selection;
		String[] selectionArgs = null;
		String statementStr = new String();
		String strAreaCode;
		strAreaCode = smscls.address;
		
		// Doubling each quote keeps it inside the SQL literal, e.g. O'Neil becomes 'O''Neil'.
		if (smscls.address.contains("'")) {
			strAreaCode = smscls.address.replace("'", "''");
		}
		// set compare code
		selection = statementStr + "address=" + "'" + strAreaCode + "'"
				+ " AND " + "date=" + smscls.longtime + " AND " + "type="
				+ smscls.type + " AND " + "read=";
		// read comes from the backup file, so it is bound instead of concatenated
		if (smscls.read != null) {
			selection += "?";
			selectionArgs = new String[] {smscls.read};
		} else {
			// In SQL "read=null" matches no row, so a message with a null read is always treated
			// as new.
			selection += "null";
		}
		Uri smsUri = Uri.parse("content://sms");
		cur = cr.query(smsUri, null, selection, selectionArgs, null);
		try {
			// A null cursor or any error while counting counts as no duplicate, so the message is
			// inserted.
			if ((cur != null) && cur.getCount() > 0) {
				cur.close();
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
	 * A ReadSms failure returns before the file is created or touched.
	 */
	public boolean backupSms(String filename){
		if (!ReadSms())
			return false;
		File smsFile = new File(filename);
		return writeSmsFile(smsFile);
	}

	public static String SMS_FILENAME = "smsfile";
	/**
	 * updateThreadDate runs even when writeSms fails part-way, and its own result is not checked.
	 */
	public boolean restoreSms(String filename){
		File file = new File(filename);
		boolean res = readSmsFile(file);
		if (!res)
			return false;
		res = writeSms(mSmsClassList,false);
		updateThreadDate();
		return res;
	}
	
	/**
	 * Uses the same non-draft filter as ReadSms; returns 0 when the query yields no cursor.
	 */
	public int getSmsCount(){
		Cursor cursor = null;
		int count = 0;
		ContentResolver conResolver = mContext.getContentResolver();
		String []projection = new String[] {"_id"};
		Uri smsUri = Uri.parse("content://sms");
		cursor = conResolver.query(smsUri, projection, "type<>3", null, "date desc");      
		try {		
			if(cursor != null) {	
				count = cursor.getCount();		
				cursor.close();									
			}
		
		} catch (Exception e) {
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return count;
	}
	/**
	 * Visits messages oldest first and sets each one's thread date, so the last write per thread
	 * is its newest date. Example: thread 7 with dates 100 and 300 is updated to 100 and then to
	 * 300, ending at 300. This makes one update per message.
	 */
	public boolean updateThreadDate(){
		Cursor cursor = null;
		boolean res = true;
		try {
			ContentResolver conResolver = mContext.getContentResolver();
			String []projection = new String[] {"_id", "date","thread_id"};
			Uri smsUri = Uri.parse("content://sms");
			// thread_id>0 skips messages with no thread, which would have no row to update.
			cursor = conResolver.query(smsUri, projection, "thread_id>0", null, "date asc");      
			if(cursor != null) {				
				//ColumnIndex
				int idColumn = cursor.getColumnIndex("_id");
				int dateColumn = cursor.getColumnIndex("date");		
				int threadidColumn = cursor.getColumnIndex("thread_id");
 				
				while(cursor.moveToNext()){
					long thread_id = cursor.getLong(threadidColumn);
					long date = cursor.getLong(dateColumn);
				        ContentValues updateValues = new ContentValues();
				        updateValues.put(Telephony.Threads.DATE, date);
				        mContext.getContentResolver().update(Telephony.Threads.CONTENT_URI,
						updateValues, "_id=" + thread_id, null);
				}								
				cursor.close();									
			}
			
		} catch (SQLiteException ex) {
			ex.printStackTrace();
			res = false;
		} finally {
			if(cursor != null)
				cursor.close();
		}
		return res;
	}	
}
