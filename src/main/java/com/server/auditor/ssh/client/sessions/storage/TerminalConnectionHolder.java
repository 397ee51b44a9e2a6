/*
 * Plain mutable holder with no checks; each getter returns null until its setter has been called,
 * and either setter may replace its value at any time.
 */
package com.server.auditor.ssh.client.sessions.storage;

import com.server.auditor.ssh.client.models.ActiveConnection;
import com.valmenex.terminal.sessions.TerminalSession;

/**
 * A terminal session id's connection and, once created, its session.
 */
public class TerminalConnectionHolder {

    private ActiveConnection mActiveConnection;
    private TerminalSession mTerminalSession;

    public ActiveConnection getActiveConnection() {
        return mActiveConnection;
    }

    public void setActiveConnection(ActiveConnection activeConnection) {
        mActiveConnection = activeConnection;
    }

    public TerminalSession getTerminalSession() {
        return mTerminalSession;
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        mTerminalSession = terminalSession;
    }
}
