/*
 * Plain data holders for one contact's backup. Contact4Backup gathers an account, ids and per-kind
 * records such as name, phones, emails, addresses, groups and events, and each record class holds
 * the fields of one contact data kind. Most record classes hand equals and hashCode to matching
 * ContactCommon methods, keeping comparison rules in one place so records compare consistently and
 * work as keys in hash-based collections. AvatorInfo, BlockInfo and the three Simple*Column
 * classes override neither method, so they compare by identity. All fields are public and
 * uninitialized, so any of them may be null.
 */
package com.teltario.backuprestore.utils.Contact;

import java.util.ArrayList;

public class ContactModel {

	/**
	 * Kinds that occur once per contact are single fields and repeatable kinds are ArrayLists. No
	 * list is created here, so a list stays null, not empty, until a caller assigns one.
	 */
	public static class Contact4Backup {
		// complex data
		public ContactAccount ACCOUNT;

		/**
		 * The ids and the lookup key are kept as text. STARRED below is also text, not a boolean.
		 */
		public String CONTACT_ID;
		public String RAW_CONTACT_ID;
		public String CONTACT_LOOKUP;

		public AvatorInfo PHOTO;
		public NoteInfo NOTE;

		public ArrayList<EmailInfo> EMAILS;

		public ArrayList<PhoneInfo> PHONES;

		public ArrayList<ImInfo> IMS;

		public ArrayList<OrganizationInfo> ORGANIZATIONS;
		public ArrayList<PostalInfo> STRUCTUREDPOSTALS;
		public ArrayList<GroupInfo> GROUPS;

		public String STARRED;
		public ArrayList<WebsiteInfo> WEBSITES;

		public SipAddressInfo SIPADDRESS;
		public NicknameInfo NICKNAME;

		public BlockInfo BLOCKED;

		public ArrayList<RelationInfo> RELATIONS;
		public ArrayList<EventInfo> EVENTS;
		public ContactMisc MISC;
		public NameInfo NAME;
		public IdentityInfo IDENTITY;

		public EasBusinessInfo EAS_BUSINESS;
		public EasChildrenInfo EAS_CHILDREN;

		/**
		 * Both equality and hash go through ContactCommon. If the set of fields that count is
		 * changed, both helper methods must be changed together so that equal objects still hash
		 * alike.
		 */
		public boolean equals(Object object) {
			return ContactCommon.contact4BackupEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.contact4BackupHashCode(this);
		}
	};

	/**
	 * The two style fields are stored as text like every other name field, so a style value
	 * travels in its string form.
	 */
	public static class NameInfo {
		public String DISPLAY_NAME;
		public String GIVEN_NAME;
		public String FAMILY_NAME;
		public String PHONETIC_GIVEN_NAME;
		public String PHONETIC_FAMILY_NAME;
		public String PHONETIC_MIDDLE_NAME;
		public String PREFIX;
		public String MIDDLE_NAME;
		public String SUFFIX;
		public String FULL_NAME_STYLE;
		public String PHONETIC_NAME_STYLE;

		/**
		 * The same delegation pattern repeats in each record class below; each pair of
		 * ContactCommon methods must agree for that record type.
		 */
		public boolean equals(Object object) {
			return ContactCommon.nameEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.nameHashCode(this);
		}
	};

	public static class PhoneInfo {
		public String CUSTOMER_TYPE;
		public String PHONE_TYPE;
		public String PHONE_NUMBER;
		public String NORMALIZED_NUMBER;

		public boolean equals(Object object) {
			return ContactCommon.phoneEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.phoneHashCode(this);
		}
	};

	public static class EmailInfo {
		public String CUSTOMER_TYPE;
		public String EMAIL_TYPE;
		public String EMAIL_ADDRESS;
		public String DISPLAY_NAME;

		public boolean equals(Object object) {
			return ContactCommon.emailEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.emailHashCode(this);
		}
	};

	public static class PostalInfo {
		public String CUSTOMER_TYPE;
		public String POSTAL_TYPE;
		public String FORMATTED_ADDRESSED;
		public String CITY;
		public String COUNTRY;
		public String NEIGHBORHOOD;
		public String POBOX;
		public String POSTCODE;
		public String REGION;
		public String STREET;

		public boolean equals(Object object) {
			return ContactCommon.postalEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.postalHashCode(this);
		}
	};

	public static class ImInfo {
		public String TYPE;
		public String PROTOCOL_TYPE;
		public String PROTOCOL;
		public String CUSTOM_PROTOCOL;

		public boolean equals(Object object) {
			return ContactCommon.imEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.imHashCode(this);
		}
	}

	public static class OrganizationInfo {
		public String ORG_TYPE;
		public String COMPANY;
		public String DEPARTMENT;
		public String JOB_DESCRIPTION;
		public String OFFICE_LOCATION;
		public String SYMBOL;
		public String PHONETIC_NAME;	// 音标
		public String PHONETIC_NAME_STYLE;
		public String TITLE;

