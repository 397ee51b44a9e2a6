/*
 * Writes and reads port-forwarding rules in pf_rules, one row per rule. Writes use the model's
 * ContentValues and reads use the ConfigColumns cursor helpers.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * Port-forwarding rules.
 */
public class RuleDBAdapter {

    private static final String TABLE = "pf_rules";

    private final SQLiteOpenHelper mDatabase;

    public RuleDBAdapter(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Returns the new rule's local id.
     */
    public long insert(RuleDBModel rule) {
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        return mDatabase.getWritableDatabase().insert(TABLE, null, rule.toContentValues());
    }

    public RuleDBModel getItemByLocalId(long id) {
        try (Cursor cursor = ConfigColumns.queryById(mDatabase, TABLE, id)) {
            // An unknown id gives null, and the cursor is closed either way.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The row id is not passed to the model, so a rule read back does not carry it. Either
            // port comes back null when its column is NULL.
            return new RuleDBModel(ConfigColumns.getString(cursor, "type"),
                    ConfigColumns.getString(cursor, "bound_address"),
                    ConfigColumns.getInt(cursor, "local_port"),
                    ConfigColumns.getString(cursor, "host"),
                    ConfigColumns.getInt(cursor, "remote_port"));
        }
    }
}
