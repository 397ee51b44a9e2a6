package com.valmenex.terminal.transport.ssh;

/**
 * Proxy settings handed to an SSH transport. The type is "http", "socks4" or "socks" (SOCKS5).
 */
public class ProxyConfig {

    private final String mType;
    private final String mHost;
    private final int mPort;
    private final String mUsername;
    private final String mPassword;

    public ProxyConfig(String type, String host, int port, String username, String password) {
        mType = type;
        mHost = host;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }
}
