package com.server.auditor.ssh.client.sessions.events;

import com.valmenex.terminal.sessions.base.types.SessionType;

/**
 * The state of a session changed (posted when a terminal session is disconnected).
 */
public class SessionStateEvent {

    public final SessionType sessionType;
    public final int sessionId;

    public SessionStateEvent(SessionType sessionType, int sessionId) {
        this.sessionType = sessionType;
        this.sessionId = sessionId;
    }
}
