// Stand-in for the phone's messaging database (mmssms.db), shared by the stand-ins of its three providers:
// sms (SmsProvider), mms (MmsProvider) and mms-sms (MmsSmsProvider). Columns as the platform's Telephony contract.
package com.teltario.device.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

final class MessagingSchema {
    static final String DATABASE = "mmssms.db";

    static final String[] SCHEMA = {
        "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                + " recipient_address TEXT, message_count INTEGER DEFAULT 0, snippet TEXT, read INTEGER DEFAULT 1)",
        "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT,"
                + " sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER,"
                + " m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT,"
                + " retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER,"
                + " resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                + " seen INTEGER DEFAULT 0, text_only INTEGER DEFAULT 0, creator TEXT)",
        "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)",
        "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                + " name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT,"
                + " _data TEXT, text TEXT)",
    };

    private MessagingSchema() {
    }

    /** The thread of a conversation with address, made when there is none yet. */
    static long threadFor(SQLiteDatabase db, String address) {
        String key = address == null ? "" : address;
        // Here the address has to match exactly and is kept on the thread itself, while the
        // platform's messaging provider keeps addresses in a canonical address table, compares
        // phone numbers loosely and lists them on a thread by id.
        Cursor c = db.query("threads", new String[] {"_id"}, "recipient_address=?", new String[] {key},
                null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_address", key);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }
}
