/*
 * Event naming a session that has closed, by its session type and int id; both fields are set
 * once.
 */
package com.server.auditor.ssh.client.sessions.events;

import com.valmenex.terminal.sessions.base.types.SessionType;

public class SessionClosedEvent {

    public final SessionType sessionType;
    public final int sessionId;

    public SessionClosedEvent(SessionType sessionType, int sessionId) {
        this.sessionType = sessionType;
        this.sessionId = sessionId;
    }
}
