package com.valmenex.termius.libtermius.wrappers.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.ssh.listeners.SshClientStateListener;
import com.valmenex.termius.libtermius.wrappers.LibTermiusSshClient;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

/**
 * SFTP over an SSH connection. Connected is reported once the SFTP channel is open.
 */
public class SftpSessionTransport extends TerminalTransport {

    private final LibTermiusSshClient mClient;
    private volatile ChannelSftp mSftp;

    public SftpSessionTransport(SshOptions sshOptions) {
        super(SessionType.FileSystem);
        mClient = new LibTermiusSshClient(sshOptions);
        mClient.setOnClientStateChangedListener(new SshClientStateListener() {
            @Override
            public void onConnected() {
                // Reported by connect() after the SFTP channel is open.
            }

            @Override
            public void onDisconnected() {
                notifyOnDisconnected();
            }

            @Override
            public void onFailed(Exception e) {
                notifyOnFail(e);
            }
        });
    }

    @Override
    public void connect() throws Exception {
        mClient.connect();
        if (!mClient.isConnected()) {
            // The failure was reported through onFailed.
            return;
        }
        mSftp = mClient.getSshClient().openSftp();
        mClient.getLogger().log("SFTP channel opened");
        notifyOnConnected();
    }

    @Override
    public void disconnect() throws Exception {
        // Closing the SSH session disconnects its channels, the SFTP one too.
        mClient.close();
    }

    @Override
    public TransportLogger getLogger() {
        return mClient.getLogger();
    }

    @Override
    public boolean isConnected() {
        ChannelSftp sftp = mSftp;
        // A connected channel implies its SSH session is connected.
        return sftp != null && sftp.isConnected();
    }
}
