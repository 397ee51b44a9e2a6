package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

/**
 * A host as the app works with it: a stored host (from HostsDBAdapter.getApplicationModel) or the
 * local shell.
 */
public class Host extends Connection {

    private GroupDBModel mGroup;

    /**
     * The local shell; not a stored host.
     */
    public Host(String host, String alias, LocalProperties localProperties) {
        super(0, null, host, alias, ConnectionType.local);
        setConfig(ConnectionType.local, localProperties);
    }

    /**
     * A host with ssh and/or telnet settings; the type follows from which are given. An id of 0
     * means not stored.
     */
    public Host(long id, String host, String alias, SshProperties sshProperties,
                TelnetProperties telnetProperties, GroupDBModel group) {
        super(id, id > 0 ? id : null, host, alias, ConnectionType.of(sshProperties != null, telnetProperties != null));
        setConfig(ConnectionType.ssh, sshProperties);
        setConfig(ConnectionType.telnet, telnetProperties);
        mGroup = group;
    }

    public GroupDBModel getGroup() {
        return mGroup;
    }
}
