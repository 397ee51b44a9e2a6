package com.valmenex.termius.libtermius.wrappers.sftp;

import com.valmenex.terminal.sessions.core.ssh.TerminalTransportSession;
import com.valmenex.terminal.transport.common.base.TerminalTransport;

/**
 * Session over a file system transport: SFTP, the local file system or S3.
 */
public class FileSystemSession extends TerminalTransportSession<TerminalTransport> {

    public FileSystemSession(TerminalTransport transport) {
        super(transport);
        mTransport.setOnTransportStateChangedListener(createTransportStateListener());
    }
}
