package com.valmenex.termius.libtermius.wrappers.sftp;

import com.server.auditor.ssh.client.models.connections.Connection;
import com.valmenex.terminal.sessions.TerminalSession;

/**
 * What a file browser gets from SftpConnector: the file system session of one connection, and
 * the terminal session it was opened from, if any.
 */
public class SftpManager {

    private final FileSystemSession mFileSystemSession;
    private final long mId;
    private final Connection mConnection;
    private final TerminalSession mTerminalSession;

    public SftpManager(FileSystemSession fileSystemSession, long id, Connection connection) {
        this(fileSystemSession, id, connection, null);
    }

    public SftpManager(FileSystemSession fileSystemSession, long id, Connection connection,
                       TerminalSession terminalSession) {
        mFileSystemSession = fileSystemSession;
        mId = id;
        mConnection = connection;
        mTerminalSession = terminalSession;
    }

    public FileSystemSession getFileSystemSession() {
        return mFileSystemSession;
    }
}
