package com.server.auditor.ssh.client.sessions.events;

/**
 * A terminal session finished connecting.
 */
public class SessionConnectedEvent {
}
