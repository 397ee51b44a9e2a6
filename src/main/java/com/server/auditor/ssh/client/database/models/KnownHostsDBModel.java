/*
 * An immutable pair of host and public key for one known_hosts row. KnownHostsDBAdapter.replace
 * takes the key type from the text before the first space of the public key.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of known_hosts: host as "[host]:port", public key as "type base64".
 */
public class KnownHostsDBModel {

    private final String mHost;
    private final String mPublicKey;

    public KnownHostsDBModel(String host, String publicKey) {
        mHost = host;
        mPublicKey = publicKey;
    }

    public String getHost() {
        return mHost;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    /**
     * The keys must match the known_hosts column names created in AppDatabase.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("host", mHost);
        values.put("public_key", mPublicKey);
        return values;
    }
}
