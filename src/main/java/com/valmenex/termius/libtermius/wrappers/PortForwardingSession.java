/*
 * The constructor hooks the transport's state changes to the listener the base session creates, so
 * the session follows its transport from construction on.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.core.ssh.TerminalTransportSession;

/**
 * Session that keeps one port-forwarding rule open.
 */
public class PortForwardingSession extends TerminalTransportSession<PortForwardingSessionTransport> {

    public PortForwardingSession(PortForwardingSessionTransport transport) {
        super(transport);
        mTransport.setOnTransportStateChangedListener(createTransportStateListener());
    }
}
