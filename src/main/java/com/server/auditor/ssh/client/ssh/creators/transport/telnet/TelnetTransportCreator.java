/*
 * Telnet transport factory: each create() builds a new TelnetSessionTransport, passing the same
 * TelnetOptions reference and charset name every time.
 */
package com.server.auditor.ssh.client.ssh.creators.transport.telnet;

import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.telnet.TelnetSessionTransport;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;

public class TelnetTransportCreator implements TransportFactory<Transport> {

    private final TelnetOptions mOptions;
    private final String mCharset;

    public TelnetTransportCreator(TelnetOptions options, String charset) {
        mOptions = options;
        mCharset = charset;
    }

    @Override
    public Transport create() {
        return new TelnetSessionTransport(mOptions, mCharset);
    }
}
