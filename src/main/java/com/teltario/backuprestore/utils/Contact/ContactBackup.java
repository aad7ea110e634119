/*
 * Writes every non-deleted raw contact of the device's default account into one text file, then
 * appends records for blocked numbers that have no contact, and finally copies the file into the
 * app's private files directory. backupDeviceContacts drives the whole pass. For each contact id
 * it collects matching raw contact ids and hands them to getContactsWithRawIds. That method loads
 * each raw contact through ContactCommon, attaches any block-list data, and calls write, which
 * appends one BEGIN:/END: record. setBackupFilePath must be called first, because
 * prepareBackupFile builds a File from mBackupFilePath. Every write reopens the same file in
 * append mode, so record order in the file is the order of the calls.
 */
package com.teltario.backuprestore.utils.Contact;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Base64;
import android.util.Log;

import com.teltario.backuprestore.utils.Contact.ContactModel.BlockInfo;
import com.teltario.backuprestore.utils.Contact.ContactModel.Contact4Backup;
import com.teltario.backuprestore.utils.Contact.ContactModel.ContactAccount;
import com.teltario.backuprestore.utils.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keeps no state between backups except the output path, so one instance can back up to the same
 * path again. Each run rebuilds the file from scratch.
 */
public class ContactBackup {

    private final String LOG_TAG = "ContactBackup";
    /**
     * Built from the same context in the constructor; turns a raw contact id plus account and
     * starred value into a filled Contact4Backup for write.
     */
    private ContactCommon mContactCommon;
    /**
     * Stays null until setBackupFilePath runs; with a null path, new File(null) in
     * prepareBackupFile throws NullPointerException, which backupDeviceContacts turns into a false
     * result.
     */
    private String mBackupFilePath;
    private Context mContext;
    /**
     * Block-list provider queried by getBlockNumber and getBlockInfo; both methods catch any
     * exception and close their cursor, so a device without this provider simply yields no #BK
     * data.
     */
    private static final Uri CONTENT_BLOCKLIST_URI = Uri.parse("content://blocklist/blocklist");
    public ContactBackup(Context context) {
        mContext = context;
        mContactCommon = new ContactCommon(context);
    }

    /**
     * Only stores the path; the file there is deleted and recreated at the next backup that finds
     * at least one contact.
     */
    public void setBackupFilePath(String path) {
        mBackupFilePath = path;
    }

    /**
     * Returns true when contacts were written and also when there was nothing to back up; it
     * returns false only when a NullPointerException reaches the outer catch. Other runtime
     * exceptions are not caught here and propagate to the caller, with the contact cursor still
     * closed by the finally.
     */
    public boolean backupDeviceContacts() {
        Cursor con_cursor = null;
        ArrayList<String> rawIds = new ArrayList<String>();
        File file;
        try {
            // Resolved once per run and reused for every contact, both to filter raw contacts in
            // the query below and to decide later whether a raw contact's account is recorded.
            ContactAccount defaultAccount = ContactCommon.GetDefaultAccountNameAndType(mContext);
            // Only _ID is fetched, sorted ascending, so records appear in contact id order in the
            // file.
            con_cursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID }, null, null,ContactsContract.Contacts._ID);
            // With no contacts the method returns before prepareBackupFile, so any backup file
            // left at the path from an earlier run is kept unchanged and no copy is made.
            if(con_cursor == null || (con_cursor.getCount() == 0)) {
                Log.w(LOG_TAG, "backup device contacts is null or 0");
                return true;
            }
            Log.d(LOG_TAG, "backup device contacts " + con_cursor.getCount());
            // Recreates an empty file; everything after this point appends to it, contacts first
            // and blocked numbers last.
            file = prepareBackupFile();
            if(file == null) {
                Log.w(LOG_TAG, "backup create file failed");
                return true;
            }

