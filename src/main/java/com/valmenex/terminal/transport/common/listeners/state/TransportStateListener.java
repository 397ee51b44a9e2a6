/*
 * Callbacks a TerminalTransport sends when it connects, disconnects or fails.
 */
package com.valmenex.terminal.transport.common.listeners.state;

public interface TransportStateListener {
    void onConnected();

    void onDisconnected();

    void onFail(Exception e);

    void onMetaData();
}
