package com.server.auditor.ssh.client.fragments.connection;

/**
 * Outcome of a connection attempt, kept on its ActiveConnection.
 */
public enum ConnectionStatus {
    success, failed, canceled
}