            while (con_cursor.moveToNext()) {
                ArrayList<String> ridStrings = null;
                Cursor rawCursor = null;
                // Read by column name each time; the cursor holds only _ID, so this is column 0.
                long contact_id = con_cursor.getLong(con_cursor.getColumnIndex(ContactsContract.Contacts._ID));
                try {
                    // Only raw contacts that are not deleted and belong to the default account's
                    // type and name match. A contact whose raw contacts all sit in other accounts
                    // gets no ids, so ridStrings stays null and nothing is written for it.
                    rawCursor = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
                            "contact_id = ? AND deleted = ? AND account_type = ? AND account_name = ? ",
                            new String[] {contact_id + "", "0", defaultAccount.ACCOUNT_TYPE, defaultAccount.ACCOUNT_NAME}, null);
                    // ridStrings is created only when at least one row matched, so null rather
                    // than empty means "skip this contact".
                    if ((rawCursor != null) && rawCursor.getCount() > 0) {
                        ridStrings = new ArrayList<String>();
                        while (rawCursor.moveToNext()) {
                            ridStrings.add(rawCursor.getString(0));
                            rawIds.add(rawCursor.getString(0));
                        }
                    }
                } catch (Exception e) {
                    // A failure for one contact is logged and the loop goes on; ids read before
                    // the failure are still passed on below.
                    Log.e(LOG_TAG, "backup(): " + e.getMessage());
                } finally {
                    if (rawCursor != null) {
                        rawCursor.close();
                    }
                }
                // Called for every contact, including those with null ridStrings, which
                // getContactsWithRawIds ignores.
                getContactsWithRawIds(ridStrings,  defaultAccount, file);
            }
            // Runs after the contact loop, so block-only records come after all contact records in
            // the file.
            backupBlockNumber(getBlockNumber(), file);
            // The copy is named by System.currentTimeMillis(), so each run adds a new file in
            // getFilesDir() next to copies from earlier runs; copyFile ignores its own failures
            // and does not change the return value.
            copyFile(file.getAbsolutePath(), mContext.getFilesDir() + "/" + System.currentTimeMillis());
        } catch (NullPointerException e) {
            // Reached, for example, when mBackupFilePath was never set and prepareBackupFile
            // throws from new File(null).
            Log.e(LOG_TAG, "backup(): " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            if (con_cursor != null) {
                con_cursor.close();
            }
        }
        return true;
    }

    /**
     * Collects block-list rows with incontacts = 0, meaning numbers not tied to a contact. Each
     * becomes a Contact4Backup with only BLOCKED set, so write emits just BEGIN:, one #BK line and
     * END: for it. Returns an empty list, never null, when the provider has no rows, is missing or
     * fails.
     */
    private ArrayList<Contact4Backup> getBlockNumber() {
        Cursor cur = null;
        ArrayList<Contact4Backup> blockCons = new ArrayList<Contact4Backup>();
        try {
            cur = mContext.getContentResolver().query(CONTENT_BLOCKLIST_URI, new String[] {
                    "displayname",
                    "numbertype",
                    "phoneminmatch"
            }, "incontacts = 0", null, null);
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    Contact4Backup contact = new Contact4Backup();
                    contact.BLOCKED = new BlockInfo();
                    contact.BLOCKED.DISPLAYNAME = cur.getString(cur.getColumnIndex("displayname"));
                    contact.BLOCKED.NUMBERTYPE = cur.getString(cur.getColumnIndex("numbertype"));
                    // Hard-set rather than read, since the selection above already limits rows to
                    // incontacts = 0 and that column is not in the projection.
                    contact.BLOCKED.INCONTACTS = "0";
                    contact.BLOCKED.PHONEMINMATCH = cur.getString(cur.getColumnIndex("phoneminmatch"));
                    blockCons.add(contact);
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Get block Tel number error: " + ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
            // Runs in finally, so the list is trimmed on the error path too before being returned.
            blockCons.trimToSize();
        }
        return blockCons;
    }

    /**
     * Each element goes through write, which opens and closes the file on its own. An exception
     * breaks off the remaining elements and is only logged.
     */
    private void backupBlockNumber(ArrayList<Contact4Backup> blockCons, File file) {
        try {
            int i;
            for (i = 0; blockCons.size() > i; i++) {
                if (blockCons.get(i) != null) {
                    write(blockCons.get(i), file);
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Backup blocked number error: " + ex);
        }
    }

    /**
     * Looks up block data by aggregate contact id, not raw contact id, so every raw contact of one
     * contact gets the same BlockInfo. Only the first matching row is used. Returns null when
     * there is no row or the query fails, and write then leaves out the #BK line.
     */
    private BlockInfo getBlockInfo(long id) {
        Cursor cur = null;
        BlockInfo bi = null;
        try {
            cur = mContext.getContentResolver().query(CONTENT_BLOCKLIST_URI, new String[] {
                    "displayname",
                    "numbertype",
                    "incontacts",
                    "phoneminmatch"
            }, "contactid = ?", new String[] {
                    "" + id
            }, null);
            if (cur != null && cur.getCount() > 0) {
                if (cur.moveToFirst()) {
                    bi = new BlockInfo();
                    bi.DISPLAYNAME = cur.getString(cur.getColumnIndex("displayname"));
                    bi.NUMBERTYPE = cur.getString(cur.getColumnIndex("numbertype"));
                    bi.INCONTACTS = cur.getString(cur.getColumnIndex("incontacts"));
                    bi.PHONEMINMATCH = cur.getString(cur.getColumnIndex("phoneminmatch"));
                }
            }

        } catch (Exception ex) {
            Log.e(LOG_TAG, "Check blocked error: " + ex);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return bi;
    }

    /**
     * Deletes any existing file and creates a new empty one. An IOException from createNewFile is
     * logged, and the File object is returned in every case, so the caller's null check never
     * triggers from here.
     */
    private File prepareBackupFile() {
        File file = new File(mBackupFilePath);
        try {
            if (file.exists()) {
                boolean res = file.delete();
                // If delete fails, createNewFile below returns false and the old file is kept, so
                // the new records are appended after its existing content.
                if(res == false) {
                    Log.d(LOG_TAG, "contact backup delete exist file: " + res);
                }
            }
            boolean res = file.createNewFile();
            if(res == false) {
                Log.w(LOG_TAG, "contact backup create file failed file alreay exist");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "backup(): " + e.getMessage());
        }
        return file;
    }

    /**
     * For each raw contact id, reads account, starred and contact id from RawContacts, then builds
     * and writes one record. Errors are handled per raw contact: a NullPointerException for one id
     * is logged and the loop moves on to the next id. A null list writes nothing.
     */
    private void getContactsWithRawIds(ArrayList<String> ridStrings, ContactAccount defaultAccount, File file) {
        if (ridStrings != null) {
            for (int j = 0; j < ridStrings.size(); j++) {
                Cursor raw_cursor = null;
                Contact4Backup contact = new Contact4Backup();
                try {
                    // Selection on _ID yields at most one row. If the resolver returns null, the
                    // moveToLast call below throws NullPointerException, which the catch handles.
                    raw_cursor = mContext.getContentResolver().query(
                            ContactsContract.RawContacts.CONTENT_URI,
                            new String[] {
                                    ContactsContract.RawContacts.ACCOUNT_TYPE,
                                    ContactsContract.RawContacts.ACCOUNT_NAME,
                                    ContactsContract.RawContacts.STARRED,
                                    ContactsContract.RawContacts.CONTACT_ID,
                                    ContactsContract.RawContacts.DATA_SET
                            }, ContactsContract.RawContacts._ID + " = ? ", new String[] {
                                ridStrings.get(j)
                            }, null);
                    ContactAccount account = null;
                    // With no row, account stays null and STARRED keeps whatever the new
                    // Contact4Backup holds. getContactWithRawId is still called.
                    if (raw_cursor.moveToLast()) {
                        String account_type = raw_cursor
                                .getString(raw_cursor
                                        .getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                        String account_name = raw_cursor
                                .getString(raw_cursor
                                        .getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME));
                        String account_data_set = raw_cursor
                                .getString(raw_cursor
                                        .getColumnIndex(ContactsContract.RawContacts.DATA_SET));
                        HashSet<ContactAccount> backupAccounts = new HashSet<ContactAccount>();
                        backupAccounts.add(defaultAccount);
                        // When type, name and data set all equal the default account, the three
                        // values are cleared. Because the raw contact query already matched type
                        // and name, this clearing depends in practice on the data set. For
                        // example, a default-account row with a matching data set is passed on as
                        // an account whose three fields are all null.
                        if (ContactCommon.stringIsSame(account_type,
                                defaultAccount.ACCOUNT_TYPE)
                                && ContactCommon.stringIsSame(account_name,
                                        defaultAccount.ACCOUNT_NAME)
                                && ContactCommon.stringIsSame(account_data_set,
                                        defaultAccount.ACCOUNT_DATA_SET)) {
                            account_type = null;
                            account_name = null;
                            account_data_set = null;
                        }
                        account = new ContactAccount();
                        account.ACCOUNT_NAME = account_name;
                        account.ACCOUNT_TYPE = account_type;
                        account.ACCOUNT_DATA_SET = account_data_set;
                        if (backupAccounts.contains(account) == false) {
                            backupAccounts.add(account);
                        }
                        // Read as text; the provider stores 0 or 1 here, and write later emits #ST
                        // only for "1".
                        contact.STARRED = raw_cursor
                                    .getString(raw_cursor
                                    .getColumnIndex(ContactsContract.RawContacts.STARRED));
                    }
                    // Replaces the Contact4Backup created above with the one ContactCommon builds.
                    // The earlier object serves only to carry STARRED into this call.
                    contact = mContactCommon.getContactWithRawId(account, ridStrings.get(j), contact.STARRED);
                    // The cursor is still on the row moveToLast selected, so CONTACT_ID is read
                    // from that row. If contact came back null, this assignment throws and the
                    // catch below skips the raw contact.
                    if (raw_cursor.getCount() > 0) {
                        contact.BLOCKED = getBlockInfo(raw_cursor.getLong(raw_cursor
                                .getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)));
                    }
                    // A null contact from ContactCommon produces no record.
                    if (contact != null) {
                        write(contact, file);
                    }
                } catch (NullPointerException e) {
                    // Only NullPointerException is caught per raw contact; other exceptions leave
                    // this method and also skip the remaining raw ids of this contact.
                    Log.e(LOG_TAG, "backup(): " + e.getMessage());
                } finally {
                    if (raw_cursor != null) {
                        raw_cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Appends one record: "BEGIN:", then tagged lines such as "#NA:" or "#PN:" in a fixed order,
     * then "END:", each ending in CRLF. Inside a line every field is followed by ';' even when it
     * is null, so positions stay fixed, and most lines end with one extra ';'. For example, a NAME
     * with only display and given name "Ann" yields "#NA:Ann;;;;Ann;;;;;;;;". Free-text fields go
     * through writeSepicalInContactsFile; ids, types and numbers are written as is.
     */
    private void write(Contact4Backup contact4Backup, File file) {
        BufferedWriter bufferedWriter = null;
        try {
            int i;
            // Opened with append=true so each call adds a record after the ones before it. The
            // writer uses the platform default charset.
            bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file,
                            true)));
            bufferedWriter.write("BEGIN:");
            bufferedWriter.write("\r\n");

            // marked this contact is blocked
            if (null != contact4Backup.BLOCKED) {
                // Block line layout: display name; number type; incontacts; min-match number; then
                // the extra ';'. A block-only record from getBlockNumber holds this line alone
                // between BEGIN: and END:.
                bufferedWriter.write("#BK:");
                if (null != contact4Backup.BLOCKED.DISPLAYNAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.BLOCKED.DISPLAYNAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.BLOCKED.NUMBERTYPE) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.BLOCKED.NUMBERTYPE);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.BLOCKED.INCONTACTS) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.BLOCKED.INCONTACTS);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.BLOCKED.PHONEMINMATCH) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.BLOCKED.PHONEMINMATCH);
                }
                bufferedWriter.write(";");

                bufferedWriter.write(";"); // no use
                                           // sep
                bufferedWriter.write("\r\n");
            }

            if (null != contact4Backup.RAW_CONTACT_ID) {
                // write RawId
                bufferedWriter.write("#RD:");
                // Written unescaped, so the id must not contain ';' or line breaks.
                bufferedWriter.write(contact4Backup.RAW_CONTACT_ID);
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.ACCOUNT) {
                // write Account
                bufferedWriter.write("#AC:");

                if (null != contact4Backup.ACCOUNT.ACCOUNT_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.ACCOUNT.ACCOUNT_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.ACCOUNT.ACCOUNT_TYPE) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.ACCOUNT.ACCOUNT_TYPE);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.ACCOUNT.ACCOUNT_DATA_SET) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.ACCOUNT.ACCOUNT_DATA_SET);
                }
                bufferedWriter.write(";");
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.NAME) {
                // write Name
                bufferedWriter.write("#NA:");
                if (null != contact4Backup.NAME.DISPLAY_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.DISPLAY_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.PREFIX) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.PREFIX);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.FAMILY_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.FAMILY_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.MIDDLE_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.MIDDLE_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.GIVEN_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.GIVEN_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.SUFFIX) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.SUFFIX);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.PHONETIC_GIVEN_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.PHONETIC_GIVEN_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.PHONETIC_MIDDLE_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.PHONETIC_MIDDLE_NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.PHONETIC_FAMILY_NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.PHONETIC_FAMILY_NAME);
                }
                bufferedWriter.write(";");

                if (null != contact4Backup.NAME.FULL_NAME_STYLE) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.FULL_NAME_STYLE);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NAME.PHONETIC_NAME_STYLE) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NAME.PHONETIC_NAME_STYLE);
                }
                bufferedWriter.write(";");

                bufferedWriter.write(";");// no use sep
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.PHONES) {
                // write Phones
                for (i = 0; i < contact4Backup.PHONES.size(); i++) {
                    bufferedWriter.write("#PN:");
                    if (null != contact4Backup.PHONES.get(i).PHONE_NUMBER) {
                        bufferedWriter
                                .write(contact4Backup.PHONES.get(i).PHONE_NUMBER);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.PHONES.get(i).PHONE_TYPE) {
                        bufferedWriter
                                .write(contact4Backup.PHONES.get(i).PHONE_TYPE);
                    }
                    bufferedWriter.write(";");

                    // write 3rd party phone number type
                    if (null != contact4Backup.PHONES.get(i).CUSTOMER_TYPE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.PHONES.get(i).CUSTOMER_TYPE);
                    }
                    // write normalized number
                    bufferedWriter.write(";");
                    if (null != contact4Backup.PHONES.get(i).NORMALIZED_NUMBER) {
                        bufferedWriter
                                .write(contact4Backup.PHONES.get(i).NORMALIZED_NUMBER);
                    }
                    bufferedWriter.write(";");

                    bufferedWriter.write(";");// no
                                              // use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.ORGANIZATIONS) {
                // write Organization
                for (i = 0; i < contact4Backup.ORGANIZATIONS.size(); i++) {
                    // Nine positional fields, ending with the organization type, which is written
                    // unescaped, then the extra ';'.
                    bufferedWriter.write("#OR:");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).COMPANY) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).COMPANY);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).TITLE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).TITLE);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).DEPARTMENT) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).DEPARTMENT);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).JOB_DESCRIPTION) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).JOB_DESCRIPTION);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).SYMBOL) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).SYMBOL);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).PHONETIC_NAME) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).PHONETIC_NAME);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).OFFICE_LOCATION) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).OFFICE_LOCATION);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.ORGANIZATIONS.get(i).PHONETIC_NAME_STYLE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.ORGANIZATIONS.get(i).PHONETIC_NAME_STYLE);
                    }
                    bufferedWriter.write(";");
                    // write organization type
                    if (null != contact4Backup.ORGANIZATIONS.get(i).ORG_TYPE) {
                        bufferedWriter.write(contact4Backup.ORGANIZATIONS.get(i).ORG_TYPE);
                    }
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");// no use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.EMAILS) {
                // write Emails
                for (i = 0; i < contact4Backup.EMAILS.size(); i++) {
                    // Address, type and normalized display name are written raw, so only the
                    // custom label can be escaped.
                    bufferedWriter.write("#EM:");
                    if (null != contact4Backup.EMAILS.get(i).EMAIL_ADDRESS) {
                        bufferedWriter
                                .write(contact4Backup.EMAILS.get(i).EMAIL_ADDRESS);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.EMAILS.get(i).EMAIL_TYPE) {
                        bufferedWriter
                                .write(contact4Backup.EMAILS.get(i).EMAIL_TYPE);
                    }
                    bufferedWriter.write(";");

                    // write 3rd party email address type
                    if (null != contact4Backup.EMAILS.get(i).CUSTOMER_TYPE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.EMAILS.get(i).CUSTOMER_TYPE);
                    }
                    // write email display name
                    bufferedWriter.write(";");
                    if (null != contact4Backup.EMAILS.get(i).DISPLAY_NAME) {
                        bufferedWriter
                                .write(contact4Backup.EMAILS.get(i).DISPLAY_NAME);
                    }
                    bufferedWriter.write(";");

                    bufferedWriter.write(";");// no
                                              // use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.IMS) {
                // write IMs
                for (i = 0; i < contact4Backup.IMS.size(); i++) {
                    // Protocol, type and protocol type are written raw; only the custom protocol
                    // text is escaped.
                    bufferedWriter.write("#IM:");
                    if (null != contact4Backup.IMS.get(i).PROTOCOL) {
                        bufferedWriter.write(contact4Backup.IMS.get(i).PROTOCOL);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.IMS.get(i).TYPE) {
                        bufferedWriter.write(contact4Backup.IMS.get(i).TYPE);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.IMS.get(i).PROTOCOL_TYPE) {
                        bufferedWriter
                                .write(contact4Backup.IMS.get(i).PROTOCOL_TYPE);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.IMS.get(i).CUSTOM_PROTOCOL) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.IMS.get(i).CUSTOM_PROTOCOL);
                    }

                    bufferedWriter.write(";");
                    bufferedWriter.write(";");// no use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.STRUCTUREDPOSTALS) {
                // write StructuredPostal
                for (i = 0; i < contact4Backup.STRUCTUREDPOSTALS.size(); i++) {
                    // Eleven positional fields: formatted address, type, custom label, street, PO
                    // box, neighborhood, city, region, postcode and country, each escaped when
                    // needed, then the extra ';'.
                    bufferedWriter
                            .write("#SP:");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).FORMATTED_ADDRESSED) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).FORMATTED_ADDRESSED);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).POSTAL_TYPE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).POSTAL_TYPE);
                    }

                    // write 3rd party address type
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).CUSTOMER_TYPE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).CUSTOMER_TYPE);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).STREET) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).STREET);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).POBOX) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).POBOX);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).NEIGHBORHOOD) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).NEIGHBORHOOD);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).CITY) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).CITY);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).REGION) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).REGION);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).POSTCODE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).POSTCODE);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.STRUCTUREDPOSTALS.get(i).COUNTRY) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.STRUCTUREDPOSTALS.get(i).COUNTRY);
                    }

                    bufferedWriter.write(";");
                    bufferedWriter.write(";");// no
                                              // use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.NICKNAME) {
                // write Nickname
                bufferedWriter.write("#NN:");
                if (null != contact4Backup.NICKNAME.NAME) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NICKNAME.NAME);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.NICKNAME.TYPE) {
                    bufferedWriter.write(contact4Backup.NICKNAME.TYPE);
                }
                bufferedWriter.write(";");
                bufferedWriter.write(";");// no use
                                          // sep
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.SIPADDRESS) {
                // write SipAddress
                bufferedWriter.write("#SA:");
                if (null != contact4Backup.SIPADDRESS.SIP_ADDRESS) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.SIPADDRESS.SIP_ADDRESS);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.SIPADDRESS.TYPE) {
                    bufferedWriter.write(contact4Backup.SIPADDRESS.TYPE);
                }
                bufferedWriter.write(";");
                bufferedWriter.write(";");// no use
                                          // sep
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.IDENTITY) {
                // write Identity
                bufferedWriter.write("#ID:");
                if (null != contact4Backup.IDENTITY.IDENTITY) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.IDENTITY.IDENTITY);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.IDENTITY.NAMESPACE) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.IDENTITY.NAMESPACE);
                }
                bufferedWriter.write(";");
                bufferedWriter.write(";");// no use
                                          // sep
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.PHOTO) {
                // write PHOTO,photo is large,and need to write base64 String
                bufferedWriter.write("#PT:");
                if (null != contact4Backup.PHOTO.IMAGE) {
                    // Base64 with NO_WRAP puts the whole image on one line. The Base64 alphabet
                    // contains no ';' or line break, so this line needs no separators or escaping
                    // and has no trailing ';'.
                    String photoString = new String(Base64.encode(
                            contact4Backup.PHOTO.IMAGE, Base64.NO_WRAP));
                    bufferedWriter.write(photoString);
                }
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.NOTE) {
                // write NOTE
                bufferedWriter.write("#NT:");
                if (null != contact4Backup.NOTE.NOTE) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.NOTE.NOTE);
                }
                bufferedWriter.write(";");
                bufferedWriter.write(";");// no use sep
                bufferedWriter.write("\r\n");
            }

            if (null != contact4Backup.MISC) {
                // write misc
                bufferedWriter.write("#MI:");
                // Only DATA8 and DATA9 of the misc entry are stored, in that order.
                if (null != contact4Backup.MISC.DATA8) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.MISC.DATA8);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.MISC.DATA9) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.MISC.DATA9);
                }
                bufferedWriter.write(";");
                bufferedWriter.write(";");// no use
                                          // sep
                bufferedWriter.write("\r\n");
            }
            if (null != contact4Backup.WEBSITES) {
                // write Websites
                for (i = 0; i < contact4Backup.WEBSITES.size(); i++) {
                    // URL is escaped, since it is free text; type is written raw.
                    bufferedWriter.write("#WE:");
                    if (null != contact4Backup.WEBSITES.get(i).URL) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.WEBSITES.get(i).URL);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.WEBSITES.get(i).TYPE) {
                        bufferedWriter.write(contact4Backup.WEBSITES.get(i).TYPE);
                    }
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");// no use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.EVENTS) {
                // write Events
                for (i = 0; i < contact4Backup.EVENTS.size(); i++) {
                    // Start date and type are written raw; only the custom label is escaped.
                    bufferedWriter.write("#EV:");
                    if (null != contact4Backup.EVENTS.get(i).START_DATE) {
                        bufferedWriter.write(contact4Backup.EVENTS.get(i).START_DATE);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.EVENTS.get(i).TYPE) {
                        bufferedWriter.write(contact4Backup.EVENTS.get(i).TYPE);
                    }
                    bufferedWriter.write(";");

                    // write 3rd party event type
                    if (null != contact4Backup.EVENTS.get(i).CUSTOMER_TYPE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.EVENTS.get(i).CUSTOMER_TYPE);
                    }
                    bufferedWriter.write(";");

                    bufferedWriter.write(";");// no use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }
            if (null != contact4Backup.RELATIONS) {
                // write Relations
                for (i = 0; i < contact4Backup.RELATIONS.size(); i++) {
                    bufferedWriter.write("#RE:");
                    if (null != contact4Backup.RELATIONS.get(i).NAME) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.RELATIONS.get(i).NAME);
                    }
                    bufferedWriter.write(";");
                    if (null != contact4Backup.RELATIONS.get(i).TYPE) {
                        bufferedWriter.write(contact4Backup.RELATIONS.get(i).TYPE);
                    }
                    bufferedWriter.write(";");

                    // write 3rd party relation type
                    if (null != contact4Backup.RELATIONS.get(i).CUSTOMER_TYPE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.RELATIONS.get(i).CUSTOMER_TYPE);
                    }
                    bufferedWriter.write(";");

                    bufferedWriter.write(";");// no use
                                              // sep
                    bufferedWriter.write("\r\n");
                }
            }

            // write exchange active sync business type
            if (null != contact4Backup.EAS_BUSINESS) {
                // Stores DATA6, DATA7 and DATA8 of this entry as three escaped fields.
                bufferedWriter.write("#EB:");
                if (null != contact4Backup.EAS_BUSINESS.DATA6) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.EAS_BUSINESS.DATA6);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.EAS_BUSINESS.DATA7) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.EAS_BUSINESS.DATA7);
                }
                bufferedWriter.write(";");
                if (null != contact4Backup.EAS_BUSINESS.DATA8) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.EAS_BUSINESS.DATA8);
                }
                bufferedWriter.write(";");

                bufferedWriter.write(";");// no use sep
                bufferedWriter.write("\r\n");
            }

            // write exchange active sync children type
            if (null != contact4Backup.EAS_CHILDREN) {
                // Stores DATA2 only.
                bufferedWriter.write("#EC:");
                if (null != contact4Backup.EAS_CHILDREN.DATA2) {
                    writeSepicalInContactsFile(bufferedWriter,
                            contact4Backup.EAS_CHILDREN.DATA2);
                }
                bufferedWriter.write(";");

                bufferedWriter.write(";");// no use sep
                bufferedWriter.write("\r\n");
            }

            if (null != contact4Backup.GROUPS) {
                // write Groups
                for (i = 0; i < contact4Backup.GROUPS.size(); i++) {
                    // Notes, title and system id are escaped. After the extra ';', seven more ';'
                    // follow, so each group line ends with eight semicolons after the system id
                    // field.
                    bufferedWriter.write("#GR:");

                    if (null != contact4Backup.GROUPS.get(i).NOTES) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.GROUPS.get(i).NOTES);
                    }
                    bufferedWriter.write(";");

                    if (null != contact4Backup.GROUPS.get(i).TITLE) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.GROUPS.get(i).TITLE);
                    }
                    bufferedWriter.write(";");

                    if (null != contact4Backup.GROUPS.get(i).SYSTEM_ID) {
                        writeSepicalInContactsFile(bufferedWriter,
                                contact4Backup.GROUPS.get(i).SYSTEM_ID);
                    }
                    bufferedWriter.write(";");

                    bufferedWriter.write(";");// no use
                                              // sep
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");
                    bufferedWriter.write(";");
                    bufferedWriter.write("\r\n");
                }
            }
            // Only the value "1", compared ignoring case, writes a line. "0", null or anything
            // else leaves out #ST, so a missing line means not starred.
            if (null != contact4Backup.STARRED
                    && contact4Backup.STARRED
                            .equalsIgnoreCase("1")) {
                // write StarredNumber
                bufferedWriter.write("#ST:");
                bufferedWriter.write(contact4Backup.STARRED);
                bufferedWriter.write("\r\n");
            }

            // The END: line closes the record.
            bufferedWriter.write("END:");
            bufferedWriter.write("\r\n");
            bufferedWriter.flush();
            // Closed here on success. On every path, including exceptions, the finally also hands
            // the writer to FileUtils.closeStream.
            bufferedWriter.close();

        } catch (FileNotFoundException e) {
            // Opening or write errors are logged and the record is abandoned. The next call opens
            // the file again and appends after whatever reached it.
            Log.e(LOG_TAG, "write:" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(LOG_TAG, "write:" + e.getMessage());
            e.printStackTrace();
        } catch (NullPointerException e) {
            // Reached when a list holds a null element, since fields are read through get(i)
            // without a null check.
            Log.e(LOG_TAG, "write:" + e.getMessage());
        } finally {
            FileUtils.closeStream(bufferedWriter);
        }
    }

    /**
     * Writes free text so it cannot break the record layout. Text containing CR, LF or ';' is
     * written as "ENCODING:" followed by Encoding's output; any other text is written unchanged.
     * For example, "a;b" becomes "ENCODING:=97=59=98".
     */
    private void writeSepicalInContactsFile(BufferedWriter bufferedWriter,
            String string) throws IOException {
        if (containsEnter(string)) {
            bufferedWriter.write("ENCODING:");
            bufferedWriter.write(Encoding(string));
        } else {
            bufferedWriter.write(string);
        }
    }

    // Returns whether the string contains a line break or a semicolon
    private boolean containsEnter(String string) {
        // These are the characters that separate fields (';') and lines (CR, LF) in the file.
        return string.contains("\n") || string.contains("\r")
                || string.contains(";");
    }

    /**
     * Writes each UTF-8 byte of the string as '=' followed by its signed decimal value. ASCII maps
     * to its code, and bytes at or above 0x80 come out negative, e.g. the byte 0xE4 becomes
     * "=-28". The result contains only '=', '-' and digits, so it never holds a separator. An
     * empty input returns an empty string.
     */
    private String Encoding(String string) {
        String encodedString = "";

        byte[] encodedByte = null;
        try {
            // "UTF8" is an accepted alias of UTF-8 in Java. The catch falls back to an empty byte
            // array, so the method still returns an empty string instead of throwing.
            encodedByte = string.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            encodedByte = new byte[] {};
            Log.e(LOG_TAG, "Encoding: " + e.getMessage());
        }
        for (int i = 0; i < encodedByte.length; i++) {
            encodedString += "=" + encodedByte[i];
        }
        return encodedString;
    }

    /**
     * Copies oldPath to newPath in 8 KB chunks, creating or overwriting newPath. Nothing happens
     * when the source is missing. Any exception, including failure to open either stream, is
     * dropped by the outer catch, so the caller never learns whether the copy exists.
     */
    private void copyFile(String oldPath, String newPath) {
        try {

            int bytesum = 0;

            int byteread = 0;

            File oldfile = new File(oldPath);

            if (oldfile.exists()) { // File exist

                InputStream inStream = new FileInputStream(oldPath); // Read

                FileOutputStream fs = null;

                try {

                    fs = new FileOutputStream(newPath);

                    byte[] buffer = new byte[8192];

                    // read returns -1 only at end of file, and only the byteread count from each
                    // read is written, so a short last chunk is copied exactly.
                    while ((byteread = inStream.read(buffer)) != -1) {

                        bytesum += byteread; // Byte Length of file

                        fs.write(buffer, 0, byteread);

                    }

                } finally {

                    // The input stream is closed in its own try and the output in the nested
                    // finally, so the output stream is closed even if closing the input throws.
                    try {
                        inStream.close();
                    } finally {
                        if (fs != null) {
                            fs.close();
                        }
                    }

                }

            }

        } catch (Exception e) {

        }

    }
}
