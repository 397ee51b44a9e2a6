package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.core.ssh.TerminalTransportSession;
import com.valmenex.terminal.transport.common.types.OsType;

import java.util.List;

/**
 * Session running one command over SSH; the transport reports connect, disconnect, failure and
 * fetched metadata.
 */
public class ExecSession extends TerminalTransportSession<ExecSessionTransport> {

    public ExecSession(ExecSessionTransport transport) {
        super(transport);
        mTransport.setOnExecSessionTransportStateChangedListener(createTransportStateListener());
    }

    public OsType getOSType() {
        return mTransport.getOSType();
    }

    public List<String> getHistoryCommands() {
        return mTransport.getHistoryCommands();
    }
}
