package com.valmenex.terminal.transport.ssh.portforwarding;

/**
 * A port-forwarding rule as the port-forwarding transport reads it.
 */
public interface IPFRule {

    /**
     * "L" local or "R" remote.
     */
    String getType();

    String getBoundAddress();

    int getLocalPort();

    String getHost();

    int getRemotePort();
}
