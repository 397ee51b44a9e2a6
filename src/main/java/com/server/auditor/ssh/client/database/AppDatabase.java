/*
 * Creates the SQLite schema of the app's eight tables on first open, and the adapters share it.
 * Hosts and host_groups both append ConfigColumns.SQL, so changing that string changes both
 * tables. Rows refer to one another only through plain INTEGER ids (group_id, ssh_key_id,
 * config_id, host_id) with no foreign keys, so deleting a row leaves those ids in place. Readers
 * look each id up and get null for a missing row.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.adapters.ConfigColumns;

/**
 * The app's one database. Hosts and groups share the ssh / telnet config columns of
 * ConfigColumns; chain_hosts lists, per ssh config (a host's local id), its jump hosts in
 * insertion order.
 */
public class AppDatabase extends SQLiteOpenHelper {

    private static final String NAME = "app.db";
    /**
     * SQLiteOpenHelper calls onCreate only for a new database file. Raising this number calls
     * onUpgrade instead, which does nothing now, so a schema change also needs upgrade steps
     * there.
     */
    private static final int VERSION = 1;

    public AppDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ssh_keys (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " private_key TEXT, public_key TEXT, passphrase TEXT, status INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE host_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + ConfigColumns.SQL + ")");
        // os_type, use_counter and the two dates are the bookkeeping columns that HostDBModel
        // reads and writes; use_counter starts at 0.
        db.execSQL("CREATE TABLE hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                + " alias TEXT, group_id INTEGER, os_type TEXT, use_counter INTEGER DEFAULT 0,"
                + " recent_connection_date TEXT, interaction_date TEXT, " + ConfigColumns.SQL + ")");
        db.execSQL("CREATE TABLE pf_rules (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT,"
                + " bound_address TEXT, local_port INTEGER, host TEXT, remote_port INTEGER)");
        // The key type is not a column of its own. KnownHostsDBAdapter finds it by matching a
        // prefix of public_key.
        db.execSQL("CREATE TABLE known_hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, host TEXT,"
                + " public_key TEXT)");
        db.execSQL("CREATE TABLE chain_hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " config_id INTEGER, host_id INTEGER)");
        db.execSQL("CREATE TABLE last_connections (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " host_id INTEGER, address TEXT, alias TEXT, type TEXT, date TEXT)");
        // The UNIQUE constraint lets CommandHistoryDBAdapter skip duplicate commands on insert.
        db.execSQL("CREATE TABLE command_history (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " command TEXT UNIQUE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists, so there is nothing to upgrade.
    }
}
