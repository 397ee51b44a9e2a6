package com.server.auditor.ssh.client.models.proxy;

import com.server.auditor.ssh.client.models.Identity;
import com.valmenex.terminal.transport.ssh.ProxyConfig;

/**
 * Proxy an SSH connection goes through; socks is SOCKS5.
 */
public class Proxy {

    public enum Type {
        http, socks4, socks
    }

    private final Type mType;
    private final String mHost;
    private final int mPort;
    private final Identity mIdentity;

    public Proxy(Type type, String host, int port, Identity identity) {
        mType = type;
        mHost = host;
        mPort = port;
        mIdentity = identity;
    }

    public Type getType() {
        return mType;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public Identity getIdentity() {
        return mIdentity;
    }

    public ProxyConfig toJTEModel() {
        return new ProxyConfig(mType.name(), mHost, mPort,
                mIdentity != null ? mIdentity.getUsername() : null,
                mIdentity != null ? mIdentity.getPassword() : null);
    }
}
