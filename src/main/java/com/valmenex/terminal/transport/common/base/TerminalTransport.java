/*
 * Holds a transport's session type and its single state listener, and gives subclasses notify
 * methods that pass connect, disconnect and failure events to that listener; subclasses supply
 * connect, disconnect, the logger and the connection state.
 */
package com.valmenex.terminal.transport.common.base;

import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.listeners.state.TransportStateListener;

/**
 * Transport without a terminal: exec, SFTP, port forwarding and file systems. State changes go
 * to one TransportStateListener, on the thread the transport reports from.
 */
public abstract class TerminalTransport {

    private final SessionType mSessionType;
    /**
     * Volatile so a listener set on one thread is seen by the thread that reports state; setting a
     * new one replaces the old, and null stops all events.
     */
    private volatile TransportStateListener mTransportStateListener;

    public TerminalTransport(SessionType sessionType) {
        mSessionType = sessionType;
    }

    public void setOnTransportStateChangedListener(TransportStateListener listener) {
        mTransportStateListener = listener;
    }

    protected void notifyOnConnected() {
        // Read once into a local so the null check and the call see the same listener even if
        // another thread clears it in between; with no listener the event is dropped.
        TransportStateListener listener = mTransportStateListener;
        if (listener != null) {
            listener.onConnected();
        }
    }

    protected void notifyOnDisconnected() {
        TransportStateListener listener = mTransportStateListener;
        if (listener != null) {
            listener.onDisconnected();
        }
    }

    protected void notifyOnFail(Exception e) {
        TransportStateListener listener = mTransportStateListener;
        if (listener != null) {
            listener.onFail(e);
        }
    }

    public abstract void connect() throws Exception;

    public abstract void disconnect() throws Exception;

    public abstract TransportLogger getLogger();

    public abstract boolean isConnected();
}
