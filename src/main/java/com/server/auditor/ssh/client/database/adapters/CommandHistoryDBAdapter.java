/*
 * Saves a batch of shell command strings to command_history, one row per distinct command.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.List;

/**
 * Shell commands fetched from remote hosts' history; each command is kept once.
 */
public class CommandHistoryDBAdapter {

    private static final String TABLE = "command_history";

    private final SQLiteOpenHelper mDatabase;

    public CommandHistoryDBAdapter(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /**
     * Stores the non-empty commands not stored yet.
     */
    public void addCommands(List<String> commands) {
        SQLiteDatabase db = mDatabase.getWritableDatabase();
        // The whole batch is one transaction: it commits once, and an exception partway through
        // rolls back all of the batch's inserts. The list itself must not be null, because the
        // loop would throw.
        db.beginTransaction();
        try {
            for (String command : commands) {
                // Both null and "" are skipped.
                if (!TextUtils.isEmpty(command)) {
                    ContentValues values = new ContentValues();
                    values.put("command", command);
                    // The UNIQUE column together with CONFLICT_IGNORE means a command already
                    // stored, or repeated in the list, is dropped without an error. The existing
                    // row stays as it is.
                    db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
            // Without this mark, endTransaction rolls back every insert of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
