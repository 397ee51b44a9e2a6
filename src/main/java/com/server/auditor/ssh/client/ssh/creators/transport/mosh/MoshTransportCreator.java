/*
 * Each create() returns a new MoshClientSessionTransport built from the host, port, key and
 * charset name fixed at construction, so one creator can produce several transports for the same
 * mosh-server answer.
 */
package com.server.auditor.ssh.client.ssh.creators.transport.mosh;

import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;

/**
 * Mosh transport on the port and key that mosh-server answered with.
 */
public class MoshTransportCreator implements TransportFactory<Transport> {

    private final String mHost;
    /**
     * Kept as the string mosh-server reported and passed on unparsed.
     */
    private final String mPort;
    /**
     * Passed on unchanged, still in base64 form.
     */
    private final String mKeyBase64;
    private final String mCharset;

    public MoshTransportCreator(String host, String port, String keyBase64, String charset) {
        mHost = host;
        mPort = port;
        mKeyBase64 = keyBase64;
        mCharset = charset;
    }

    @Override
    public Transport create() {
        return new MoshClientSessionTransport(mHost, mPort, mKeyBase64, mCharset);
    }
}
