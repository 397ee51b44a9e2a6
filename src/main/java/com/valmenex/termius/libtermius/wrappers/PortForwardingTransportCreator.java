package com.valmenex.termius.libtermius.wrappers;

import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.ssh.creators.transport.ssh.base.BaseTransportCreator;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.net.URI;

/**
 * Builds the transport of one port-forwarding rule; the connection itself is described by the
 * SshOptions, which get the keep-alive, timeout and compression settings here.
 */
public class PortForwardingTransportCreator extends BaseTransportCreator<PortForwardingSessionTransport> {

    private final IPFRule mRule;

    public PortForwardingTransportCreator(URI uri, Authentication auth, SshOptions sshOptions, IPFRule rule) {
        super(uri, auth, sshOptions);
        mRule = rule;
    }

    @Override
    public PortForwardingSessionTransport create() {
        return new PortForwardingSessionTransport(getConnectOptions(), mRule);
    }
}
