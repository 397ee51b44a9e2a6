/*
 * Stores accepted server host keys in known_hosts and reads them back as text lines. replace first
 * deletes any row with the same host and key type and then inserts the new one, all in one
 * transaction, so a failed insert leaves the old key in place.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

/**
 * Accepted host keys.
 */
public class KnownHostsDBAdapter {

    private static final String TABLE = "known_hosts";

    private final SQLiteOpenHelper mDatabase;

    public KnownHostsDBAdapter(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Stores the key, replacing a key of the same type stored for the same host.
     */
    public void replace(KnownHostsDBModel knownHost) {
        // The key type is the text before the first space. For example, "ssh-ed25519 AAAA…" gives
        // "ssh-ed25519". A key with no space becomes its own type, and a null key throws.
        String keyType = knownHost.getPublicKey().split(" ", 2)[0];
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        db.beginTransaction();
        try {
            // The pattern "type %" matches only keys of that type followed by a space. A new
            // ssh-rsa key removes the host's earlier ssh-rsa row, and keys of other types stay.
            db.delete(TABLE, "host = ? AND public_key LIKE ?",
                    new String[]{knownHost.getHost(), keyType + " %"});
            db.insert(TABLE, null, knownHost.toContentValues());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Every stored key as a line "[host]:port type base64".
     */
    public String[] getLines() {
        try (Cursor cursor = mDatabase.getReadableDatabase().query(TABLE,
                new String[]{"host", "public_key"}, null, null, null, null, "_id")) {
            // The array is sized from the row count, and each row fills the slot at its cursor
            // position, so lines follow _id order. An empty table gives an empty array.
            String[] lines = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                // Joins the host and the key with one space, for example "[host]:22" and
                // "ssh-ed25519 AAAA…" give "[host]:22 ssh-ed25519 AAAA…".
                lines[cursor.getPosition()] = cursor.getString(0) + " " + cursor.getString(1);
            }
            return lines;
        }
    }
}
