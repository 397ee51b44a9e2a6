package com.server.auditor.ssh.client.database.models;

import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A row of host_groups: the ssh and telnet defaults of the group's hosts (null when the group
 * has none for that protocol).
 */
public class GroupDBModel {

    private final long mIdInDatabase;
    private final SshProperties mSshProperties;
    private final TelnetProperties mTelnetProperties;

    public GroupDBModel(long idInDatabase, SshProperties sshProperties, TelnetProperties telnetProperties) {
        mIdInDatabase = idInDatabase;
        mSshProperties = sshProperties;
        mTelnetProperties = telnetProperties;
    }

    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    public SshProperties getSshProperties() {
        return mSshProperties;
    }

    public TelnetProperties getTelnetProperties() {
        return mTelnetProperties;
    }
}
