package com.valmenex.terminal.transport.ssh;

/**
 * Address of one SSH host as the terminal core sees it.
 */
public class HostAppModel {

    private final String mHost;
    private final int mPort;

    public HostAppModel(String host, int port) {
        mHost = host;
        mPort = port;
    }
}