		public boolean equals(Object object) {
			return ContactCommon.organizeEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.organizeHashCode(this);
		}
	};

	public static class GroupInfo {
		public String SYSTEM_ID;
		/**
		 * GROUP_ID is a primitive long, so an unset group id reads 0, whereas every String field
		 * here defaults to null.
		 */
		public long GROUP_ID;

		public String TITLE;
		public String NOTES;

		public boolean equals(Object object) {
			return ContactCommon.groupEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.groupHashCode(this);
		}
	};

	public static class NoteInfo {
		public String NOTE;

		public boolean equals(Object object) {
			return ContactCommon.noteEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.noteHashCode(this);
		}
	};

	public static class AvatorInfo {
		// detail info
		public byte[] IMAGE;
		/**
		 * With no equals or hashCode override, two avatars holding identical IMAGE bytes are still
		 * unequal unless they are the same object.
		 */
		public String IMAGE_URI;
	};

	public static class NicknameInfo {
		public String NAME;
		public String TYPE;

		public boolean equals(Object object) {
			return ContactCommon.nickNameEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.nickNameHashCode(this);
		}
	};

	public static class SipAddressInfo {
		public String SIP_ADDRESS;
		public String TYPE;

		public boolean equals(Object object) {
			return ContactCommon.sipAddrEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.sipAddrHashCode(this);
		}
	};

	public static class IdentityInfo {
		public String IDENTITY;
		public String NAMESPACE;

		public boolean equals(Object object) {
			return ContactCommon.identityEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.identityHashCode(this);
		}
	};

	public static class WebsiteInfo {
		public String URL;
		public String TYPE;

		public boolean equals(Object object) {
			return ContactCommon.websiteEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.websiteHashCode(this);
		}
	};

	public static class EventInfo {
		public String CUSTOMER_TYPE;
		public String TYPE;
		public String START_DATE;

		public boolean equals(Object object) {
			return ContactCommon.eventEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.eventHashCode(this);
		}
	};

	public static class RelationInfo {
		public String CUSTOMER_TYPE;
		public String TYPE;
		public String NAME;

		public boolean equals(Object object) {
			return ContactCommon.relationEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.relationHashCode(this);
		}
	};

	/**
	 * Field names keep the generic numbered data-column names as they stand. The same applies to
	 * the two EAS record classes that follow.
	 */
	public static class ContactMisc {
		public String DATA8;
		public String DATA9;

		public boolean equals(Object object) {
			return ContactCommon.contactMiscEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.contactMiscHashCode(this);
		}
	};

	public static class EasBusinessInfo {
		public String DATA6;
		public String DATA7;
		public String DATA8;

		public boolean equals(Object object) {
			return ContactCommon.easBusinessEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.easBusinessHashCode(this);
		}
	};

	public static class EasChildrenInfo {
		public String DATA2;

		public boolean equals(Object object) {
			return ContactCommon.easChildernEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.easChildernHashCode(this);
		}
	};

	public static class ContactAccount {
		public String ACCOUNT_NAME;
		public String ACCOUNT_TYPE;
		public String ACCOUNT_DATA_SET;
		
		public boolean equals(Object object) {
			return ContactCommon.contactAccountEquals(this, object);
		}

		public int hashCode() {
			return ContactCommon.contactAccountHashCode(this);
		}
	};

	/*
	 * Blocked contact
	 */
	public static class BlockInfo {
		/**
		 * Without an equals override, two BlockInfo objects with the same four strings count as
		 * different in lists and sets.
		 */
		public String DISPLAYNAME;
		public String NUMBERTYPE;
		public String PHONEMINMATCH;
		public String INCONTACTS;
	};

	public static class SimpleContactColumn {
		/**
		 * Field names are lowercase to match the contacts-provider column names exactly. _id is
		 * the contact row id and lookup its lookup key.
		 */
		public String _id;
		public String lookup;
	};

	public static class SimpleRawContactColumn {
		public String _id;
		public String account_name;
		public String account_type;
		/**
		 * contact_id refers to the owning contact's _id, as in the contacts provider.
		 */
		public String contact_id;
		public String data_set;
		public String starred;
	};

	public static class SimpleDataColumn {
		public String raw_contact_id;
		public String photo_uri;
		/**
		 * mimetype decides which kind this row holds and how data1 to data11 are read, since the
		 * provider uses these generic columns for every kind. ContactConstants.Mimetype.parse
		 * turns it into an enum constant, and raw_contact_id links the row to a
		 * SimpleRawContactColumn._id.
		 */
		public String data1;
		public String data2;
		public String data3;
		public String data4;
		public String data5;
		public String data6;
		public String data7;
		public String data8;
		public String data9;
		public String data10;
		public String data11;
		public String mimetype;
	};
}
