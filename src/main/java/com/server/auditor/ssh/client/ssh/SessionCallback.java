package com.server.auditor.ssh.client.ssh;

/**
 * Told the id of a terminal session as soon as it is requested.
 */
public interface SessionCallback {

    void onSessionCreated(int sessionId);
}
