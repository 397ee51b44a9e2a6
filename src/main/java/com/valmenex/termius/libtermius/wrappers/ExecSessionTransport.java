/*
 * Adapts a LibTermiusSshClient into a TerminalTransport of type Exec that runs one queued command.
 * When the client reports the command's result, the transport asks the client for metadata, and
 * when that completes it signals onMetaData. Client connect, disconnect and failure events pass
 * through an internal listener to the single listener set by
 * setOnExecSessionTransportStateChangedListener. Events that arrive before a listener is set are
 * dropped.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.base.TerminalTransport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.listeners.state.TransportStateListener;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.ssh.ChainingHostConfig;
import com.valmenex.terminal.transport.ssh.ProxyConfig;
import com.valmenex.terminal.transport.ssh.listeners.SshClientStateListener;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.List;

import logging.core.AppLogger;

public class ExecSessionTransport extends TerminalTransport {

    /**
     * Only one listener is held; setting a new one replaces the old one.
     */
    private TransportStateListener mOnExecSessionTransportStateChanged;
    private LibTermiusSshClient mExecClient;

    public ExecSessionTransport(
            String hostname,
            int port,
            String username,
            String password,
            String publicKey,
            String keyPassword,
            String privateKey,
            ProxyConfig proxyConfig,
            ChainingHostConfig chainingHostConfig,
            SshOptions sshOptions,
            int keepAliveIntervalSeconds,
            int keepAliveMaxCount,
            int timeoutSeconds,
            ExecCommand execCommand
    ) {
        super(SessionType.Exec);
        mExecClient = new LibTermiusSshClient(sshOptions);
        // The result text is ignored, and any command result starts the metadata request.
        mExecClient.setOnExecCommandResultListener(result -> obtainMetaData());
        List<ExecCommand> commands = new ArrayList<>();
        commands.add(execCommand);
        // The queue holds exactly the one command given to this constructor.
        mExecClient.setExecCommandsQueue(commands);
        // The listener field has its initializer, so it runs before this constructor body and is
        // non-null here.
        mExecClient.setOnClientStateChangedListener(mOnClientStateChanged);
    }

    private SshClientStateListener mOnClientStateChanged = new SshClientStateListener() {

        @Override
        public void onConnected() {
            notifyOnConnected();
        }

        @Override
        public void onDisconnected() {
            notifyOnDisconnected();
        }

        @Override
        public void onFailed(Exception exception) {
            notifyOnFail(exception);
        }
    };

    private void obtainMetaData () {
        AppLogger.debug("obtainMetaData() called");
        // The callback runs notifyOnMetaData once the client has finished collecting metadata.
        mExecClient.requestMetaData(() -> notifyOnMetaData());
    }

    @Override
    public void connect() throws Exception {
        mExecClient.connect();
    }

    @Override
    public void disconnect() throws Exception {
        // Disconnecting closes the underlying client.
        mExecClient.close();
    }

    public List<String> getHistoryCommands() {
        return mExecClient.getHistoryCommands();
    }

    @Override
    public TransportLogger getLogger() {
        return mExecClient.getLogger();
    }

    public OsType getOSType() {
        return mExecClient.getOSType();
    }

    @Override
    public boolean isConnected() {
        return mExecClient.isConnected();
    }

    @Override
    protected void notifyOnConnected() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onConnected();
        }
    }

    @Override
    protected void notifyOnDisconnected() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onDisconnected();
        }
    }

    @Override
    protected void notifyOnFail(Exception e) {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onFail(e);
        }
    }

    protected void notifyOnMetaData() {
        if (mOnExecSessionTransportStateChanged != null) {
            mOnExecSessionTransportStateChanged.onMetaData();
        }
    }

    public void setMetaDataEnabled(boolean updateHostMeta, boolean updateHostHistory) {
        // These flags are passed straight to the client and choose whether the OS and the history
        // are collected.
        mExecClient.setMetaDataEnabled(updateHostMeta, updateHostHistory);
    }

    public void setOnExecSessionTransportStateChangedListener(TransportStateListener listener) {
        mOnExecSessionTransportStateChanged = listener;
    }
}
