/*
 * Restores contacts from a line-based backup file into the Android contacts provider and, when the
 * device has a blocklist provider, recreates blocklist entries. restoreDeviceContacts drives the
 * run: readBackupFile parses the file into Contact4Backup objects, removeDupliContact drops
 * entries already present under the default account, restoreContacts turns the rest into batched
 * ContentProviderOperation inserts, and restoreContactBlocked links blocked entries to the newly
 * inserted contacts. The shared list mBlockedCon is created and filled by readBackupFile, extended
 * by restoreContacts and consumed by restoreContactBlocked. setRestoreFilePath must be called
 * before restoreDeviceContacts.
 */
package com.teltario.backuprestore.utils.Contact;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Identity;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;
import android.util.Log;

import com.teltario.backuprestore.utils.Contact.ContactConstants.Heads;
import com.teltario.backuprestore.utils.Contact.ContactConstants.Mimetype;
import com.teltario.backuprestore.utils.Contact.ContactModel.AvatorInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.BlockInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.Contact4Backup;
import com.teltario.backuprestore.utils.Contact.ContactModel.ContactAccount;
import com.teltario.backuprestore.utils.Contact.ContactModel.ContactMisc;
import com.teltario.backuprestore.utils.Contact.ContactModel.EasBusinessInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.EasChildrenInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.EmailInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.EventInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.GroupInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.IdentityInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.ImInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.NameInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.NicknameInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.NoteInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.OrganizationInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.PhoneInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.PostalInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.RelationInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.SipAddressInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.WebsiteInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Holds the context, the file path and the blocked-entry list for a restore run. Every step goes
 * through the same mContext resolver, and isBlocklistExisted is fixed once in the constructor.
 */
public class ContactRestore {
    /**
     * The constructor probes this URI, and every insert in restoreContactBlocked targets it.
     * Whether the probe succeeds also decides whether readBackupFile parses BK lines at all.
     */
    private static final Uri CONTENT_BLOCKLIST_URI = Uri.parse("content://blocklist/blocklist");
    private final String LOG_TAG = "ContactRestore";
    private Context mContext;
    /**
     * Used only for getContactWithSql in getExistedDeviceContacts; the static helpers of
     * ContactCommon are called on the class directly.
     */
    private ContactCommon mContactCommon;
    /**
     * Path of the backup file, null until setRestoreFilePath is called.
     */
    private String mRestoreFilePath;
    /**
     * Entries whose backup carries a BLOCKED record. Each readBackupFile call replaces it with an
     * empty list, so it reflects only the last file read; restoreContacts appends to it and
     * restoreContactBlocked reads it.
     */
    private ArrayList<Contact4Backup> mBlockedCon;
    /**
     * True only if the probe query in the constructor returned a cursor. A null cursor and a
     * thrown exception both leave it false, and then BK lines are ignored during parsing.
     */
    private boolean isBlocklistExisted;

    public ContactRestore(Context ct) {
        mContext = ct;
        mContactCommon = new ContactCommon(ct);
        Cursor cur = null;
        try {
            // Probe query: no rows are read, only whether a cursor comes back. If the provider is
            // missing, the resolver either returns null or throws, and both paths end in the
            // finally block below.
            cur = mContext.getContentResolver().query(CONTENT_BLOCKLIST_URI, null, null,null,null);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Check blocklist table error: " + e);
        } finally {
            // The flag is set in finally so that the exception path also decides it. Closing the
            // cursor here releases it as soon as it has served as proof that the table exists.
            if (null != cur) {
                cur.close();
                isBlocklistExisted = true;
            } else {
                isBlocklistExisted = false;
            }
        }
    }

    /**
     * restoreDeviceContacts builds its File from this path, so this must run first; a null path
     * makes the File constructor throw a NullPointerException there.
     */
    public void setRestoreFilePath(String path) {
        mRestoreFilePath = path;
    }

    /**
     * Builds the File object on each call without touching the disk; the caller checks existence
     * and length.
     */
    private File prepareRestoreFile() {
        return new File(mRestoreFilePath);
    }

    /**
     * Runs the whole restore. A missing or empty file, or a file that yields no contacts, ends the
     * run with only a log line. Exceptions from applyBatch are not caught here, so a failed batch
     * ends the run before any blocked entries are written.
     */
    public void restoreDeviceContacts() throws RemoteException, OperationApplicationException, Exception {
        File file = prepareRestoreFile();
        // length() also returns 0 for a missing file, so either condition alone stops the run;
        // both share one log message.
        if (!file.exists() || 0 >= file.length()) {
            Log.w(LOG_TAG,"restore file not exits or is null");
            return ;
        }
        // Parsing also resets mBlockedCon, so this call must come before restoreContacts and
        // restoreContactBlocked, which both use that list.
        ArrayList<Contact4Backup> contacts = readBackupFile(file);
        if (contacts == null || contacts.size() == 0) {
            Log.w(LOG_TAG,"restore device contacts is null or 0");
            return;
        }
        final ContactAccount accountPhone = new ContactAccount();
        HashSet<ContactAccount> accountSet = new HashSet<ContactAccount>();
        // The existing-contact query below filters on this account's type and name, so duplicates
        // and blocklist links are only looked for among contacts under the default account.
        ContactAccount default_account = ContactCommon.GetDefaultAccountNameAndType(mContext);
        accountSet.add(default_account);
        // Snapshot taken before any insert. It is used only to drop backup entries that already
        // exist on the device.
        HashMap<ContactAccount, HashSet<Contact4Backup>> contact_ex = getExistedDeviceContacts(accountSet);

        // With no existing contacts nothing is compared. Entries with a blank account then keep it
        // for the insert, because the switch to default_account happens only inside
        // removeDupliContact.
        if(contact_ex.size()!=0) {
            removeDupliContact(contact_ex, contacts, default_account);
        }
        restoreContacts(contacts);
        // Queried again after the inserts so that the map now includes the newly created rows.
        // restoreContactBlocked takes CONTACT_ID and CONTACT_LOOKUP from these rows.
        contact_ex = getExistedDeviceContacts(accountSet);
        if (mBlockedCon != null) {
            Log.d(LOG_TAG, "The count of blocked contact & number is: " + mBlockedCon.size());
        }
        // mBlockedCon cannot be null here: readBackupFile always assigns a new list before
        // parsing.
        restoreContactBlocked(contact_ex, mBlockedCon, default_account);
    }

    /**
     * Queues each contact's operations through restoreWriteInDB, applies the batch once more than
     * 250 are pending, and applies the remainder at the end. Example: if every contact adds 12
     * operations, the list holds 240 after the 20th contact and 252 after the 21st, which triggers
     * the first applyBatch. Exceptions from applyBatch propagate to the caller.
     */
    private void restoreContacts(ArrayList<Contact4Backup> contacts) throws RemoteException, OperationApplicationException, Exception {
        Log.d(LOG_TAG,"restore contacts " + contacts.size());
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        Contact4Backup contactinfo;
        for (int i = 0; i < contacts.size(); i++) {
            contactinfo = contacts.get(i);
            restoreWriteInDB(contactinfo, operations);
            // Flushing only between contacts keeps each contact's raw_contact_id valid. That index
            // is a position in the current list, and clear() in the middle of a contact would
            // leave its Data rows referring to a position that is no longer there.
            if (operations.size() > 250) {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
                operations.clear();
            }
            // Entries in contacts with BLOCKED set are those whose INCONTACTS was not "0"; entries
            // with "0" were already put into mBlockedCon at parse time. After this loop the list
            // holds both kinds.
            if (contactinfo.BLOCKED != null) {
                mBlockedCon.add(contactinfo);
            }
        }

        // Applies whatever is left. This may be an empty list when the last contact happened to
        // trigger a flush.
        mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
        operations.clear();
    }

