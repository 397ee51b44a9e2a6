package com.server.auditor.ssh.client.fragments.connection;

/**
 * A connection was cancelled or closed; connection lists refresh on it.
 */
public class ConnectionCanceledEvent {
}
