/*
 * Holds the lookup tables used when contact backups are read and written. These are a set of
 * account-type strings treated as device accounts, the Heads codes with their numeric values, and
 * the Mimetype entries that pair an index with a contacts-provider mimetype string. Both enums
 * have a lenient parse that never throws. When the input is null or unmatched, parse falls back to
 * a catch-all constant, Unknow or Unknown.
 */
package com.teltario.backuprestore.utils.Contact;

import java.util.HashSet;

public class ContactConstants {

	/** 
	 * Recognized AccountType
	 */
	public static HashSet<String> RECOGNIZED_DEVICE_ACCOUNT_TYPE;
	static {
		// Filled once in the static initializer. Membership is an exact, case-sensitive string
		// match, and the set is public and mutable, so any caller may add to it.
		RECOGNIZED_DEVICE_ACCOUNT_TYPE = new HashSet<String>();
		RECOGNIZED_DEVICE_ACCOUNT_TYPE.add("asus.local.phone");
		RECOGNIZED_DEVICE_ACCOUNT_TYPE.add("Local Phone Account");
	}

	public enum Heads {
		/** Contact group name */
		BEG(1), END(2), AC(3), NA(4), PN(5), OR(6), EM(7),
		IM(8), SP(9), NN(10), SA(11), ID(12),
		PT(13), NT(14), MI(15), WE(16), EV(17),
		RE(18), EB(19), EC(20), GR(21), ST(22), BK(23), Unknow(0);
		/** Contact group value */
		private int headVal;
		/**
		 * Private Constructor
		 * @param val
		 */
		private Heads(int val) { this.headVal = val; }
		/**
		 * Get value
		 * @return
		 */
		private int getValue() { return headVal; }
		/**
		 * Parse by name (optionally prefixed with '#') or by numeric value
		 * @param  object
		 * @return Heads
		 */
		public final static Heads parse(Object object) {
			if (object != null) {
				String str = object.toString();

				// Only the two characters after '#' are kept, so "#PN" and "#PNxyz" both become
				// "PN". A '#' string shorter than three characters becomes empty and ends as
				// Unknow.
				if (str.startsWith("#"))
					str = str.length() >= 3 ? str.substring(1, 3) : "";

				// Names are tried first and matched case-sensitively: "NA" gives NA, while "na"
				// falls through to the numeric attempt.
				try { return Heads.valueOf(str); }
				catch (IllegalArgumentException ex) {
					int val;
					try { val = Integer.valueOf(str).intValue(); }
					catch (NumberFormatException e) { val = Integer.MIN_VALUE; }
					Heads[] allHeads = Heads.values();
					if (val != Integer.MIN_VALUE) {
						for (Heads head : allHeads) {
							if (head.getValue() == val)
								return head;
						}
					}
				}
			}
			return Unknow;
		}
	}

	/**
	 * Contact
	 * CommonDataKinds
	 * Mimetype
	 * 
	 */
	public enum Mimetype {
		EMAIL(1, "vnd.android.cursor.item/email_v2"),
		IM(2, "vnd.android.cursor.item/im"),
		NICKNAME(3, "vnd.android.cursor.item/nickname"),
		ORGANIZATION(4, "vnd.android.cursor.item/organization"),
		PHONE(5, "vnd.android.cursor.item/phone_v2"),
		SIP_ADDRESS(6, "vnd.android.cursor.item/sip_address"),
		NAME(7, "vnd.android.cursor.item/name"),
		POSTAL(8, "vnd.android.cursor.item/postal-address_v2"),
		IDENTITY(9, "vnd.android.cursor.item/identity"),
		PHOTO(10, "vnd.android.cursor.item/photo"),
		GROUP(11, "vnd.android.cursor.item/group_membership"),
		NOTE(12, "vnd.android.cursor.item/note"),
		MISC(13, "vnd.com.google.cursor.item/contact_misc"),
		WEBSITE(14, "vnd.android.cursor.item/website"),
		EVENT(15, "vnd.android.cursor.item/contact_event"),
		RELATION(16, "vnd.android.cursor.item/relation"),
		EAS_BUSINESS(17, "vnd.android.cursor.item/eas_business"),
		EAS_CHILDREN(18, "vnd.android.cursor.item/eas_children"),
		/**
		 * Unknown carries -1 and an empty mimetype string and is what parse returns when nothing
		 * matches.
		 */
		Unknown(-1, "");

		private int _ID;
		private String MIMETYPE;
		/**
		 * Constructor
		 * @param val
		 * @param string
		 */
		private Mimetype(int val, String string) {
			this._ID = val; this.MIMETYPE = string;
		}
		/**
		 * Get mimetype string
		 * @return mimetype
		 */
		public String getMimetype() { return this.MIMETYPE; }

		/**
		 * Parse mimetype string (case-insensitive)
		 * @param  object
		 * @return Mimetype
		 */
		public final static Mimetype parse(Object object) {
			if (object != null) {
				String str = object.toString();
				Mimetype[] mimes = Mimetype.values();
				if (str != "") {
					for ( Mimetype mime : mimes ) {
						// Matching ignores case, so "VND.ANDROID.CURSOR.ITEM/NOTE" gives NOTE, and
						// empty or unmatched text ends as Unknown.
						if (mime.getMimetype().equalsIgnoreCase(str))
							return mime;
					}
				}
			}

			return Unknown;
		}
	}

}
