/*
 * Builds ExecSession objects for the session-creation framework: each ExecSession wraps one
 * ExecSessionTransport that is made by the transport factory it is given.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.ssh.creators.session.base.SessionCreator;
import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;

public class ExecSessionCreator extends SessionCreator<ExecSession, ExecSessionTransport> {

    public ExecSessionCreator(
            SessionStorage sessionStorage,
            TransportFactory<ExecSessionTransport> transportFactory
    ) {
        // The base creator receives the fixed code 1L together with the storage and factory.
        super(1L, sessionStorage, transportFactory);
    }

    @Override
    protected ExecSession createImpl(long code, SessionStorage sessionStorage,
            TransportFactory<ExecSessionTransport> transportFactory) {
        // The code and storage arguments are not used here; only the factory's transport goes into
        // the session.
        ExecSessionTransport execSessionTransport = transportFactory.create();
        return new ExecSession(execSessionTransport);
    }
}