    /**
     * Appends one contact's operations. The RawContacts insert comes first, then Data inserts for
     * each kind present, all back-referencing the raw contact's position. The size check after
     * each writer stops the contact once the list holds 500 operations, and any kinds not yet
     * written for it are not queued. Because restoreContacts flushes above 250, a contact starts
     * with at most 250 pending operations.
     */
    private void restoreWriteInDB(Contact4Backup contactinfo, ArrayList<ContentProviderOperation> operations) {
        int raw_contact_id;

        if (operations.size() >= 500) {
            return;
        }
        // This must be the first writer, because the index it returns is the position of this
        // contact's RawContacts insert and every Data row below uses it as a back reference. It is
        // -1 when the contact has no ACCOUNT, and the Data rows are still queued with that value.
        raw_contact_id = restoreContactAccount(contactinfo, operations);
        if (operations.size() >= 500) {
            return;
        }

        // From here on each writer adds only Data rows. The multi-valued writers also check the
        // 500 limit between their own entries.
        restoreContactName(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactPhone(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactOrganiztion(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactEmail(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactIm(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactPostal(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactNickname(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactSipAddress(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactIdentity(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactPhoto(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactNote(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactMisc(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactWebsite(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactEvent(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactRelation(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactEasBusiness(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        restoreContactEasChildren(contactinfo, raw_contact_id, operations);
        if (operations.size() >= 500) {
            return;
        }

        // Groups come last. Unlike the other writers, this one may insert a group row into the
        // provider at once, outside the batch.
        restoreContactGroup(contactinfo, raw_contact_id, operations);
    }

    /**
     * Reads the file line by line into Contact4Backup objects. A BEG line starts a contact, field
     * lines fill it, and END decides where it goes: blocked entries with INCONTACTS "0" go only to
     * mBlockedCon, entries excluded by the account test are dropped, and the rest are returned. A
     * line that fails to parse is logged and skipped. An IOException ends the reading and returns
     * what was collected so far, and a missing file returns an empty list.
     */
    public ArrayList<Contact4Backup> readBackupFile(File file) {
        ArrayList<Contact4Backup> contacts = new ArrayList<Contact4Backup>();
        // Reset on every read. This also guarantees that restoreContacts and restoreContactBlocked
        // get a non-null list.
        mBlockedCon = new ArrayList<Contact4Backup>();

        String line = null;
        Contact4Backup cb = null;
        String[] dataArray = null;
        try {
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            while ((line = reader.readLine()) != null) {
                // Reset for each line. A line shorter than three characters, or one that
                // Heads.parse rejects by throwing, stays Unknow and is ignored.
                Heads head = Heads.Unknow;
                try {
                    // The head is the first three characters. splitBackupedString and the PT and
                    // ST cases read the field data from index 4, skipping one separator character.
                    head = Heads.parse(line.substring(0, 3));
                } catch (Exception e) {
                    Log.w(LOG_TAG,"ArrayList<Contact4Backup> read(File file): " + line);
                }

                try {
                    // Field cases write into cb without a null check. A field line before any BEG
                    // throws a NullPointerException, which the catch below logs before moving to
                    // the next line.
                    switch (head) {
                        case Unknow:
                            break;

                        // A second BEG without an END in between replaces the unfinished contact,
                        // which is then never stored.
                        case BEG:
                            cb = new Contact4Backup();
                            break;
                        case END:
                            if (cb != null) {
                                // A contact without an AC line has a null ACCOUNT, so the account
                                // test throws unless the blocked branch is taken first; the catch
                                // below swallows it and the contact is dropped. As a result every
                                // returned contact has a non-null ACCOUNT, while mBlockedCon can
                                // hold entries without one.
                                if (cb.BLOCKED != null && cb.BLOCKED.INCONTACTS.compareTo("0") == 0) {
                                    mBlockedCon.add(cb);
                                } else if (!(cb.ACCOUNT.ACCOUNT_DATA_SET != null
                                        && cb.ACCOUNT.ACCOUNT_DATA_SET.equalsIgnoreCase("plus") && cb.ACCOUNT.ACCOUNT_TYPE.equalsIgnoreCase("com.google"))) {// Google+ contacts are not restored
                                    contacts.add(cb);
                                }
                            }
                            break;

                        // Only three fields are read. The limit of 4 leaves any extra delimiters
                        // in the unused fourth slot, so they cannot leak into the data set value.
                        case AC:
                            if (cb.ACCOUNT == null) {
                                cb.ACCOUNT = new ContactAccount();
                            }
                            dataArray = splitBackupedString(line, ";", 4);
                            cb.ACCOUNT.ACCOUNT_NAME = decodeBackupValue(dataArray[0]);
                            cb.ACCOUNT.ACCOUNT_TYPE = decodeBackupValue(dataArray[1]);
                            cb.ACCOUNT.ACCOUNT_DATA_SET = decodeBackupValue(dataArray[2]);
                            break;
                        // EM, IM, EV, GR, OR, PN, RE, SP and WE lines each append a new entry. NN,
                        // NA, NT, EB, EC, MI, SA and ID lines overwrite the fields of one shared
                        // object, so the last such line wins.
                        case EM:
                            if (cb.EMAILS == null) {
                                cb.EMAILS = new ArrayList<EmailInfo>();
                            }
                            EmailInfo emailInfo = new EmailInfo();
                            dataArray = splitBackupedString(line, ";", 6);
                            emailInfo.EMAIL_ADDRESS = decodeBackupValue(dataArray[0]);
                            emailInfo.EMAIL_TYPE = decodeBackupValue(dataArray[1]);
                            emailInfo.CUSTOMER_TYPE = decodeBackupValue(dataArray[2]);
                            emailInfo.DISPLAY_NAME = decodeBackupValue(dataArray[3]);
                            cb.EMAILS.add(emailInfo);
                            break;
                        // PROTOCOL takes the first piece and PROTOCOL_TYPE the third.
                        // restoreContactIm later writes PROTOCOL to Im.DATA and PROTOCOL_TYPE to
                        // Im.PROTOCOL.
                        case IM:
                            if (cb.IMS == null) {
                                cb.IMS = new ArrayList<ImInfo>();
                            }
                            ImInfo imInfo = new ImInfo();
                            dataArray = splitBackupedString(line, ";", 6);
                            imInfo.PROTOCOL = decodeBackupValue(dataArray[0]);
                            imInfo.TYPE = decodeBackupValue(dataArray[1]);
                            imInfo.PROTOCOL_TYPE = decodeBackupValue(dataArray[2]);
                            imInfo.CUSTOM_PROTOCOL = decodeBackupValue(dataArray[3]);
                            cb.IMS.add(imInfo);
                            break;
                        case NN:
                            if (cb.NICKNAME == null) {
                                cb.NICKNAME = new NicknameInfo();
                            }
                            dataArray = splitBackupedString(line, ";", 4);
                            cb.NICKNAME.NAME = decodeBackupValue(dataArray[0]);
                            cb.NICKNAME.TYPE = decodeBackupValue(dataArray[1]);
                            break;

                        case NA:
                            if (cb.NAME == null) {
                                cb.NAME = new NameInfo();
                            }
                            // Thirteen slots are allowed and the first eleven are read by
                            // position, so the fields on the line must follow exactly this order.
                            dataArray = splitBackupedString(line, ";", 13);
                            cb.NAME.DISPLAY_NAME = decodeBackupValue(dataArray[0]);
                            cb.NAME.PREFIX = decodeBackupValue(dataArray[1]);
                            cb.NAME.FAMILY_NAME = decodeBackupValue(dataArray[2]);
                            cb.NAME.MIDDLE_NAME = decodeBackupValue(dataArray[3]);
                            cb.NAME.GIVEN_NAME = decodeBackupValue(dataArray[4]);
                            cb.NAME.SUFFIX = decodeBackupValue(dataArray[5]);
                            cb.NAME.PHONETIC_GIVEN_NAME = decodeBackupValue(dataArray[6]);
                            cb.NAME.PHONETIC_MIDDLE_NAME = decodeBackupValue(dataArray[7]);
                            cb.NAME.PHONETIC_FAMILY_NAME = decodeBackupValue(dataArray[8]);
                            cb.NAME.FULL_NAME_STYLE = decodeBackupValue(dataArray[9]);
                            cb.NAME.PHONETIC_NAME_STYLE = decodeBackupValue(dataArray[10]);
                            break;
                        case NT:
                            if (cb.NOTE == null) {
                                cb.NOTE = new NoteInfo();
                            }
                            dataArray = splitBackupedString(line, ";", 3);
                            cb.NOTE.NOTE = decodeBackupValue(dataArray[0]);
                            break;

                        // EB and EC lines keep raw data-column values by number.
                        // restoreContactEasBusiness and restoreContactEasChildren write them back
                        // to the same numbered columns.
                        case EB:
                            if (cb.EAS_BUSINESS == null) {
                                cb.EAS_BUSINESS = new EasBusinessInfo();
                            }
                            dataArray = splitBackupedString(line, ";", 5);
                            cb.EAS_BUSINESS.DATA6 = decodeBackupValue(dataArray[0]);
                            cb.EAS_BUSINESS.DATA7 = decodeBackupValue(dataArray[1]);
                            cb.EAS_BUSINESS.DATA8 = decodeBackupValue(dataArray[2]);
                            break;
                        case EC:
                            if (cb.EAS_CHILDREN == null) {
                                cb.EAS_CHILDREN = new EasChildrenInfo();
                            }
                            dataArray = splitBackupedString(line, ";", 3);
                            cb.EAS_CHILDREN.DATA2 = decodeBackupValue(dataArray[0]);
                            break;
                        case EV:
                            if (cb.EVENTS == null) {
                                cb.EVENTS = new ArrayList<EventInfo>();
                            }
                            dataArray = splitBackupedString(line, ";", 5);
                            EventInfo eventInfo = new EventInfo();
                            eventInfo.START_DATE = decodeBackupValue(dataArray[0]);
                            eventInfo.TYPE = decodeBackupValue(dataArray[1]);
                            eventInfo.CUSTOMER_TYPE = decodeBackupValue(dataArray[2]);
                            cb.EVENTS.add(eventInfo);
                            break;
                        // Only NOTES, TITLE and SYSTEM_ID are kept. restoreContactGroup first
                        // finds groups by the contact's account and TITLE, then compares SYSTEM_ID
                        // and NOTES.
                        case GR:
                            if (cb.GROUPS == null) {
                                cb.GROUPS = new ArrayList<GroupInfo>();
                            }
                            dataArray = splitBackupedString(line, ";", 8);
                            GroupInfo groupInfo = new GroupInfo();
                            groupInfo.NOTES = decodeBackupValue(dataArray[0]);
                            groupInfo.TITLE = decodeBackupValue(dataArray[1]);
                            groupInfo.SYSTEM_ID = decodeBackupValue(dataArray[2]);
                            cb.GROUPS.add(groupInfo);
                            break;

                        // The two values are written back unchanged to data8 and data9 by
                        // restoreContactMisc.
                        case MI:
                            if (cb.MISC == null) {
                                cb.MISC = new ContactMisc();
                            }
                            dataArray = splitBackupedString(line, ";", 4);
                            cb.MISC.DATA8 = decodeBackupValue(dataArray[0]);
                            cb.MISC.DATA9 = decodeBackupValue(dataArray[1]);
                            break;
                        case OR:
                            if (cb.ORGANIZATIONS == null) {
                                cb.ORGANIZATIONS = new ArrayList<OrganizationInfo>();
                            }
                            OrganizationInfo organizationInfo = new OrganizationInfo();
                            dataArray = splitBackupedString(line, ";", 11);
                            organizationInfo.COMPANY = decodeBackupValue(dataArray[0]);
                            organizationInfo.TITLE = decodeBackupValue(dataArray[1]);
                            organizationInfo.DEPARTMENT = decodeBackupValue(dataArray[2]);
                            organizationInfo.JOB_DESCRIPTION = decodeBackupValue(dataArray[3]);
                            organizationInfo.SYMBOL = decodeBackupValue(dataArray[4]);
                            organizationInfo.PHONETIC_NAME = decodeBackupValue(dataArray[5]);
                            organizationInfo.OFFICE_LOCATION = decodeBackupValue(dataArray[6]);
                            organizationInfo.PHONETIC_NAME_STYLE = decodeBackupValue(dataArray[7]);
                            organizationInfo.ORG_TYPE = decodeBackupValue(dataArray[8]);
                            cb.ORGANIZATIONS.add(organizationInfo);
                            break;
                        // NORMALIZED_NUMBER is restored as stored, not derived again from
                        // PHONE_NUMBER.
                        case PN:
                            if (cb.PHONES == null) {
                                cb.PHONES = new ArrayList<PhoneInfo>();
                            }
                            PhoneInfo phoneinfo = new PhoneInfo();
                            dataArray = splitBackupedString(line, ";", 6);
                            phoneinfo.PHONE_NUMBER = decodeBackupValue(dataArray[0]);
                            phoneinfo.PHONE_TYPE = decodeBackupValue(dataArray[1]);
                            phoneinfo.CUSTOMER_TYPE = decodeBackupValue(dataArray[2]);
                            phoneinfo.NORMALIZED_NUMBER = decodeBackupValue(dataArray[3]);
                            cb.PHONES.add(phoneinfo);
                            break;
                        case PT:
                            if (cb.PHOTO == null) {
                                cb.PHOTO = new AvatorInfo();
                            }
                            // The photo payload is not split: everything from index 4 is Base64
                            // text. A malformed payload makes decode throw, and the catch below
                            // logs it.
                            cb.PHOTO.IMAGE = Base64.decode(line.substring(4), Base64.DEFAULT);
                            break;
                        case RE:
                            if (cb.RELATIONS == null) {
                                cb.RELATIONS = new ArrayList<RelationInfo>();
                            }
                            dataArray = splitBackupedString(line, ";", 5);
                            RelationInfo relationInfo = new RelationInfo();
                            relationInfo.NAME = decodeBackupValue(dataArray[0]);
                            relationInfo.TYPE = decodeBackupValue(dataArray[1]);
                            relationInfo.CUSTOMER_TYPE = decodeBackupValue(dataArray[2]);
                            cb.RELATIONS.add(relationInfo);
                            break;
                        case SA:
                            if (cb.SIPADDRESS == null) {
                                cb.SIPADDRESS = new SipAddressInfo();
                            }
                            dataArray = splitBackupedString(line, ";", 4);
                            cb.SIPADDRESS.SIP_ADDRESS = decodeBackupValue(dataArray[0]);
                            cb.SIPADDRESS.TYPE = decodeBackupValue(dataArray[1]);
                            break;
                        case ID:
                            if (cb.IDENTITY == null) {
                                cb.IDENTITY = new IdentityInfo();
                            }
                            dataArray = splitBackupedString(line, ";", 4);
                            cb.IDENTITY.IDENTITY = decodeBackupValue(dataArray[0]);
                            cb.IDENTITY.NAMESPACE = decodeBackupValue(dataArray[1]);
                            break;
                        case SP:
                            // A postal line with no delimiter is taken to continue over the next
                            // two physical lines. Those lines are read here and joined with CRLF
                            // before splitting, so they are never parsed as heads themselves.
                            if (!line.contains(";")) {
                                String temp = reader.readLine();
                                String temp2 = reader.readLine();
                                line = line + "\r\n" + temp + "\r\n" + temp2;
                            }
                            if (cb.STRUCTUREDPOSTALS == null) {
                                cb.STRUCTUREDPOSTALS = new ArrayList<PostalInfo>();
                            }
                            // Twelve slots, ten read: the formatted address, type and label, then
                            // street, PO box, neighborhood, city, region, postcode and country, in
                            // that fixed order.
                            dataArray = splitBackupedString(line, ";", 12);
                            PostalInfo postalInfo = new PostalInfo();
                            postalInfo.FORMATTED_ADDRESSED = decodeBackupValue(dataArray[0]);
                            postalInfo.POSTAL_TYPE = decodeBackupValue(dataArray[1]);
                            postalInfo.CUSTOMER_TYPE = decodeBackupValue(dataArray[2]);
                            postalInfo.STREET = decodeBackupValue(dataArray[3]);
                            postalInfo.POBOX = decodeBackupValue(dataArray[4]);
                            postalInfo.NEIGHBORHOOD = decodeBackupValue(dataArray[5]);
                            postalInfo.CITY = decodeBackupValue(dataArray[6]);
                            postalInfo.REGION = decodeBackupValue(dataArray[7]);
                            postalInfo.POSTCODE = decodeBackupValue(dataArray[8]);
                            postalInfo.COUNTRY = decodeBackupValue(dataArray[9]);
                            cb.STRUCTUREDPOSTALS.add(postalInfo);
                            break;
                        case ST:
                            // Any payload other than "1" (compared ignoring case) is stored as
                            // "0", so after an ST line STARRED holds only one of those two
                            // strings.
                            if (line.substring(4).equalsIgnoreCase("1")) {
                                cb.STARRED = "1";
                            } else {
                                cb.STARRED = "0";
                            }
                            break;
                        case WE:
                            if (cb.WEBSITES == null) {
                                cb.WEBSITES = new ArrayList<WebsiteInfo>();
                            }
                            dataArray = splitBackupedString(line, ";", 4);
                            WebsiteInfo websiteInfo = new WebsiteInfo();
                            websiteInfo.URL = decodeBackupValue(dataArray[0]);
                            websiteInfo.TYPE = decodeBackupValue(dataArray[1]);
                            cb.WEBSITES.add(websiteInfo);
                            break;
                        case BK:
                            // Without a blocklist provider the BK line is skipped entirely.
                            // BLOCKED stays null, and the entry is treated as an ordinary contact
                            // at END.
                            if (isBlocklistExisted) {
                                if (cb.BLOCKED == null) {
                                    cb.BLOCKED = new BlockInfo();
                                }
                                // END compares INCONTACTS with "0". That value routes the entry to
                                // mBlockedCon only, so no contact is created for it.
                                dataArray = splitBackupedString(line, ";", 6);
                                cb.BLOCKED.DISPLAYNAME = decodeBackupValue(dataArray[0]);
                                cb.BLOCKED.NUMBERTYPE = decodeBackupValue(dataArray[1]);
                                cb.BLOCKED.INCONTACTS = decodeBackupValue(dataArray[2]);
                                cb.BLOCKED.PHONEMINMATCH = decodeBackupValue(dataArray[3]);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // The whole line is logged so the damaged record can be found. The current
                    // contact stays open, and later lines keep filling it.
                    Log.w(LOG_TAG,"read(File file): file may be broken.");
                    Log.w(LOG_TAG,"read(File file): line, " + line);
                }
            }
            reader.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit path, so a partial result after an error is also trimmed.
            if (contacts != null) {
                contacts.trimToSize();
            }
            if (mBlockedCon != null) {
                mBlockedCon.trimToSize();
            }
        }
        return contacts;
    }

    /**
     * Queues the RawContacts insert for one contact and returns its position in operations, which
     * the Data rows use as a back reference. Null account fields are left out of the values. With
     * no ACCOUNT at all nothing is queued and -1 is returned. Example: with 40 operations pending,
     * the insert becomes the 41st entry and 40 is returned.
     */
    private int restoreContactAccount(Contact4Backup contactinfo, ArrayList<ContentProviderOperation> operations) {
        ContentValues contentvalues = new ContentValues();
        int raw_contact_id = -1;

        if (contactinfo.ACCOUNT != null) {
            if (contactinfo.ACCOUNT.ACCOUNT_TYPE != null) {
                contentvalues.put(RawContacts.ACCOUNT_TYPE, contactinfo.ACCOUNT.ACCOUNT_TYPE);
            }
            if (contactinfo.ACCOUNT.ACCOUNT_NAME != null) {
                contentvalues.put(RawContacts.ACCOUNT_NAME, contactinfo.ACCOUNT.ACCOUNT_NAME);
            }
            // STARRED from the ST line is sent with the raw contact insert, not as a separate Data
            // row.
            if (contactinfo.STARRED != null) {
                contentvalues.put(Data.STARRED, contactinfo.STARRED);
            }

            // Entries with data set "plus" under com.google were already dropped at END, so they
            // never reach this point.
            if (contactinfo.ACCOUNT.ACCOUNT_DATA_SET != null) {
                contentvalues.put(RawContacts.DATA_SET, contactinfo.ACCOUNT.ACCOUNT_DATA_SET);
            }
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                    RawContacts.CONTENT_URI).withValues(contentvalues);
            ContentProviderOperation operatrion = builder.build();
            operations.add(operatrion);
            // size() - 1 is read right after add and before any other row is appended, so it is
            // this insert's own position.
            raw_contact_id = operations.size() - 1;
        } else {
            Log.e(LOG_TAG, "userContactItems.mContactAccount is NULL.");
        }
        contentvalues.clear();
        return raw_contact_id;
    }

    /**
     * Queues one StructuredName row that holds only the non-empty name parts. If every part is
     * empty, the row still carries its mimetype alone.
     */
    private void restoreContactName(Contact4Backup contactinfo, int raw_contact_id,
                                    ArrayList<ContentProviderOperation> operations) {
        if (contactinfo.NAME != null) {
            try {
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.NAME.getMimetype());

                if (contactinfo.NAME.DISPLAY_NAME != null && contactinfo.NAME.DISPLAY_NAME.length() != 0) {
                    contentvalues.put(StructuredName.DISPLAY_NAME, contactinfo.NAME.DISPLAY_NAME);
                }

                if (contactinfo.NAME.FAMILY_NAME != null && contactinfo.NAME.FAMILY_NAME.length() != 0) {
                    contentvalues.put(StructuredName.FAMILY_NAME, contactinfo.NAME.FAMILY_NAME);
                }

                if (contactinfo.NAME.GIVEN_NAME != null && contactinfo.NAME.GIVEN_NAME.length() != 0) {
                    contentvalues.put(StructuredName.GIVEN_NAME, contactinfo.NAME.GIVEN_NAME);
                }

                if (contactinfo.NAME.MIDDLE_NAME != null && contactinfo.NAME.MIDDLE_NAME.length() != 0) {
                    contentvalues.put(StructuredName.MIDDLE_NAME, contactinfo.NAME.MIDDLE_NAME);
                }

                if (contactinfo.NAME.PHONETIC_FAMILY_NAME != null
                        && contactinfo.NAME.PHONETIC_FAMILY_NAME.length() != 0) {
                    contentvalues.put(StructuredName.PHONETIC_FAMILY_NAME,
                            contactinfo.NAME.PHONETIC_FAMILY_NAME);
                }

                if (contactinfo.NAME.PHONETIC_GIVEN_NAME != null
                        && contactinfo.NAME.PHONETIC_GIVEN_NAME.length() != 0) {
                    contentvalues.put(StructuredName.PHONETIC_GIVEN_NAME,
                            contactinfo.NAME.PHONETIC_GIVEN_NAME);
                }

                if (contactinfo.NAME.PHONETIC_MIDDLE_NAME != null
                        && contactinfo.NAME.PHONETIC_MIDDLE_NAME.length() != 0) {
                    contentvalues.put(StructuredName.PHONETIC_MIDDLE_NAME,
                            contactinfo.NAME.PHONETIC_MIDDLE_NAME);
                }

                if (contactinfo.NAME.PREFIX != null && contactinfo.NAME.PREFIX.length() != 0) {
                    contentvalues.put(StructuredName.PREFIX, contactinfo.NAME.PREFIX);
                }

                if (contactinfo.NAME.SUFFIX != null && contactinfo.NAME.SUFFIX.length() != 0) {
                    contentvalues.put(StructuredName.SUFFIX, contactinfo.NAME.SUFFIX);
                }

                // The back reference makes the provider fill RAW_CONTACT_ID with the id produced
                // by the operation at position raw_contact_id in the same batch. That insert must
                // therefore appear earlier in the list than this row.
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            } catch (Exception e) {
                Log.e(LOG_TAG, "restoreContactName:" + e.getMessage());
            }
        }
    }

    /**
     * Queues one Phone row per stored number. Empty strings are skipped field by field, so an
     * entry whose fields are all empty still yields a row with only the mimetype. CUSTOMER_TYPE
     * becomes Phone.LABEL.
     */
    private void restoreContactPhone(Contact4Backup contactinfo, int raw_contact_id,
                                     ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactPhone";
        try {
            // The try wraps the whole loop, so an exception on one entry also skips every later
            // entry of this kind for this contact.
            if (contactinfo.PHONES != null) {
                for (int i = 0; i < contactinfo.PHONES.size(); i++) {
                    PhoneInfo pInfo = contactinfo.PHONES.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.PHONE.getMimetype());

                    if (pInfo.PHONE_NUMBER != null && pInfo.PHONE_NUMBER.length() != 0) {
                        contentvalues.put(Phone.NUMBER, pInfo.PHONE_NUMBER);
                    }

                    if (pInfo.PHONE_TYPE != null && pInfo.PHONE_TYPE.length() != 0) {
                        contentvalues.put(Phone.TYPE, pInfo.PHONE_TYPE);
                    }

                    if (pInfo.CUSTOMER_TYPE != null && pInfo.CUSTOMER_TYPE.length() != 0) {
                        contentvalues.put(Phone.LABEL, pInfo.CUSTOMER_TYPE);
                    }

                    if (pInfo.NORMALIZED_NUMBER != null && pInfo.NORMALIZED_NUMBER.length() != 0) {
                        contentvalues.put(Phone.NORMALIZED_NUMBER, pInfo.NORMALIZED_NUMBER);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    // An equality test is enough: the list grows by one per iteration, and
                    // restoreWriteInDB has already returned for 500 or more. The remaining phones
                    // of this contact are then not queued.
                    if (operations.size() == 500) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * Same per-entry pattern as the phone writer; ORG_TYPE goes to Organization.TYPE.
     */
    private void restoreContactOrganiztion(Contact4Backup contactinfo, int raw_contact_id,
                                           ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactOrganiztion";
        try {
            if (contactinfo.ORGANIZATIONS != null) {
                for (int i = 0; i < contactinfo.ORGANIZATIONS.size(); i++) {
                    OrganizationInfo oInfo = contactinfo.ORGANIZATIONS.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.ORGANIZATION.getMimetype());

                    if (oInfo.COMPANY != null && oInfo.COMPANY.length() != 0) {
                        contentvalues.put(Organization.COMPANY, oInfo.COMPANY);
                    }

                    if (oInfo.TITLE != null && oInfo.TITLE.length() != 0) {
                        contentvalues.put(Organization.TITLE, oInfo.TITLE);
                    }

                    if (oInfo.DEPARTMENT != null && oInfo.DEPARTMENT.length() != 0) {
                        contentvalues.put(Organization.DEPARTMENT, oInfo.DEPARTMENT);
                    }

                    if (oInfo.JOB_DESCRIPTION != null && oInfo.JOB_DESCRIPTION.length() != 0) {
                        contentvalues.put(Organization.JOB_DESCRIPTION, oInfo.JOB_DESCRIPTION);
                    }

                    if (oInfo.SYMBOL != null && oInfo.SYMBOL.length() != 0) {
                        contentvalues.put(Organization.SYMBOL, oInfo.SYMBOL);
                    }

                    if (oInfo.PHONETIC_NAME != null && oInfo.PHONETIC_NAME.length() != 0) {
                        contentvalues.put(Organization.PHONETIC_NAME, oInfo.PHONETIC_NAME);
                    }

                    if (oInfo.OFFICE_LOCATION != null && oInfo.OFFICE_LOCATION.length() != 0) {
                        contentvalues.put(Organization.OFFICE_LOCATION, oInfo.OFFICE_LOCATION);
                    }

                    if (oInfo.PHONETIC_NAME_STYLE != null
                            && oInfo.PHONETIC_NAME_STYLE.length() != 0) {
                        contentvalues.put(Organization.PHONETIC_NAME_STYLE,
                                oInfo.PHONETIC_NAME_STYLE);
                    }

                    if (oInfo.ORG_TYPE != null && oInfo.ORG_TYPE.length() != 0) {
                        contentvalues.put(Organization.TYPE, oInfo.ORG_TYPE);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One Email row per stored address. EMAIL_ADDRESS goes to Email.DATA and CUSTOMER_TYPE to
     * Email.LABEL.
     */
    private void restoreContactEmail(Contact4Backup contactinfo, int raw_contact_id,
                                     ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactEmail";
        try {
            if (contactinfo.EMAILS != null) {
                for (int i = 0; i < contactinfo.EMAILS.size(); i++) {
                    EmailInfo eInfo = contactinfo.EMAILS.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.EMAIL.getMimetype());

                    if (eInfo.EMAIL_ADDRESS != null && eInfo.EMAIL_ADDRESS.length() != 0) {
                        contentvalues.put(Email.DATA, eInfo.EMAIL_ADDRESS);
                    }

                    if (eInfo.EMAIL_TYPE != null && eInfo.EMAIL_TYPE.length() != 0) {
                        contentvalues.put(Email.TYPE, eInfo.EMAIL_TYPE);
                    }

                    if (eInfo.CUSTOMER_TYPE != null && eInfo.CUSTOMER_TYPE.length() != 0) {
                        contentvalues.put(Email.LABEL, eInfo.CUSTOMER_TYPE);
                    }

                    if (eInfo.DISPLAY_NAME != null && eInfo.DISPLAY_NAME.length() != 0) {
                        contentvalues.put(Email.DISPLAY_NAME, eInfo.DISPLAY_NAME);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One Im row per entry, using the mapping set up at parse time: PROTOCOL goes to Im.DATA and
     * PROTOCOL_TYPE to Im.PROTOCOL.
     */
    private void restoreContactIm(Contact4Backup contactinfo, int raw_contact_id,
                                  ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactIm";
        try {
            if (contactinfo.IMS != null) {
                for (int i = 0; i < contactinfo.IMS.size(); i++) {
                    ImInfo imInfo = contactinfo.IMS.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.IM.getMimetype());

                    if (imInfo.PROTOCOL != null && imInfo.PROTOCOL.length() != 0) {
                        contentvalues.put(Im.DATA, imInfo.PROTOCOL);
                    }

                    if (imInfo.TYPE != null && imInfo.TYPE.length() != 0) {
                        contentvalues.put(Im.TYPE, imInfo.TYPE);
                    }

                    if (imInfo.PROTOCOL_TYPE != null && imInfo.PROTOCOL_TYPE.length() != 0) {
                        contentvalues.put(Im.PROTOCOL, imInfo.PROTOCOL_TYPE);
                    }

                    if (imInfo.CUSTOM_PROTOCOL != null && imInfo.CUSTOM_PROTOCOL.length() != 0) {
                        contentvalues.put(Im.CUSTOM_PROTOCOL, imInfo.CUSTOM_PROTOCOL);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One StructuredPostal row per address. The formatted address and the structured parts are
     * written side by side as stored; neither is recomputed from the other.
     */
    private void restoreContactPostal(Contact4Backup contactinfo, int raw_contact_id,
                                      ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactPostal";
        try {
            if (contactinfo.STRUCTUREDPOSTALS != null) {
                for (int i = 0; i < contactinfo.STRUCTUREDPOSTALS.size(); i++) {
                    PostalInfo pInfo = contactinfo.STRUCTUREDPOSTALS.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.POSTAL.getMimetype());

                    if (pInfo.FORMATTED_ADDRESSED != null && pInfo.FORMATTED_ADDRESSED.length() != 0) {
                        contentvalues.put(StructuredPostal.FORMATTED_ADDRESS, pInfo.FORMATTED_ADDRESSED);
                    }

                    if (pInfo.POSTAL_TYPE != null && pInfo.POSTAL_TYPE.length() != 0) {
                        contentvalues.put(StructuredPostal.TYPE, pInfo.POSTAL_TYPE);
                    }

                    if (pInfo.CUSTOMER_TYPE != null && pInfo.CUSTOMER_TYPE.length() != 0) {
                        contentvalues.put(StructuredPostal.LABEL, pInfo.CUSTOMER_TYPE);
                    }

                    if (pInfo.STREET != null && pInfo.STREET.length() != 0) {
                        contentvalues.put(StructuredPostal.STREET, pInfo.STREET);
                    }

                    if (pInfo.POBOX != null && pInfo.POBOX.length() != 0) {
                        contentvalues.put(StructuredPostal.POBOX, pInfo.POBOX);
                    }

                    if (pInfo.NEIGHBORHOOD != null && pInfo.NEIGHBORHOOD.length() != 0) {
                        contentvalues.put(StructuredPostal.NEIGHBORHOOD, pInfo.NEIGHBORHOOD);
                    }

                    if (pInfo.CITY != null && pInfo.CITY.length() != 0) {
                        contentvalues.put(StructuredPostal.CITY, pInfo.CITY);
                    }

                    if (pInfo.REGION != null && pInfo.REGION.length() != 0) {
                        contentvalues.put(StructuredPostal.REGION, pInfo.REGION);
                    }

                    if (pInfo.POSTCODE != null && pInfo.POSTCODE.length() != 0) {
                        contentvalues.put(StructuredPostal.POSTCODE, pInfo.POSTCODE);
                    }

                    if (pInfo.COUNTRY != null && pInfo.COUNTRY.length() != 0) {
                        contentvalues.put(StructuredPostal.COUNTRY, pInfo.COUNTRY);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }

                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * The single-valued writers, this one included, queue at most one row and leave the 500 check
     * to restoreWriteInDB after the call.
     */
    private void restoreContactNickname(Contact4Backup contactinfo, int raw_contact_id,
                                        ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactNickname";
        try {
            if (contactinfo.NICKNAME != null) {
                NicknameInfo nick = contactinfo.NICKNAME;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.NICKNAME.getMimetype());

                if (nick.NAME != null && nick.NAME.length() != 0) {
                    contentvalues.put(Nickname.NAME, nick.NAME);
                }

                if (nick.TYPE != null && nick.TYPE.length() != 0) {
                    contentvalues.put(Nickname.TYPE, nick.TYPE);
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One SipAddress row from the single SA record; empty values are left out.
     */
    private void restoreContactSipAddress(Contact4Backup contactinfo, int raw_contact_id,
                                          ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactSipAddress";
        try {
            if (contactinfo.SIPADDRESS != null) {
                SipAddressInfo sipInfo = contactinfo.SIPADDRESS;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.SIP_ADDRESS.getMimetype());

                if (sipInfo.SIP_ADDRESS != null && sipInfo.SIP_ADDRESS.length() != 0) {
                    contentvalues.put(SipAddress.SIP_ADDRESS, sipInfo.SIP_ADDRESS);
                }

                if (sipInfo.TYPE != null && sipInfo.TYPE.length() != 0) {
                    contentvalues.put(SipAddress.TYPE, sipInfo.TYPE);
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One Identity row from the single ID record, with IDENTITY and NAMESPACE written only when
     * non-empty.
     */
    private void restoreContactIdentity(Contact4Backup contactinfo, int raw_contact_id,
                                        ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactIdentity";
        try {
            if (contactinfo.IDENTITY != null) {
                IdentityInfo identityInfo = contactinfo.IDENTITY;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.IDENTITY.getMimetype());

                if (identityInfo.IDENTITY != null && identityInfo.IDENTITY.length() != 0) {
                    contentvalues.put(Identity.IDENTITY, identityInfo.IDENTITY);
                }

                if (identityInfo.NAMESPACE != null && identityInfo.NAMESPACE.length() != 0) {
                    contentvalues.put(Identity.NAMESPACE, identityInfo.NAMESPACE);
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * The photo row is queued even when IMAGE is null or empty; in that case it carries only the
     * mimetype.
     */
    private void restoreContactPhoto(Contact4Backup contactinfo, int raw_contact_id,
                                     ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactPhoto";
        try {
            if (contactinfo.PHOTO != null) {
                AvatorInfo aInfo = contactinfo.PHOTO;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.PHOTO.getMimetype());

                if (aInfo.IMAGE != null && aInfo.IMAGE.length != 0) {
                    contentvalues.put(Photo.PHOTO, aInfo.IMAGE);
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One Note row, from the last NT line parsed.
     */
    private void restoreContactNote(Contact4Backup contactinfo, int raw_contact_id,
                                    ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactNote";
        try {
            if (contactinfo.NOTE != null) {
                NoteInfo noteInfo = contactinfo.NOTE;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.NOTE.getMimetype());
                if (noteInfo.NOTE != null && noteInfo.NOTE.length() != 0) {
                    contentvalues.put(Note.NOTE, noteInfo.NOTE);
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * Writes the two stored values to the generic data8 and data9 columns under the mimetype that
     * Mimetype.MISC supplies.
     */
    private void restoreContactMisc(Contact4Backup contactinfo, int raw_contact_id,
                                    ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactMisc";
        try {
            if (contactinfo.MISC != null) {
                ContactMisc misc = contactinfo.MISC;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.MISC.getMimetype());

                if (misc.DATA8 != null && misc.DATA8.length() != 0) {
                    contentvalues.put("data8", misc.DATA8);
                }

                if (misc.DATA9 != null && misc.DATA9.length() != 0) {
                    contentvalues.put("data9", misc.DATA9);
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * One Website row per stored URL, with the same 500 stop as the other multi-valued writers.
     */
    private void restoreContactWebsite(Contact4Backup contactinfo, int raw_contact_id,
                                       ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactWebsite";
        try {
            if (contactinfo.WEBSITES != null) {
                for (int i = 0; i < contactinfo.WEBSITES.size(); i++) {

                    WebsiteInfo wInfo = contactinfo.WEBSITES.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.WEBSITE.getMimetype());

                    if (wInfo.URL != null && wInfo.URL.length() != 0) {
                        contentvalues.put(Website.URL, wInfo.URL);
                    }

                    if (wInfo.TYPE != null && wInfo.TYPE.length() != 0) {
                        contentvalues.put(Website.TYPE, wInfo.TYPE);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }

                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * START_DATE is passed through as the stored string; CUSTOMER_TYPE becomes Event.LABEL.
     */
    private void restoreContactEvent(Contact4Backup contactinfo, int raw_contact_id,
                                     ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactEvent";
        try {
            if (contactinfo.EVENTS != null) {
                for (int i = 0; i < contactinfo.EVENTS.size(); i++) {
                    EventInfo eventInfo = contactinfo.EVENTS.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.EVENT.getMimetype());

                    if (eventInfo.START_DATE != null && eventInfo.START_DATE.length() != 0) {
                        contentvalues.put(Event.START_DATE, eventInfo.START_DATE);
                    }

                    if (eventInfo.TYPE != null && eventInfo.TYPE.length() != 0) {
                        contentvalues.put(Event.TYPE, eventInfo.TYPE);
                    }

                    if (eventInfo.CUSTOMER_TYPE != null && eventInfo.CUSTOMER_TYPE.length() != 0) {
                        contentvalues.put(Event.LABEL, eventInfo.CUSTOMER_TYPE);
                    }

                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * The related person's name goes to Relation.DATA, and CUSTOMER_TYPE becomes Relation.LABEL.
     */
    private void restoreContactRelation(Contact4Backup contactinfo, int raw_contact_id,
                                        ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactRelation";
        try {
            if (contactinfo.RELATIONS != null) {
                for (int i = 0; i < contactinfo.RELATIONS.size(); i++) {
                    RelationInfo rInfo = contactinfo.RELATIONS.get(i);
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put(Data.MIMETYPE, Mimetype.RELATION.getMimetype());

                    if (rInfo.NAME != null && rInfo.NAME.length() != 0) {
                        contentvalues.put(Relation.DATA, rInfo.NAME);
                    }

                    if (rInfo.TYPE != null && rInfo.TYPE.length() != 0) {
                        contentvalues.put(Relation.TYPE, rInfo.TYPE);
                    }

                    if (rInfo.CUSTOMER_TYPE != null && rInfo.CUSTOMER_TYPE.length() != 0) {
                        contentvalues.put(Relation.LABEL, rInfo.CUSTOMER_TYPE);
                    }


                    ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                            Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                            raw_contact_id).withValues(contentvalues);
                    ContentProviderOperation operatrion = builder.build();
                    operations.add(operatrion);
                    if (operations.size() == 500) {
                        return;
                    }


                }
            }

        } catch (
                Exception e
                )

        {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }

    }

    /**
     * Writes the three stored values back to data6, data7 and data8 under the mimetype that
     * Mimetype.EAS_BUSINESS supplies.
     */
    private void restoreContactEasBusiness(Contact4Backup contactinfo, int raw_contact_id,
                                           ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactEasBusiness";
        try {
            if (contactinfo.EAS_BUSINESS != null) {
                EasBusinessInfo easBusiness = contactinfo.EAS_BUSINESS;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.EAS_BUSINESS.getMimetype());

                if (easBusiness.DATA6 != null && easBusiness.DATA6.length() != 0) {
                    contentvalues.put("data6", easBusiness.DATA6);
                }

                if (easBusiness.DATA7 != null && easBusiness.DATA7.length() != 0) {
                    contentvalues.put("data7", easBusiness.DATA7);
                }

                if (easBusiness.DATA8 != null && easBusiness.DATA8.length() != 0) {
                    contentvalues.put("data8", easBusiness.DATA8);
                }
                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * Writes the single stored value back to data2 under the mimetype that Mimetype.EAS_CHILDREN
     * supplies.
     */
    private void restoreContactEasChildren(Contact4Backup contactinfo, int raw_contact_id,
                                           ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactEasChildren";
        try {
            if (contactinfo.EAS_CHILDREN != null) {
                EasChildrenInfo easChildren = contactinfo.EAS_CHILDREN;
                ContentValues contentvalues = new ContentValues();
                contentvalues.put(Data.MIMETYPE, Mimetype.EAS_CHILDREN.getMimetype());
                if (easChildren.DATA2 != null && easChildren.DATA2.length() != 0) {
                    contentvalues.put("data2", easChildren.DATA2);
                }

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(
                        Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID,
                        raw_contact_id).withValues(contentvalues);
                ContentProviderOperation operatrion = builder.build();
                operations.add(operatrion);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * For each stored group, looks for a non-deleted group with the same account name, account
     * type and title. If none exists, a group row is inserted at once through the resolver, not
     * the batch, and a membership row with its real id is queued. Otherwise the first matching
     * group whose SYSTEM_ID and NOTES agree gets the membership. Each group has its own try, so a
     * failure is logged and the next group is tried.
     */
    private void restoreContactGroup(Contact4Backup contactinfo, int raw_contact_id, ArrayList<ContentProviderOperation> operations) {
        final String LOG_PREFIX = "restoreContactGroup";
        try {
            if (contactinfo.GROUPS != null) {
                for (int i = 0; i < contactinfo.GROUPS.size(); i++) {
                    GroupInfo groupInfo = contactinfo.GROUPS.get(i);
                    Cursor group_cursor = null;
                    try {
                        // With DELETED = 0 in the selection, a group marked deleted is never
                        // reused; a deleted group with the same title leads to a new group insert.
                        String inserts = Groups.ACCOUNT_NAME + " = ? AND " + Groups.ACCOUNT_TYPE
                                + " = ? AND " + Groups.TITLE + " = ? AND " + Groups.DELETED
                                + " = ? ";
                        // The contact's ACCOUNT is used as it stands. For an entry switched to
                        // default_account by removeDupliContact, these are the default account's
                        // values.
                        String[] selectionArgs = {contactinfo.ACCOUNT.ACCOUNT_NAME,
                                contactinfo.ACCOUNT.ACCOUNT_TYPE, groupInfo.TITLE, "0"};

                        // SOURCE_ID is requested because the loop below reads it to pick out
                        // groups that carry one.
                        group_cursor = mContext.getContentResolver().query(
                                Groups.CONTENT_URI,
                                new String[]{Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE,
                                        Groups.TITLE, Groups.DELETED, Groups.SYSTEM_ID, Groups.NOTES, Groups.SOURCE_ID},
                                inserts, selectionArgs, null);

                        int group_id = -1;

                        // A null cursor throws here and is handled by the NullPointerException
                        // catch, so that group is skipped.
                        if (group_cursor.getCount() == 0) {
                            ContentValues groupvalues = new ContentValues();
                            groupvalues.put(Groups.ACCOUNT_NAME, contactinfo.ACCOUNT.ACCOUNT_NAME);
                            groupvalues.put(Groups.ACCOUNT_TYPE, contactinfo.ACCOUNT.ACCOUNT_TYPE);
                            groupvalues.put(Groups.TITLE, groupInfo.TITLE);

                            if (groupInfo.NOTES != null) {
                                groupvalues.put(Groups.NOTES, groupInfo.NOTES);
                            }
                            if (groupInfo.SYSTEM_ID != null) {
                                groupvalues.put(Groups.SYSTEM_ID, groupInfo.SYSTEM_ID);
                            }

                            //add a new group here, and get an ID to use.
                            Uri uri = mContext.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, groupvalues);
                            // The new group's id is taken from the returned URI. It is a real row
                            // id, so the membership row stores it as a plain value, not a back
                            // reference. A null URI makes parseId throw, which lands in the
                            // NullPointerException catch.
                            group_id = (int) ContentUris.parseId(uri);

                            groupvalues.clear();
                            groupvalues = new ContentValues();
                            groupvalues.put(Data.MIMETYPE, Mimetype.GROUP.getMimetype());
                            groupvalues.put(GroupMembership.GROUP_ROW_ID, group_id);

                            //link the orignal raw_contact with a group.
                            ContentProviderOperation.Builder builder = ContentProviderOperation
                                    .newInsert(Data.CONTENT_URI)
                                    .withValueBackReference(Data.RAW_CONTACT_ID, raw_contact_id)
                                    .withValues(groupvalues);
                            ContentProviderOperation operatrion = builder.build();
                            operations.add(operatrion);
                            if (operations.size() == 500) {
                                return;
                            }
                        } else {

                            // Walks every matching row. The loop stops at the first row that
                            // receives a membership or that is one of the two built-in groups. If
                            // no row agrees, the contact is not linked to this group.
                            while (group_cursor.moveToNext()) {
                                String sys_id, notes;
                                sys_id = group_cursor.getString(group_cursor
                                        .getColumnIndex(Groups.SYSTEM_ID));
                                notes = group_cursor.getString(group_cursor
                                        .getColumnIndex(Groups.NOTES));
                                //no action for the system groups "My Contacts" and "Starred in Android"
                                if (group_cursor.getString(group_cursor
                                        .getColumnIndex(Groups.SOURCE_ID)) != null) {
                                    if (groupInfo.TITLE.equalsIgnoreCase("My Contacts")
                                            && groupInfo.NOTES
                                            .equalsIgnoreCase("System Group: My Contacts")
                                            && groupInfo.SYSTEM_ID.equalsIgnoreCase("Contacts")) {
                                        break;
                                    } else if (groupInfo.TITLE.equalsIgnoreCase("Starred in Android")
                                            && groupInfo.NOTES
                                            .equalsIgnoreCase("Starred in Android")) {
                                        break;
                                    }
                                }
                                //system_id & notes should be same while updating the system group.
                                if (ContactCommon.stringIsSame(sys_id, groupInfo.SYSTEM_ID)
                                        && ContactCommon.stringIsSame(notes, groupInfo.NOTES)) {
                                    // The _ID is read as a string and stored as such. The break
                                    // below makes sure only the first agreeing group is used.
                                    String group_row_id = group_cursor.getString(group_cursor
                                            .getColumnIndex(Groups._ID));

                                    ContentValues groupvalues = new ContentValues();
                                    groupvalues.put(Data.MIMETYPE, Mimetype.GROUP.getMimetype());
                                    groupvalues.put(GroupMembership.GROUP_ROW_ID, group_row_id);

                                    ContentProviderOperation.Builder builder = ContentProviderOperation
                                            .newInsert(Data.CONTENT_URI)
                                            .withValueBackReference(Data.RAW_CONTACT_ID, raw_contact_id)
                                            .withValues(groupvalues);
                                    ContentProviderOperation operatrion = builder.build();
                                    operations.add(operatrion);
                                    if (operations.size() == 500) {
                                        return;
                                    }
                                    break;
                                }
                            }
                        }

                    } catch (NullPointerException e) {
                        // Both handlers only log. The cursor is closed in finally either way, and
                        // the loop moves on to the next group.
                        Log.e(LOG_TAG, "" + e.getMessage());
                    } catch (Exception e) {
                        Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
                    } finally {
                        if (group_cursor != null) {
                            group_cursor.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, LOG_PREFIX + ":" + e.getMessage());
        }
    }

    /**
     * Writes blocklist rows for entries in new_contacts that carry BLOCKED. An entry with an
     * account is matched by equals against the contacts now on the device under that account, and
     * each match yields a row with that contact's CONTACT_ID and CONTACT_LOOKUP. An entry without
     * an account, such as a blocked-only record parsed without an AC line, gets a row with the
     * number data alone. Insert failures are logged per row.
     */
    private void restoreContactBlocked(
            HashMap<ContactAccount, HashSet<Contact4Backup>> contact_ex,
            ArrayList<Contact4Backup> new_contacts, ContactAccount default_account) {
        // Column names in the blocklist table: four take the BLOCKED fields one to one, and two
        // link to the device contact.
        final String KEY_DISPLAYNAME = "displayname";
        final String KEY_NUMBERTYPE = "numbertype";
        final String KEY_INCONTACTS = "incontacts";
        final String KEY_PHONEMINMATCH = "phoneminmatch";
        final String KEY_CONTACTID = "contactid";
        final String KEY_CONTACTLOOKUP = "contactlookup";
        for (int i = 0; i < new_contacts.size(); i++) {
            Contact4Backup n_t = new_contacts.get(i);
            if (n_t.ACCOUNT != null) {
                // A blank account is replaced by default_account so that the lookup key matches
                // the map built from default-account contacts.
                if (n_t.ACCOUNT.ACCOUNT_TYPE == null && n_t.ACCOUNT.ACCOUNT_NAME == null && n_t.ACCOUNT.ACCOUNT_TYPE == null) {
                    n_t.ACCOUNT = default_account;
                }
                // If there are no existing contacts under this account, the entry is neither
                // linked nor written at all.
                HashSet<Contact4Backup> set = contact_ex.get(n_t.ACCOUNT);
                if (set == null) {
                    continue;
                }
                Iterator<Contact4Backup> it = set.iterator();

                while (it.hasNext()) {
                    Contact4Backup c_t = it.next();
                    // Equality is Contact4Backup.equals, the same test removeDupliContact relies
                    // on through contains.
                    if (c_t.equals(n_t)) {
                        try {
                            if (n_t.BLOCKED == null) {
                                break;
                            }
                            ContentValues values = new ContentValues();
                            values.put(KEY_DISPLAYNAME, n_t.BLOCKED.DISPLAYNAME);
                            values.put(KEY_NUMBERTYPE, n_t.BLOCKED.NUMBERTYPE);
                            values.put(KEY_INCONTACTS, n_t.BLOCKED.INCONTACTS);
                            values.put(KEY_PHONEMINMATCH, n_t.BLOCKED.PHONEMINMATCH);
                            // Only the id and lookup come from the device contact; the four other
                            // values come from the backup record.
                            values.put(KEY_CONTACTID, c_t.CONTACT_ID);
                            values.put(KEY_CONTACTLOOKUP, c_t.CONTACT_LOOKUP);
                            mContext.getContentResolver().insert(CONTENT_BLOCKLIST_URI, values);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "restore contact blocked value error: " + e);
                        }

                    }
                }
            } else {
                // No device contact can be matched without an account, so the row is written with
                // the blocked number data only.
                if (n_t.BLOCKED != null) {
                    try {
                        ContentValues values = new ContentValues();
                        values.put(KEY_DISPLAYNAME, n_t.BLOCKED.DISPLAYNAME);
                        values.put(KEY_NUMBERTYPE, n_t.BLOCKED.NUMBERTYPE);
                        values.put(KEY_INCONTACTS, n_t.BLOCKED.INCONTACTS);
                        values.put(KEY_PHONEMINMATCH, n_t.BLOCKED.PHONEMINMATCH);
                        mContext.getContentResolver().insert(CONTENT_BLOCKLIST_URI, values);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "restore number blocked value error: " + e);
                    }
                }
            }
        }

    }

    /**
     * Returns the existing contacts grouped by account, limited to non-deleted rows of the current
     * default account. accountSet is passed through to getContactWithSql, but the selection uses
     * the default account looked up here, not the accounts in the set.
     */
    public HashMap<ContactAccount, HashSet<Contact4Backup>> getExistedDeviceContacts(HashSet<ContactAccount> accountSet) {
        ContactAccount account = ContactCommon.GetDefaultAccountNameAndType(mContext);

        // Positional selection; the arguments follow in the same order: the deleted flag "0", then
        // account type, then account name.
        String inserts = Data.DELETED + " = ? AND " + Contacts.Entity.ACCOUNT_TYPE + " = ? AND " + Contacts.Entity.ACCOUNT_NAME + " = ? ";
        String[] selectionArgs = {"0", account.ACCOUNT_TYPE, account.ACCOUNT_NAME};
        return mContactCommon.getContactWithSql(accountSet, inserts, selectionArgs, Contacts.Entity._ID);
    }

    /**
     * Removes from new_contacts every entry that the existing set for its account already
     * contains. Entries with a blank account are first switched to default_account so they can be
     * looked up, and that change stays on the entry for the insert. The index advances only when
     * nothing was removed, because a removal shifts the next entry into position i. Example: with
     * [A, B, C] and B existing, i=0 keeps A, i=1 removes B, and C is then checked at index 1.
     */
    public void removeDupliContact(HashMap<ContactAccount, HashSet<Contact4Backup>> contact_ex, ArrayList<Contact4Backup> new_contacts, ContactAccount default_account) {
        for (int i = 0; i < new_contacts.size(); ) {
            Contact4Backup n_t = new_contacts.get(i);
            // Every entry returned by readBackupFile has a non-null ACCOUNT, which this
            // dereference relies on.
            if (n_t.ACCOUNT.ACCOUNT_TYPE == null && n_t.ACCOUNT.ACCOUNT_NAME == null && n_t.ACCOUNT.ACCOUNT_TYPE == null) {
                n_t.ACCOUNT = default_account;
            }

            HashSet<Contact4Backup> set = contact_ex.get(n_t.ACCOUNT);

            // A null set means there are no existing contacts under that account, so the entry is
            // kept.
            if (set != null && set.contains(n_t)) {
                new_contacts.remove(new_contacts.indexOf(n_t));
            } else {
                i++;
            }
        }
    }

    /**
     * Drops the four-character head, then splits the rest into at most len pieces. With a positive
     * limit, Java keeps trailing empty strings and leaves any further delimiters in the last
     * piece. Empty pieces become null, and slots past the pieces found stay null, so callers can
     * index any slot below len. Example: payload "555;2;;" with len 6 splits into
     * ["555","2","",""] and returns ["555","2",null,null,null,null].
     */
    private String[] splitBackupedString(String dataStringLine, String delimiter, int len) {
        String tempString = dataStringLine.substring(4);
        String[] result = new String[len];
        // The delimiter is a regular expression; ";" matches literally.
        String[] tempArray = tempString.split(delimiter, len);

        for (int i = 0; i < tempArray.length; i++) {

            if (i < tempArray.length) {

                // Turning empty pieces into null here lets decodeBackupValue and the writers treat
                // an absent field and an empty field the same way.
                if (tempArray[i].equals("")) {
                    result[i] = null;
                } else {
                    result[i] = tempArray[i];
                }
            } else {
                result[i] = tempArray[i];
            }

        }
        return result;
    }

    /**
     * Maps null and empty to null, decodes values that carry the ENCODING: prefix, and returns
     * every other value unchanged.
     */
    private String decodeBackupValue(String var) {

        if (var != null && var.length() > 0) {

            if (isEncoded(var)) {
                return Decoding(var);
            }
        } else {
            return null;
        }

        return var;
    }

    /**
     * Splits the encoded form on '=', skips the first piece, parses each later piece as a decimal
     * integer, narrows it to a byte and decodes the bytes as UTF-8. Example: "ENCODING:=72=105"
     * becomes ["ENCODING:","72","105"], which gives the bytes 72 and 105 and the string "Hi".
     * Values above 127 wrap when narrowed, so 195 becomes -61. Any parse failure is logged and the
     * input is returned unchanged.
     */
    private String Decoding(String dataString) {

        try {

            String[] bytes = dataString.split("=");

            byte[] byteArray = new byte[bytes.length - 1];

            // Starts at 1 because the first piece is the prefix text before the first '='.
            for (int i = 1; i < bytes.length; i++) {
                byteArray[i - 1] = (byte) Integer.parseInt(bytes[i]);
            }

            return new String(byteArray, "UTF8");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Decoding: " + e.getMessage());
            return dataString;
        }
    }

    /**
     * True only for strings longer than nine characters that begin with ENCODING:, so the bare
     * prefix with nothing after it is left as it is.
     */
    private boolean isEncoded(String dataString) {
        boolean result = false;

        if (dataString.length() > 9) {

            if (dataString.substring(0, 9).equals("ENCODING:")) {
                result = true;
            }

        }
        return result;
    }
}
