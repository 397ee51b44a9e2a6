package com.server.auditor.ssh.client.sessions.events;

/**
 * One line of a session's connection log.
 */
public class LogMessageEvent {

    public final String message;

    public LogMessageEvent(String message) {
        this.message = message;
    }
}
