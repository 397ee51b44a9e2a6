/*
 * The sink that session creators write into: one save method per session kind, each keyed by a
 * long session id.
 */
package com.server.auditor.ssh.client.sessions.storage;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;

/**
 * Where session creators put the sessions they build.
 */
public interface SessionStorage {

    /**
     * isForeground comes from TerminalSessionCreator.setTerminalSession.
     */
    void saveTerminalSession(long sessionId, TerminalSession terminalSession, boolean isForeground);

    void saveLibTermiusSftpSession(long sessionId, FileSystemSession fileSystemSession);

    void savePFSession(long sessionId, PortForwardingSession pfSession);
}
