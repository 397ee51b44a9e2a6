/*
 * Reads host_groups rows by local id. It rebuilds each group's ssh and telnet defaults through the
 * shared ConfigColumns readers, and the ssh defaults get their key through SshKeyDBAdapter.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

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

    public GroupDBModel getItemByLocalId(long id) {
        try (Cursor cursor = ConfigColumns.queryById(mDatabase, TABLE, id)) {
            // An unknown id gives null; try-with-resources closes the cursor on every path.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The model takes the id that was passed in, not one read from the row.
            return new GroupDBModel(id, ConfigColumns.readSsh(cursor, mKeys),
                    ConfigColumns.readTelnet(cursor));
        }
    }
}
