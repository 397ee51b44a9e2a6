/*
 * Template for session creators: the code, storage and transport factory are fixed at
 * construction, and create() hands them to the subclass's createImpl, which builds and stores the
 * session. Any exception thrown by createImpl passes through create() unchanged.
 */
package com.server.auditor.ssh.client.ssh.creators.session.base;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.valmenex.terminal.sessions.core.ssh.SshSession;

/**
 * Builds a session around a new transport and stores it under its code.
 */
public abstract class SessionCreator<S extends SshSession, T> {

    private final long mCode;
    private final SessionStorage mSessionStorage;
    private final TransportFactory<T> mTransportFactory;

    public SessionCreator(long code, SessionStorage sessionStorage,
                          TransportFactory<? extends T> transportFactory) {
        mCode = code;
        mSessionStorage = sessionStorage;
        // The method reference turns a factory of a subtype of T into a TransportFactory<T>
        // without an unchecked cast.
        mTransportFactory = transportFactory::create;
    }

    public S create() throws Exception {
        return createImpl(mCode, mSessionStorage, mTransportFactory);
    }

    protected abstract S createImpl(long code, SessionStorage sessionStorage,
                                    TransportFactory<T> transportFactory) throws Exception;
}
