package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ostype.OsModelTypeMapper;

/**
 * Stored hosts: their connection settings (as Host) and bookkeeping columns (as HostDBModel).
 */
public class HostsDBAdapter {

    private static final String TABLE = "hosts";

    private final SQLiteOpenHelper mDatabase;
    private final SshKeyDBAdapter mKeys;
    private final GroupsDBAdapter mGroups;

    public HostsDBAdapter(SQLiteOpenHelper database, SshKeyDBAdapter keys, GroupsDBAdapter groups) {
        mDatabase = database;
        mKeys = keys;
        mGroups = groups;
    }

    /**
     * Stores the host's address, alias, group and ssh / telnet settings (its key must be stored
     * already). Returns the new host's local id.
     */
    public long insert(Host host) {
        return mDatabase.getWritableDatabase().insert(TABLE, null, toContentValues(host));
    }

    /**
     * Rewrites the row's address, alias, group and ssh / telnet settings from the host. Returns
     * the number of rows changed (0 or 1).
     */
    public int updateHost(long id, Host host) {
        return editByLocalId(id, toContentValues(host));
    }

    public HostDBModel getItemByLocalId(long id) {
        try (Cursor cursor = ConfigColumns.queryById(mDatabase, TABLE, id)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String osType = ConfigColumns.getString(cursor, "os_type");
            return new HostDBModel(id,
                    osType != null ? OsModelTypeMapper.OsModelType.valueOf(osType) : null,
                    ConfigColumns.getInt(cursor, "use_counter"),
                    ConfigColumns.getString(cursor, "recent_connection_date"),
                    ConfigColumns.getString(cursor, "interaction_date"));
        }
    }

    /**
     * Writes the model's bookkeeping columns to its row.
     */
    public void putItem(HostDBModel item) {
        editByLocalId(item.getIdInDatabase(), item.toContentValues());
    }

    /**
     * Returns the number of rows changed (0 or 1).
     */
    public int editByLocalId(long id, ContentValues values) {
        return ConfigColumns.updateById(mDatabase, TABLE, id, values);
    }

    /**
     * The stored host with its settings, key and group; null for a null or unknown id.
     */
    public Host getApplicationModel(Long id) {
        if (id == null) {
            return null;
        }
        try (Cursor cursor = ConfigColumns.queryById(mDatabase, TABLE, id)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Long groupId = ConfigColumns.getLong(cursor, "group_id");
            GroupDBModel group = groupId != null ? mGroups.getItemByLocalId(groupId) : null;
            SshProperties ssh = ConfigColumns.readSsh(cursor, mKeys);
            if (ssh != null) {
                ssh.setDbId(id);
            }
            return new Host(id, ConfigColumns.getString(cursor, "address"),
                    ConfigColumns.getString(cursor, "alias"), ssh, ConfigColumns.readTelnet(cursor),
                    group);
        }
    }

    private static ContentValues toContentValues(Host host) {
        ContentValues values = new ContentValues();
        values.put("address", host.getHost());
        values.put("alias", host.getAlias());
        values.put("group_id", host.getGroup() != null ? host.getGroup().getIdInDatabase() : null);
        ConfigColumns.put(values, host.getSshProperties(), host.getTelnetProperties());
        return values;
    }
}
