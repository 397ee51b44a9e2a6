package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.terminal.transport.common.base.TransportLogger;

import logging.core.AppLogger;

/**
 * Session that keeps one port-forwarding rule open.
 */
public class PortForwardingSession extends SshSession {

    private final PortForwardingSessionTransport mTransport;

    public PortForwardingSession(PortForwardingSessionTransport transport) {
        mTransport = transport;
        mTransport.setOnTransportStateChangedListener(createTransportStateListener());
    }

    @Override
    protected void connectImpl() throws Exception {
        mTransport.connect();
    }

    @Override
    public void disconnect() {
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
