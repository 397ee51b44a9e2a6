package com.server.auditor.ssh.client.ssh.creators.transport.mosh;

import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TransportType;

import java.util.Collections;
import java.util.List;

/**
 * Placeholder transport of the terminal session that holds its id while mosh-server is started
 * over exec. It never connects; the mosh transport's session takes the id over.
 */
public class ExecTransportCreator implements TransportFactory<Transport> {

    @Override
    public Transport create() {
        return new Transport(TransportType.MOSH) {
            private final TransportLogger mLogger = new TransportLogger();

            @Override
            public void connect() {
                // Nothing to connect: mosh-server is still being started.
            }

            @Override
            public void disconnect() {
                // Never connected.
            }

            @Override
            public List<String> getHistoryCommands() {
                return Collections.emptyList();
            }

            @Override
            public TransportLogger getLogger() {
                return mLogger;
            }

            @Override
            public OsType getOSType() {
                return OsType.Unknown;
            }

            @Override
            public boolean isConnected() {
                return false;
            }

            @Override
            protected boolean resizeImpl(int cols, int rows, int pixelWidth, int pixelHeight) {
                return false;
            }

            @Override
            public void write(byte[] data) {
                // Nothing reaches mosh before its transport exists.
            }
        };
    }
}
