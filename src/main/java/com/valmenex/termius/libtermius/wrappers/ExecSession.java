package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;

import java.util.List;

import logging.core.AppLogger;

/**
 * Session running one command over SSH; the transport reports connect, disconnect, failure and
 * fetched metadata.
 */
public class ExecSession extends SshSession {

    private final ExecSessionTransport mTransport;

    public ExecSession(ExecSessionTransport transport) {
        mTransport = transport;
        mTransport.setOnExecSessionTransportStateChangedListerner(createTransportStateListener());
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

    public OsType getOSType() {
        return mTransport.getOSType();
    }

    public List<String> getHistoryCommands() {
        return mTransport.getHistoryCommands();
    }
}
