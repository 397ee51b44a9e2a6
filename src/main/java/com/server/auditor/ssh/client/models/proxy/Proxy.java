/*
 * Describes a proxy and its optional credentials, and converts it two ways: toProxyOptions for
 * libtermius and toJTEModel for the terminal transport. Both conversions take the username and
 * password from the identity only when an identity is set.
 */
package com.server.auditor.ssh.client.models.proxy;

import com.server.auditor.ssh.client.models.Identity;
import com.valmenex.terminal.transport.ssh.ProxyConfig;
import com.valmenex.termius.libtermius.ProxyOptions;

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

    /**
     * The proxy as the SSH library takes it: type http 1, socks4 2, socks 3.
     */
    public ProxyOptions toProxyOptions() {
        ProxyOptions proxyOptions = new ProxyOptions();
        proxyOptions.setHost(mHost);
        proxyOptions.setPort(mPort);
        // Without an identity, the username and password stay as a new ProxyOptions has them.
        if (mIdentity != null) {
            proxyOptions.setUsername(mIdentity.getUsername());
            proxyOptions.setPassword(mIdentity.getPassword());
        }
        // A new Type constant needs a case here; otherwise setType is never called for it.
        switch (mType) {
            case http:
                proxyOptions.setType(1);
                break;
            case socks4:
                proxyOptions.setType(2);
                break;
            case socks:
                proxyOptions.setType(3);
                break;
        }
        return proxyOptions;
    }

    public ProxyConfig toJTEModel() {
        // Here the type is passed by its enum name, so socks4 stays "socks4", unlike the numeric
        // codes in toProxyOptions.
        return new ProxyConfig(mType.name(), mHost, mPort,
                mIdentity != null ? mIdentity.getUsername() : null,
                mIdentity != null ? mIdentity.getPassword() : null);
    }
}
