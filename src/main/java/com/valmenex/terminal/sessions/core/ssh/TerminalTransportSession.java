/*
 * Bridges an SshSession to one TerminalTransport: connecting, disconnecting, connection state and
 * the session log all go to the transport held in mTransport.
 */
package com.valmenex.terminal.sessions.core.ssh;

import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;

import logging.core.AppLogger;

/**
 * Base of the sessions over a TerminalTransport: exec, port forwarding and file systems.
 */
public abstract class TerminalTransportSession<T extends TerminalTransport> extends SshSession {

    protected final T mTransport;

    protected TerminalTransportSession(T transport) {
        mTransport = transport;
    }

    @Override
    protected void connectImpl() throws Exception {
        mTransport.connect();
    }

    @Override
    public void disconnect() {
        // Disconnect failures are logged through AppLogger and not rethrown, since this override
        // declares no checked exception.
        try {
            mTransport.disconnect();
        } catch (Exception e) {
            AppLogger.error(e);
        }
    }

    @Override
    public boolean isConnected() {
        return mTransport.isConnected();
    }

    @Override
    public TransportLogger getSessionLogger() {
        return mTransport.getLogger();
    }
}
