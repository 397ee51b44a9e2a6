/*
 * Transport factory for local sessions: each create() call builds a new LocalSessionTransport from
 * the path and charset name given at construction, so one creator can produce several transports.
 */
package com.server.auditor.ssh.client.ssh.creators.transport.local;

import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.local.LocalSessionTransport;

public class LocalTransportCreator implements TransportFactory<Transport> {

    private final String mPath;
    private final String mCharset;

    public LocalTransportCreator(String path, String charset) {
        mPath = path;
        mCharset = charset;
    }

    @Override
    public Transport create() {
        return new LocalSessionTransport(mPath, mCharset);
    }
}
