package com.server.auditor.ssh.client.models.connections;

public enum ConnectionType {
    none, ssh, telnet, both_ssh_telnet, local
}
