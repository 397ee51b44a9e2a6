/*
 * Carries one stored SSH key between the database and the connection code. The id and the key
 * material are fixed, while the passphrase and status can change after loading, so copy() gives
 * callers a separate object to edit. toContentValues writes the four content columns and leaves
 * out the id.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;

/**
 * A row of ssh_keys. Status 1 marks a key whose passphrase was changed on this device.
 */
public class SshKeyDBModel implements Cloneable {

    private final long mIdInDatabase;
    private final String mPrivateKey;
    private final String mPublicKey;
    private String mPassphrase;
    private int mStatus;

    /**
     * idInDatabase 0 for a key not stored yet.
     */
    public SshKeyDBModel(long idInDatabase, String privateKey, String publicKey, String passphrase,
                         int status) {
        mIdInDatabase = idInDatabase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
        mPassphrase = passphrase;
        mStatus = status;
    }

    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    /**
     * A shallow clone is enough because the fields are immutable strings and primitives. Setting
     * the passphrase or status on the copy leaves this object unchanged.
     */
    public SshKeyDBModel copy() {
        try {
            return (SshKeyDBModel) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("private_key", mPrivateKey);
        values.put("public_key", mPublicKey);
        values.put("passphrase", mPassphrase);
        values.put("status", mStatus);
        return values;
    }
}
