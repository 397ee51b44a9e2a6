/*
 * Lets the SessionCreator base build file system sessions. The constructor only passes the id,
 * storage and transport factory up to the base. createImpl is given a code, the storage and a
 * factory, and returns a new session on a fresh transport after saving it.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.ssh.creators.session.base.SessionCreator;
import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.transport.common.base.TerminalTransport;

/**
 * Builds a FileSystemSession on a new transport and saves it under the connection's id.
 */
public class FileSystemSessionCreator extends SessionCreator<FileSystemSession, TerminalTransport> {

    public FileSystemSessionCreator(long id, SessionStorage sessionStorage,
                                    TransportFactory<? extends TerminalTransport> transportFactory) {
        super(id, sessionStorage, transportFactory);
    }

    @Override
    protected FileSystemSession createImpl(long code, SessionStorage sessionStorage,
                                           TransportFactory<TerminalTransport> transportFactory) {
        // Each call asks the factory for a new transport, so sessions never share one; the
        // FileSystemSession constructor attaches its state listener to that transport.
        FileSystemSession session = new FileSystemSession(transportFactory.create());
        // Saved before it is returned, so the storage holds it under the code by the time the
        // caller gets it.
        sessionStorage.saveLibTermiusSftpSession(code, session);
        return session;
    }
}
