/*
 * Receives session lifecycle callbacks: connected, connect failed (only the session id), and
 * disconnected.
 */
package com.server.auditor.ssh.client.helpers;

import com.valmenex.terminal.sessions.core.ssh.SshSession;

public interface SessionCreatedListener {

    void onSessionConnected(SshSession session);

    void onSessionConnectFailed(int sessionId);

    void onSessionDisconnected(SshSession session);
}
