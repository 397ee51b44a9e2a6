/*
 * Event for a newly started session, carrying its type, the connection it serves, the
 * TerminalSession object and its id; every field is final, so each listener reads the same values.
 */
package com.server.auditor.ssh.client.sessions.events;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.types.SessionType;

public class SessionStartedEvent {

    public final SessionType sessionType;
    public final ActiveConnection activeConnection;
    public final TerminalSession terminalSession;
    /**
     * An int here, while SessionStorage keys sessions by long.
     */
    public final int sessionId;

    public SessionStartedEvent(SessionType sessionType, ActiveConnection activeConnection,
            TerminalSession terminalSession, int sessionId) {
        this.sessionType = sessionType;
        this.activeConnection = activeConnection;
        this.terminalSession = terminalSession;
        this.sessionId = sessionId;
    }
}
