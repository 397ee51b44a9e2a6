/*
 * connect() only sets the flag, logs and notifies listeners on the calling thread. disconnect()
 * notifies only when the flag was set, so a repeated disconnect, or one before connect, reports
 * nothing.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;

/**
 * File system of the device itself: nothing to open, so connecting only changes the state.
 */
public class LocalFileSystemSessionTransport extends TerminalTransport {

    private final TransportLogger mLogger = new TransportLogger();
    /**
     * The flag is volatile so that isConnected() called on another thread sees the latest value.
     */
    private volatile boolean mConnected;

    public LocalFileSystemSessionTransport() {
        super(SessionType.FileSystem);
    }

    @Override
    public void connect() throws Exception {
        mConnected = true;
        mLogger.log("Local file system opened");
        notifyOnConnected();
    }

    @Override
    public void disconnect() throws Exception {
        if (mConnected) {
            mConnected = false;
            notifyOnDisconnected();
        }
    }

    @Override
    public TransportLogger getLogger() {
        return mLogger;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }
}
