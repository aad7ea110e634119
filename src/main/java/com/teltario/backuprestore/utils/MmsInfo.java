package com.teltario.backuprestore.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the record list and folder paths shared by the backup and restore steps; the resolver
 * field is static, so every new instance overwrites it for all instances.
 */
public class MmsInfo {

	public Context mContext = null;
	/**
	 * Set by each constructor call and used by the private read and write helpers.
	 */
	public static ContentResolver mConResolver = null;
	/**
	 * ReadMms appends to this list without clearing it, while readMmsFile replaces it outright.
	 */
	public ArrayList<MmsClass> mMmsClassList = null;
	
	/**
	 * Results of the latest queryMmsAttachment call; both are reset to null at the start of each
	 * call.
	 */
	private String mMmsAttachmentName = null;
    private byte[] mMmsAttachmentData = null;
    
    /**
     * Folder that readPart writes attachment files into; set by backupMms.
     */
    public String backupFilePath = "";
    /**
     * Folder that writePart reads attachment files from; set by restoreMms.
     */
    public String restoreFilePath = "";
    
    public static String MMS_FILENAME = "mmsfile";
    
    /**
     * One MMS message flattened into plain fields named after provider columns; the fixed
     * serialVersionUID lets files written before a compatible field change still deserialize.
     */
    static public class MmsClass implements Serializable{
		private static final long serialVersionUID = 1L;
		public String date;
		/**
		 * Source row id, reused as the prefix of attachment file names.
		 */
		public int mid;
		public String sub;
		public String sub_cs;
		public String tr_id;
		public String m_id;
		public String exp;
		public String m_cls;
		public String pri;
		public String read;
		public String rr;
		public String resp_st;
		public String d_rpt;
    	public String ct_t;
    	public String m_type;
    	public String pdu_v;
    	public byte[] partData;
    	public String partType;
    	public String partName;
    	/**
    	 * Slot 1 holds the address row whose type is 137; slot 2 holds the last address row of any
    	 * other type.
    	 */
    	public String addr_address1;
    	public String addr_charset;
    	public String addr_contactid;
    	public String addr_type1;
    	public String addr_address2;
    	public String addr_type2;
    	/**
    	 * Part slots by suffix: 1 is text/plain, 2 is smil, 3 is any other content type; ct is the
    	 * content type, text the inline text, cl the content location.
    	 */
    	public String part_ct1;
    	public String chset;
    	public String part_ct2;
    	public String part_ct3;
    	public String part_text1;
    	public String part_text2;
    	public String part_text3;
    	public String part_cl1;
    	public String part_cl2;
    	public String part_cl3;
    	public int sub_id;
    	public int msgbox;
    	/**
    	 * Raw date column value; ReadMms treats it as seconds, and compareDup uses it as the
    	 * duplicate key.
    	 */
    	public long longtime; 
    	public long thread_id;
    }
    
    /**
     * Returns the bytes found by the latest queryMmsAttachment, or null if it found no attachment
     * or failed.
     */
    public byte[] getMmsAttachmentData() {
        return mMmsAttachmentData;
    }

