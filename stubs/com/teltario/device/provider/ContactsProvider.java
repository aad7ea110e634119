// Stand-in for the phone's contacts provider (authority "com.android.contacts", owned by com.teltario.contacts):
// raw_contacts, data, contacts and groups (each also as <table>/#), with the ContactsContract columns the program
// reads and writes. Like the maker's phones it has a non-null default account: a raw contact inserted without one
// gets the phone's own account. Every raw contact makes one contact (no joining of raw contacts); data rows are read
// through a view that adds their raw contact's account, contact and flags. Deleting a raw contact removes it, its
// data and a contact left without raw contacts.
package com.teltario.device.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

public class ContactsProvider extends DeviceProvider {
    public static final String AUTHORITY = ContactsContract.AUTHORITY;
    /** The phone's own account, given to raw contacts inserted without one. */
    public static final String DEFAULT_ACCOUNT_NAME = "Phone";
    public static final String DEFAULT_ACCOUNT_TYPE = "com.teltario.contacts.phone";

    private static final int RAW_CONTACTS = 0;
    private static final int DATA = 2;
    private static final int CONTACTS = 4;
    private static final int GROUPS = 6;
    private static final String[] TABLES = {"raw_contacts", "raw_contacts", "data", "data", "contacts", "contacts",
            "groups", "groups"};
    private static final Uri[] CONTENT_URIS = {RawContacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI,
            Data.CONTENT_URI, Contacts.CONTENT_URI, Contacts.CONTENT_URI, Groups.CONTENT_URI, Groups.CONTENT_URI};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        for (int table = 0; table < TABLES.length; table += 2) {
            MATCHER.addURI(AUTHORITY, TABLES[table], table);
            MATCHER.addURI(AUTHORITY, TABLES[table] + "/#", table + 1);
        }
    }

    @Override
    protected String databaseName() {
        return "contacts2.db";
    }

    @Override
    protected String[] schema() {
        StringBuilder dataColumns = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            dataColumns.append(", data").append(i).append(" TEXT");
        }
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                    + " starred INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, has_phone_number INTEGER DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,"
                    + " custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0"
                    + dataColumns + ", data15 BLOB, photo_uri TEXT)",
            "CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
                    + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
                    + " raw_contacts.data_set AS data_set, raw_contacts.starred AS starred,"
                    + " raw_contacts.deleted AS deleted FROM data JOIN raw_contacts"
                    + " ON data.raw_contact_id = raw_contacts._id",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " data_set TEXT, sourceid TEXT, title TEXT, notes TEXT, system_id TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
                    + " should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0,"
                    + " favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                    + " dirty INTEGER NOT NULL DEFAULT 0)",
        };
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static String where(int match, Uri uri, String selection) {
        if (match % 2 == 1) {
            return and(selection, "_id=" + Long.parseLong(uri.getLastPathSegment()));
        }
        return selection;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        String table = match / 2 == DATA / 2 ? "view_data" : TABLES[match];
        return query(uri, table, projection, where(match, uri, selection), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        if (match % 2 == 1) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues values = copy(initialValues);
        long id;
        if (match == RAW_CONTACTS) {
            if (values.getAsString(RawContacts.ACCOUNT_NAME) == null
                    && values.getAsString(RawContacts.ACCOUNT_TYPE) == null) {
                values.put(RawContacts.ACCOUNT_NAME, DEFAULT_ACCOUNT_NAME);
                values.put(RawContacts.ACCOUNT_TYPE, DEFAULT_ACCOUNT_TYPE);
            }
            ContentValues contact = new ContentValues();
            Integer starred = values.getAsInteger(RawContacts.STARRED);
            contact.put(Contacts.STARRED, starred == null ? 0 : starred);
            long contactId = insert("contacts", contact);
            ContentValues lookup = new ContentValues();
            lookup.put(Contacts.LOOKUP_KEY, "0r" + contactId);
            db().update("contacts", lookup, "_id=" + contactId, null);
            values.put(RawContacts.CONTACT_ID, contactId);
            id = insert("raw_contacts", values);
        } else {
            // A row can be inserted straight into contacts here, though the platform's provider
            // lets a contact be made only through its raw contacts. Data rows also go in as given
            // and leave their contact's display_name and has_phone_number unchanged, where the
            // platform's provider derives those from the data.
            id = insert(TABLES[match], values);
        }
        if (id < 0) {
            return null;
        }
        Uri result = ContentUris.withAppendedId(CONTENT_URIS[match], id);
        notifyChange(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        // Updates here set neither dirty nor version on raw contacts, while the platform's
        // provider marks a changed raw contact dirty and raises its version unless the caller is a
        // sync adapter.
        int count = db().update(TABLES[match], values, where(match, uri, selection), selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        String where = where(match, uri, selection);
        if (match / 2 == RAW_CONTACTS / 2) {
            String ids = "SELECT _id FROM raw_contacts" + (where == null ? "" : " WHERE " + where);
            db().delete("data", "raw_contact_id IN (" + ids + ")", selectionArgs);
        }
        // Rows are removed at once and deleted is never set here, while the platform's provider,
        // for a caller that is not a sync adapter, only marks a raw contact deleted and leaves its
        // removal to the sync adapter.
        int count = db().delete(TABLES[match], where, selectionArgs);
        db().delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts WHERE contact_id IS NOT NULL)", null);
        notifyChange(uri);
        return count;
    }
}
