package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;

import java.util.ArrayList;
import java.util.List;

/**
 * Jump hosts of an ssh config (config id = the host's local id, see SshProperties.getDbId()),
 * in the order they were added: first hop first.
 */
public class ChainHostsDBAdapter {

    private static final String TABLE = "chain_hosts";

    private final SQLiteOpenHelper mDatabase;
    private final HostsDBAdapter mHosts;

    public ChainHostsDBAdapter(SQLiteOpenHelper database, HostsDBAdapter hosts) {
        mDatabase = database;
        mHosts = hosts;
    }

    /**
     * Appends a jump host to the config's chain; returns the new row's local id.
     */
    public long insert(long configId, long hostId) {
        ContentValues values = new ContentValues();
        values.put("config_id", configId);
        values.put("host_id", hostId);
        return mDatabase.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The config's chain (empty when it has none); null for a null config id. Hosts no longer
     * stored are left out.
     */
    public ChainingHost getChainHostAppModelByConfigId(Long configId) {
        if (configId == null) {
            return null;
        }
        List<Host> hosts = new ArrayList<>();
        try (Cursor cursor = mDatabase.getReadableDatabase().query(TABLE, new String[]{"host_id"},
                "config_id = ?", new String[]{String.valueOf(configId)}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                Host host = mHosts.getApplicationModel(cursor.getLong(0));
                if (host != null) {
                    hosts.add(host);
                }
            }
        }
        return new ChainingHost(hosts);
    }
}