    public MmsInfo(Context context) throws Exception {
		super();
		mContext = context;
		mConResolver = mContext.getContentResolver();

		mMmsClassList = new ArrayList<MmsClass>();
	}
    /**
     * Builds one MmsClass per provider row, fetching its addresses and parts; a record whose
     * readPart fails is left out, and any other exception ends the scan with false while keeping
     * records already added.
     */
    private boolean ReadMms(){
		Cursor cursor = null;
        boolean bResponse = true;
		String[] projection = null;
		ContentResolver conResolver = mConResolver;
        Uri mmsUri = Uri.parse("content://mms");

		try {
			// Only rows whose msg_box is not 3 are read.
			String selection = new String("msg_box<>3");
			cursor = conResolver.query(mmsUri, projection, selection, null,
					null);
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			if (cursor != null) {
				int IDIndex = cursor.getColumnIndex("_id");
				int SubIndex = cursor.getColumnIndex("sub");
				int SubCsIndex = cursor.getColumnIndex("sub_cs");
				int M_IdIndex = cursor.getColumnIndex("m_id");
				int DateIndex = cursor.getColumnIndex("date");
				int ReadIndex = cursor.getColumnIndex("read");
				int CTTIndex = cursor.getColumnIndex("ct_t");
				int MTYPEIndex = cursor.getColumnIndex("m_type");
				int PDUVIndex = cursor.getColumnIndex("v");
				int TRIDIndex = cursor.getColumnIndex("tr_id");
				int MSGBOXIndex = cursor.getColumnIndex("msg_box");
				int ThreadIndex = cursor.getColumnIndex("thread_id");
				int ExpIndex = cursor.getColumnIndex("exp");
				int MclsIndex = cursor.getColumnIndex("m_cls");
				int PriIndex = cursor.getColumnIndex("pri");
				int RRIndex = cursor.getColumnIndex("rr");
				int RespstIndex = cursor.getColumnIndex("resp_st");
				int DrptIndex = cursor.getColumnIndex("d_rpt");
				int SubidIndex = cursor.getColumnIndex("sub_id");

				while (cursor.moveToNext()) {
					MmsClass mmsClass = new MmsClass();
					mmsClass.mid = cursor.getInt(IDIndex);
					// String form of the row id, used to select this message's addr and part rows.
					String strTemp = Integer.toString(mmsClass.mid);
					try {
						String tmp = cursor.getString(SubIndex);
						if (tmp != null) {
							// Re-decodes the subject: its characters are taken as ISO-8859-1 bytes
							// and read as UTF-8, so the two chars "Ã©" (bytes C3 A9) become "é";
							// WriteMms applies the reverse.
							mmsClass.sub = new String(tmp.getBytes("iso-8859-1"), "UTF-8");
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// The column holds seconds, while Date expects milliseconds, so 1000 becomes
					// 1000000.
					Date date = new Date(cursor.getLong(DateIndex) * 1000);
					mmsClass.longtime = cursor.getLong(DateIndex);
					mmsClass.date = fmt.format(date);
					mmsClass.sub_cs = cursor.getString(SubCsIndex);
					mmsClass.tr_id = cursor.getString(TRIDIndex);
					mmsClass.m_id = cursor.getString(M_IdIndex);
					mmsClass.exp = cursor.getString(ExpIndex);
					mmsClass.m_cls = cursor.getString(MclsIndex);
					mmsClass.pri = cursor.getString(PriIndex);
					mmsClass.rr = cursor.getString(RRIndex);
					mmsClass.resp_st = cursor.getString(RespstIndex);
					mmsClass.d_rpt = cursor.getString(DrptIndex);
					mmsClass.read = cursor.getString(ReadIndex);

					mmsClass.ct_t = cursor.getString(CTTIndex);
					mmsClass.m_type = cursor.getString(MTYPEIndex);
					mmsClass.pdu_v = cursor.getString(PDUVIndex);
					mmsClass.msgbox = cursor.getInt(MSGBOXIndex);
					mmsClass.thread_id = cursor.getLong(ThreadIndex);
					mmsClass.sub_id = cursor.getInt(SubidIndex);

					readAddr(strTemp, mmsClass);
					// Addresses are always read, but the record is kept only when its parts were
					// read without an exception.
					if(readPart(strTemp, mmsClass) == false) continue;
					
			        mMmsClassList.add(mmsClass);
				}
			}
		} catch (Exception e) {
			bResponse = false;
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return bResponse;
    }

    
	/**
	 * Queries this message's addr rows; any exception is swallowed, leaving whatever address
	 * fields were set before it.
	 */
	private void readAddr(String id, MmsClass mmsClass) {
		String selectionAddr = new String("msg_id='" + id + "'");
		Uri uriAddr = Uri.parse("content://mms/" + id + "/addr");
		Cursor curAddr = null;
		try {
			curAddr = mConResolver.query(uriAddr, null, selectionAddr, null,
					null);
			if (curAddr != null) {
				while (curAddr.moveToNext()) {
					int otype = curAddr.getInt(curAddr.getColumnIndex("type"));
					String oadaress = curAddr.getString(curAddr
							.getColumnIndex("address"));
					if (otype == 137) {
						mmsClass.addr_type1 = Integer.toString(otype);
						mmsClass.addr_address1 = oadaress;
					} else {
						mmsClass.addr_type2 = Integer.toString(otype);
						mmsClass.addr_address2 = oadaress;
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (null != curAddr) {
				curAddr.close();
				curAddr = null;
			}
		}
	}

	/**
	 * Reads this message's part rows into a 3x3 table and copies it back to the record's part
	 * fields; it returns false only when an exception occurs, which makes ReadMms drop the
	 * message.
	 */
	private boolean readPart(String id, MmsClass mmsClass) {
		int index, _id;
		String part_id;
		Uri uriPart;
		
		uriPart = Uri.parse("content://mms/part/"); 
		String selectionPart = new String("mid='" +id+"'"); 
		Cursor curPart = null;
		boolean res = true;

		try {
			 curPart = mConResolver.query(uriPart, null, selectionPart, null, null); 
			 // Rows: 0 text/plain, 1 smil, 2 other; columns: content type, text, content location.
			 // Starting from the record's fields keeps any slot that no part row fills.
			 String[][] arrParts = new String[3][3];
			 arrParts[0][0] = mmsClass.part_ct1;
			 arrParts[1][0] = mmsClass.part_ct2;
			 arrParts[2][0] = mmsClass.part_ct3;

			 arrParts[0][1] = mmsClass.part_text1;
			 arrParts[1][1] = mmsClass.part_text2;
			 arrParts[2][1] = mmsClass.part_text3;

			 arrParts[0][2] = mmsClass.part_cl1;
			 arrParts[1][2] = mmsClass.part_cl2;
			 arrParts[2][2] = mmsClass.part_cl3;
			 
			 if(null != curPart) { 
				 int ctIndex = curPart.getColumnIndex("ct");
				 int clIndex = curPart.getColumnIndex("cl");
				 // at most three parts are read: text, smil and one attachment
				 for (index = 0; curPart.moveToNext() && index < 3; index++){ 
					  String temp = curPart.getString(ctIndex);
					  // A null content type throws here, and the catch turns that into a false
					  // return, dropping the whole message.
					  if(temp.endsWith("application/smil")){
						  arrParts[1][0] = temp;
						  int textIndex = curPart.getColumnIndex("text");
						  arrParts[1][1] = curPart.getString(textIndex);
						  textIndex = curPart.getColumnIndex("chset");
						  mmsClass.chset = curPart.getString(textIndex);
						  arrParts[1][2] = curPart.getString(clIndex);
					  }else if(temp.equals("text/plain")) {
						  arrParts[0][0] = temp;
						  arrParts[0][2] = curPart.getString(clIndex);
						  int textIndex = curPart.getColumnIndex("text");
						  mmsClass.part_text1 = curPart.getString(textIndex);
						  arrParts[0][1] = curPart.getString(textIndex);
						  textIndex = curPart.getColumnIndex("chset");
						  mmsClass.chset = curPart.getString(textIndex);
					  }else {
						  // Each later non-text, non-smil part overwrites row 2, so only the last
						  // such part among the first three rows remains.
						  arrParts[2][0] = temp;
						  int textIndex = curPart.getColumnIndex("text");
						  arrParts[2][1] = curPart.getString(textIndex);
						  arrParts[2][2] = curPart.getString(clIndex);
						  int idIndex = curPart.getColumnIndex("_id");
						  _id = curPart.getInt(idIndex);
						  part_id = Integer.toString(_id);
						  mmsClass.partType = temp;
						  mmsClass.partName = curPart.getString(clIndex);
						  // A part without a location name keeps its row 2 values but writes no
						  // file; continue still advances index, so it counts toward the three.
						  if(mmsClass.partName==null || mmsClass.partName.equalsIgnoreCase("")) continue;
						  // Fetches the bytes of the first part of this message that is neither
						  // smil nor text/plain, looked up by message id rather than by this
						  // part's id.
						  this.queryMmsAttachment(id);
						  byte[] attachData = this.getMmsAttachmentData();
						  // For mid 42 and partName "img.jpg" the file becomes
						  // backupFilePath/42_img.jpg, written only when bytes exist and the name
						  // resolves inside the folder.
						  if(attachData!=null && attachData.length!=0
								  && isInsideFolder(backupFilePath, mmsClass.partName)){
							  // the message id keeps same-named attachments of different messages apart
							  GeneralUtils.writeFile(attachData,backupFilePath+"/"+mmsClass.mid+"_"+mmsClass.partName);
						  }
					  }
				 } 
				 // Write-back happens only when the cursor was obtained; otherwise the part fields
				 // stay as they were.
				 mmsClass.part_ct1 = arrParts[0][0];
				 mmsClass.part_ct2 = arrParts[1][0];
				 mmsClass.part_ct3 = arrParts[2][0];

				 mmsClass.part_text1 = arrParts[0][1];
				 mmsClass.part_text2 = arrParts[1][1];
				 mmsClass.part_text3 = arrParts[2][1];

				 mmsClass.part_cl1 = arrParts[0][2];
				 mmsClass.part_cl2 = arrParts[1][2];
				 mmsClass.part_cl3 = arrParts[2][2];
			 }
		} catch (Exception e) { 
			res = false;
		} finally {
			if (null != curPart) {
				curPart.close();
				curPart = null;
			}
		}
		
		return res;
	}
	
	/**
	 * Re-inserts every record not already present by date; a failure on one record sets the result
	 * to false but the loop goes on with the rest. The subject conversion can throw
	 * UnsupportedEncodingException.
	 */
	@SuppressWarnings("unchecked")
	public boolean WriteMms(Object objMmsArray) throws UnsupportedEncodingException {
		boolean bResponse = true;

		ArrayList<MmsClass> mmsList = (ArrayList<MmsClass>) objMmsArray;
		int count = mmsList.size();

		for (int i = 0; i < count; i++) {
			ContentValues values = new ContentValues();
			MmsClass mmscls = mmsList.get(i);
			
			// process for compare , if exist , don't insert
			if(compareDup(mmscls) == true) continue;
			
            if (mmscls.sub != null) {
                String Subject = new String(mmscls.sub.getBytes("utf-8"),"iso8859-1");
                values.put("sub",Subject);                     
            }
			// Writing longtime back unchanged means a second restore finds each row through
			// compareDup and skips it.
			values.put("date", mmscls.longtime);
			values.put("msg_box", mmscls.msgbox);
			values.put("read", mmscls.read);
			values.put("ct_t", mmscls.ct_t);
			values.put("m_type", mmscls.m_type);
			values.put("v", mmscls.pdu_v);
			values.put("tr_id", mmscls.tr_id);
			values.put("sub_cs", mmscls.sub_cs);
			values.put("m_id", mmscls.m_id);
			values.put("exp", mmscls.exp);
			values.put("m_cls", mmscls.m_cls);
			values.put("pri", mmscls.pri);
			values.put("rr", mmscls.rr);
			values.put("resp_st", mmscls.resp_st);
			values.put("d_rpt", mmscls.d_rpt);
			values.put("sub_id", mmscls.sub_id);

			// id[0] is the thread id and id[1] the temporary SMS row created to obtain it.
			int[] id = getThreadId(mmscls);
			int threadid = id[0];
			int smsid = id[1];
			// With no thread, getThreadId has already removed any temporary SMS, so the record is
			// simply skipped.
			if (threadid == 0)
				continue;
			
			
			values.put("thread_id", threadid);
			// The provider returns the new row's URI; querying it yields the numeric _id needed
			// for the addr and part URIs.
			Uri uriInsert = writePdu(values);

			Cursor curTmp = null;
			int newid = 0;
			try {
				curTmp = mConResolver.query(uriInsert, null, null, null, null);
				if (null != curTmp) {
					if (curTmp.moveToFirst()) {
						int index = curTmp.getColumnIndex("_id");
						newid = curTmp.getInt(index);
					}
				}else{
					bResponse = false;
				}
			} catch (Exception e) {
				bResponse = false;
			} finally {
				if (null != curTmp) {
					curTmp.close();
					curTmp = null;
				}
			}
			
			try {
				// A zero id means the insert or its read-back failed, so no addr or part rows are
				// written for it.
				if (newid == 0) {
					bResponse = false;
				} else {
					writeAddr(mmscls, newid);
					writePart(mmscls, newid);
				}
				
			} catch (Exception e) {
				bResponse = false;
			} finally {
				// Runs whether or not writing succeeded, removing the temporary SMS created by
				// getThreadId.
				int threadId = threadid;
				String newid_str = Integer.toString(smsid);
				DeleteTempSms(threadId, newid_str);
			}
		}
		return bResponse;
	}
	
	/**
	 * Inserts two addr rows reusing one ContentValues: the second keeps msg_id, charset and
	 * contact_id from the first and replaces only address and type.
	 */
	private void writeAddr(MmsClass mmsClass, int id) throws Exception {
		Uri uriAddr = Uri.parse("content://mms/" + id + "/addr");

		ContentValues values = new ContentValues();
		values.put("msg_id", id);
		values.put("address", mmsClass.addr_address1);
		values.put("charset", mmsClass.addr_charset);
		values.put("contact_id", mmsClass.addr_contactid);
		values.put("type", mmsClass.addr_type1);
		mConResolver.insert(uriAddr, values);

		values.put("address", mmsClass.addr_address2);
		values.put("type", mmsClass.addr_type2);
		mConResolver.insert(uriAddr, values);
	}

	/**
	 * Turns the record's three part slots into part rows under the new message: smil first, then
	 * text/plain, then the attachment, whatever their slot order. The attachment row carries no
	 * text; its bytes are loaded from restoreFilePath and streamed in after insert, and exceptions
	 * in that step are swallowed.
	 */
	private void writePart(MmsClass mmsClass, int id) {
		Uri uriPart;
		uriPart = Uri.parse("content://mms/" + id + "/part");
		boolean b1 = false;
		boolean b2 = false;
		boolean b3 = false;
		
		String[][] arrParts = new String[3][3];
		arrParts[0][0] = mmsClass.part_ct1;
		arrParts[1][0] = mmsClass.part_ct2;
		arrParts[2][0] = mmsClass.part_ct3;

		arrParts[0][1] = mmsClass.part_text1;
		arrParts[1][1] = mmsClass.part_text2;
		arrParts[2][1] = mmsClass.part_text3;

		arrParts[0][2] = mmsClass.part_cl1;
		arrParts[1][2] = mmsClass.part_cl2;
		arrParts[2][2] = mmsClass.part_cl3;

		ContentValues value1 = new ContentValues();
		ContentValues value2 = new ContentValues();
		ContentValues value3 = new ContentValues();

		for (int i = 0; i < 3; i++) {
			if (arrParts[i][0] == null || "".equals(arrParts[i][0])) {
				continue;
			}
			ContentValues values = new ContentValues();
			
			values.put("mid", id);
			values.put("ct", arrParts[i][0]);
			values.put("cl", arrParts[i][2]);
			
			if (arrParts[i][0].equals("application/smil")) {
				b1 = true;
				values.put("text", arrParts[i][1]);
				// smil gets seq -1 and its text; text/plain gets its text and the record's
				// charset.
				values.put("seq", "-1");
				value1 = values;
			} else if (arrParts[i][0].equals("text/plain")) {
				b2 = true;
				values.put("text", arrParts[i][1]);
				values.put("chset", mmsClass.chset);
				value2 = values;
			} else {
				b3 = true;
				value3 = values;
			}
		}

		if (b1) {
			mConResolver.insert(uriPart, value1);
		}

		if (b2) {
			mConResolver.insert(uriPart, value2);
		}

		if (b3) {
			Uri mmsUriPart = mConResolver.insert(uriPart, value3);
			Cursor curPart = null;
			try {
				curPart = mConResolver.query(mmsUriPart, new String[] { "_id" },
						null, null, null);
				if (null != curPart && curPart.getCount() > 0) {
					curPart.moveToFirst();
					int columnIndex = curPart.getColumnIndex("_id");
					int partid = curPart.getInt(columnIndex);
					byte[] data = null;
					if (isInsideFolder(restoreFilePath, mmsClass.partName)) {
						data = GeneralUtils.getFileData(restoreFilePath+"/"+mmsClass.mid+"_"+mmsClass.partName);
						if (data.length == 0) { // a backup from before the id was added to the name
							data = GeneralUtils.getFileData(restoreFilePath+"/"+mmsClass.partName);
						}
					}
					// Nothing is written when no file was read or it is empty.
					if (data != null && data.length > 0) {
						writePartData(partid, data);
					}
				}
			} catch (Exception e) {
			} finally {
				if (null != curPart) {
					curPart.close();
					curPart = null;
				}
			}
		}
	}
	
	/**
	 * Checks that folder/name resolves under folder by comparing canonical paths. With folder
	 * "/b", "a.jpg" gives "/b/a.jpg" and passes, "../x" gives "/x" and fails, and "" gives "/b",
	 * which lacks the added separator and fails. The separator also keeps "/bc/..." from matching
	 * "/b". A null name or IOException returns false.
	 */
	private static boolean isInsideFolder(String folder, String name) {
		if (name == null) {
			return false;
		}
		try {
			String base = new File(folder + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return new File(folder + "/" + name).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Inserts the message row and returns its URI, or null if the provider rejects it.
	 */
	private Uri writePdu(ContentValues values) {
		return mConResolver.insert(Uri.parse("content://mms"), values);
	}
	
	/**
	 * Gets a thread id by inserting a temporary SMS holding only the address and reading back its
	 * thread_id and _id. Inbox records (msgbox 1) use address slot 1; others use slot 2 and return
	 * {0, 0} without inserting when it is null. If no thread id is read, the temporary row is
	 * deleted here.
	 */
	private int[] getThreadId(MmsClass mmsClass) {
		int id[] = { 0 , 0};

		String address = null;
		ContentValues values = new ContentValues();
		if (mmsClass.msgbox == 1) {
			address = mmsClass.addr_address1;
			values.put("address", address);
		} else {
			if (mmsClass.addr_address2 == null)
				return id;
			address = mmsClass.addr_address2;
			values.put("address", address);
		}
		// a temporary sms is inserted to obtain the thread id for the address
		Uri retid = mConResolver.insert(Uri.parse("content://sms"), values);

		Cursor cur = null;
		try {
			cur = mConResolver.query(retid, null, null, null, null);
			if ((cur != null) && (cur.moveToFirst())) {
				int columnIndex = cur.getColumnIndex("thread_id");
				id[0] = cur.getInt(columnIndex);
				
				columnIndex = cur.getColumnIndex("_id");
				id[1] = cur.getInt(columnIndex);
			}
		} catch (Exception ex) {
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		if (id[0] == 0 && retid != null) {
			mConResolver.delete(retid, null, null);
		}
		return id;
	}
	/**
	 * Deletes the temporary SMS by _id within its conversation URI.
	 */
	private void DeleteTempSms(int threadId, String id) {
		Uri mUri = Uri.parse("content://sms/conversations/" + threadId);
		mConResolver.delete(mUri, "_id=?", new String[] { id });
	}
	/**
	 * Scans this message's parts and stops at the first that is neither smil nor text/plain,
	 * storing its location name and bytes; with no such part, or on an exception, the data stays
	 * null.
	 */
	public void queryMmsAttachment(String mmsId) {
		Uri uriPart = Uri.parse("content://mms/part/");

		String selectionPart = new String("mid='" + mmsId + "'"); 
		Cursor curPart = null;
		mMmsAttachmentName = null;
		mMmsAttachmentData = null;
		try {
			curPart = mConResolver.query(uriPart, null, selectionPart, null, null); 
			if(null != curPart) { 
				int ctIndex = curPart.getColumnIndex("ct");
				int clIndex = curPart.getColumnIndex("cl"); 
				while (curPart.moveToNext()){ 
					String temp = curPart.getString(ctIndex);
					if(temp.equals("application/smil")){ 
					} else if(temp.equals("text/plain")) { 
					} else {
						mMmsAttachmentName = curPart.getString(clIndex);
						mMmsAttachmentData = getMmsString(curPart.getString(curPart.getColumnIndex("_id")));
						break;
					}
				} 
			}
		} catch (Exception e) { 
		} finally {
			if (null != curPart) {
				curPart.close();
				curPart = null;
			}
		}
	}
	
	/**
	 * Copies the whole part stream through a 256-byte buffer; it returns null when the stream
	 * cannot be opened or an IOException occurs, and an empty array for an empty part.
	 */
	private byte[] getMmsString(String id) {
		InputStream is = null;
		byte[] returnData = null;
		Uri part_uri = Uri.parse("content://mms/part/" + id);
		try {
			is = mConResolver.openInputStream(part_uri);
			if (is != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[256];
				int len = -1;
				int size = -1;
				while ((len = is.read(buffer)) != -1) {
					bos.write(buffer, 0, len);
					size += len;
				}
				returnData = bos.toByteArray();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}				
			}			
		}
		return returnData;
	}
	
	/**
	 * Writes all bytes to the part's stream; open, write and close errors are printed and
	 * otherwise ignored.
	 */
	private void writePartData(int partId, byte[] data) {
		Uri uriPart = Uri.parse("content://mms/part/" + partId);
		OutputStream os = null;
		
		try {
			os = mConResolver.openOutputStream(uriPart);
			if (os != null) {
				try {
					os.write(data);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}						
		}	
	}
	
	/**
	 * Serializes the whole record list as one object; FileOutputStream replaces any existing
	 * content. Returns false on any I/O error.
	 */
	public boolean writeMmsFile(File file) {
		boolean res = true;
		ObjectOutputStream oos = null;
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			oos = new ObjectOutputStream(
					new FileOutputStream(file));
			oos.writeObject(mMmsClassList);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			res = false;
		} catch (IOException e) {
			e.printStackTrace();
			res = false;
		} finally {
			FileUtils.closeStream(oos);
		}

		return res;
	}
	
	@SuppressWarnings("unchecked")
	public boolean readMmsFile(File file) {
		boolean res = true;
		if (file.exists()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(
						new FileInputStream(file));
				try {
					mMmsClassList = (ArrayList<MmsClass>) ois.readObject();
				} catch (ClassNotFoundException e) {
					res = false;
					e.printStackTrace();
				}
				ois.close();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				res = false;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			} finally {
				FileUtils.closeStream(ois);
			}
		} else {
			res = false;
		}
		return res;
	}
	/**
	 * Treats a record as a duplicate when any MMS row has the same date value, whatever its
	 * conversation or content.
	 */
	public boolean compareDup(MmsClass mmscls) {
		ContentResolver cr = mContext.getContentResolver();
		String selection = "date=" + mmscls.longtime;
		Uri mmsUri = Uri.parse("content://mms");
		Cursor cur = cr.query(mmsUri, null, selection, null, null);
		try {
			if (cur != null) {
				if (cur.getCount() > 0)
					return true;
			}
		} catch (Exception e) {
		} finally {
			if (cur != null) {
				cur.close();
				cur = null;
			}
		}
		return false;
	}
	/**
	 * The folder is set before ReadMms because readPart writes attachments into it during the
	 * scan.
	 */
	public boolean backupMms(String filename, String filepath) {
		boolean res;
		
		backupFilePath = filepath;
		if (!this.ReadMms()) {
			return false;
		}
		
		res = writeMmsFile(new File(filename));
		return res;
	}
	/**
	 * The folder is set before WriteMms because writePart reads attachments from it; thread dates
	 * are refreshed even when WriteMms reports a failure.
	 */
	public boolean restoreMms(String filename, String mmspath) {
		boolean res = true;
		
		restoreFilePath = mmspath;
		res = readMmsFile(new File(filename));//get mmsClass list
		if (!res) {
			return res;
		}
		try {
			res = WriteMms(mMmsClassList);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		//restore mms thread table
		updateThreadDate();
		
		return res;
	}
	/**
	 * Counts every MMS row without the msg_box filter used by ReadMms, so it can differ from the
	 * number backed up.
	 */
	public int getMmsCount() {
		int count = 0;

		ContentResolver conResolver = mContext.getContentResolver();
        Uri mmsUri = Uri.parse("content://mms");
		Cursor cursor = conResolver.query(mmsUri, null, null, null, null);
		try {
			if (null != cursor) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return count;
	}
	
	/**
	 * Sets each thread's date from its MMS rows in ascending date order; later rows overwrite
	 * earlier ones, so a thread with MMS dates 100 and 200 ends at 200000. Only SQLiteException is
	 * caught.
	 */
	public boolean updateThreadDate() {
		Cursor cursor = null;
        boolean bResponse = true;

		try {
			ContentResolver conResolver = mContext.getContentResolver();
			String[] projection = new String[] {"_id","date","thread_id"};
			Uri mmsUri = Uri.parse("content://mms");
			cursor = conResolver.query(mmsUri, projection, "thread_id>0", null, "date asc");
			if(cursor != null) {
				int index = cursor.getColumnIndex("_id");
				int followDate = cursor.getColumnIndex("date");
				int followIndex = cursor.getColumnIndex("thread_id");
				long thread_id = -1;
				while (cursor.moveToNext()) {
					thread_id = cursor.getLong(followIndex);
					// Message dates are in seconds, so they are scaled to milliseconds for the
					// thread row.
					long date = cursor.getLong(followDate)*1000;
					ContentValues cv = new ContentValues();
					cv.put(Telephony.Threads.DATE, date);
					mContext.getContentResolver().update(Telephony.Threads.CONTENT_URI,
                            cv, "_id" + "=" + thread_id, null);
				}
				cursor.close();
			}
		}catch (SQLiteException ex) {
			ex.printStackTrace();
			bResponse = false;
		} finally {
			if (null != cursor) {
				cursor.close();
				cursor = null;
			}
		}
		return bResponse;
	}
	
}
