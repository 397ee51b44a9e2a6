package com.server.auditor.ssh.client.models.connections;

public enum ConnectionType {
    none, ssh, telnet, both_ssh_telnet, local;

    /**
     * both_ssh_telnet, ssh, telnet or none, for which of the two protocols are there.
     */
    public static ConnectionType of(boolean hasSsh, boolean hasTelnet) {
        if (hasSsh && hasTelnet) {
            return both_ssh_telnet;
        }
        if (hasSsh) {
            return ssh;
        }
        return hasTelnet ? telnet : none;
    }
}
