/*
 * Appends session records to last_connections, taking each row's columns from the model's own
 * ContentValues.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;

/**
 * History of closed sessions.
 */
public class LastConnectionDBAdapter {

    private static final String TABLE = "last_connections";

    private final SQLiteOpenHelper mDatabase;

    public LastConnectionDBAdapter(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Returns the new record's local id.
     */
    public long postItem(LastConnectionDbModel item) {
        // SQLiteDatabase.insert returns -1 on failure rather than throwing.
        return mDatabase.getWritableDatabase().insert(TABLE, null, item.toContentValues());
    }
}
