package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * Host groups and their ssh / telnet defaults.
 */
public class GroupsDBAdapter {

    private static final String TABLE = "host_groups";

    private final SQLiteOpenHelper mDatabase;
    private final SshKeyDBAdapter mKeys;

    public GroupsDBAdapter(SQLiteOpenHelper database, SshKeyDBAdapter keys) {
        mDatabase = database;
        mKeys = keys;
    }

    /**
     * Returns the new group's local id; either config may be null.
     */
    public long insert(SshProperties ssh, TelnetProperties telnet) {
        ContentValues values = new ContentValues();
        ConfigColumns.put(values, ssh, telnet);
        return mDatabase.getWritableDatabase().insert(TABLE, null, values);
    }

    public GroupDBModel getItemByLocalId(long id) {
        try (Cursor cursor = mDatabase.getReadableDatabase().query(TABLE, null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new GroupDBModel(id, ConfigColumns.readSsh(cursor, mKeys),
                    ConfigColumns.readTelnet(cursor));
        }
    }
}
