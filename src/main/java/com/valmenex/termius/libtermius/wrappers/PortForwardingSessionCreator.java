/*
 * createImpl wraps a transport newly made by the factory in a PortForwardingSession, stores it in
 * session storage under the code it is given, and returns it.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.ssh.creators.session.base.SessionCreator;
import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;

/**
 * Builds a PortForwardingSession for one rule and saves it under the rule's id.
 */
public class PortForwardingSessionCreator
        extends SessionCreator<PortForwardingSession, PortForwardingSessionTransport> {

    public PortForwardingSessionCreator(long id, SessionStorage sessionStorage,
                                        PortForwardingTransportCreator transportCreator) {
        super(id, sessionStorage, transportCreator);
    }

    @Override
    protected PortForwardingSession createImpl(long code, SessionStorage sessionStorage,
            TransportFactory<PortForwardingSessionTransport> transportFactory) {
        PortForwardingSession session = new PortForwardingSession(transportFactory.create());
        // The session is stored before it is returned, so it can already be found in storage by
        // that code when the caller receives it.
        sessionStorage.savePFSession(code, session);
        return session;
    }
}
