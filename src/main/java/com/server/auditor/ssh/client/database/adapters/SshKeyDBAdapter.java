/*
 * Stores ssh key rows and reads one back by local id. The group and host adapters call
 * getItemByLocalId when they rebuild ssh settings from a stored ssh_key_id, so the key row has to
 * exist before a host or group refers to it.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyDBAdapter {

    private static final String TABLE = "ssh_keys";

    private final SQLiteOpenHelper mDatabase;

    public SshKeyDBAdapter(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Returns the new key's local id.
     */
    public long insert(SshKeyDBModel key) {
        // Returns -1 if the insert fails.
        return mDatabase.getWritableDatabase().insert(TABLE, null, key.toContentValues());
    }

    public SshKeyDBModel getItemByLocalId(long id) {
        try (Cursor cursor = ConfigColumns.queryById(mDatabase, TABLE, id)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The schema defaults status to 0, so it reads back null only when NULL was written
            // explicitly.
            return new SshKeyDBModel(id, ConfigColumns.getString(cursor, "private_key"),
                    ConfigColumns.getString(cursor, "public_key"),
                    ConfigColumns.getString(cursor, "passphrase"),
                    ConfigColumns.getInt(cursor, "status"));
        }
    }

    /**
     * Returns the number of rows changed (0 or 1).
     */
    public int editByLocalId(long id, ContentValues values) {
        // Only the columns named in values change; the rest of the row stays as it is.
        return ConfigColumns.updateById(mDatabase, TABLE, id, values);
    }
}
