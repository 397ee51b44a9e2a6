package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;

import logging.core.AppLogger;

/**
 * Session over a file system transport: SFTP, the local file system or S3.
 */
public class FileSystemSession extends SshSession {

    private final TerminalTransport mTransport;

    public FileSystemSession(TerminalTransport transport) {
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
