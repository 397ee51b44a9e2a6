/*
 * Adapts the SSH client wrapper to the terminal Transport interface. The constructor sets
 * keep-alive, shell options and a queue of probe exec commands on the client, and the client's two
 * listeners feed events back into Transport. Connection changes and exec results are posted to the
 * UI thread, while incoming data and read or write failures are forwarded on the thread the client
 * calls them on. Exec output is routed by comparing its command string with three known probe
 * commands and parsed into a terminal type, an OS type or shell history.
 */
package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.utils.errors.ErrorReporter;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TerminalTransportUtils;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.transport.ssh.listeners.SshClientDataListener;
import com.valmenex.terminal.transport.ssh.listeners.SshClientStateListener;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.CliDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.FetchHistoryExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import logging.core.AppLogger;

public class ShellSessionTransport extends Transport {

    /**
     * Used both as the client's state listener and, through the constructor's method reference, as
     * the shell-connected callback, so both paths notify connection the same way.
     */
    private SshClientStateListener mClientStateChanged = new SshClientStateListener() {
        @Override
        public void onConnected() {
            runOnUiThread(() -> {
                // The OS type provider is set only when none exists yet, and it asks the client on
                // every call instead of storing a value.
                if (getTerminalSessionTypeUtils() == null) {
                    onTerminalSessionTypeUpdate(new TerminalTransportUtils() {
                        @Override
                        public OsType getOsType() {
                            return mShellClient.getOSType();
                        }
                    });
                }
                notifyOnConnected();
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(() -> notifyOnClose());
        }

        @Override
        public void onFailed(Exception e) {
            runOnUiThread(() -> notifyOnFail(e));
        }

        @Override
        public void onExec(String command, List<String> output) {
            runOnUiThread(() -> {
                // The three checks are independent, so each command string is compared with every
                // probe, and output for any other command is dropped.
                if (ShellOptions.ShellExecSession.CLI_DETECT_CMD.equals(command)) {
                    notifyOnTerminalTypeDetected(ShellOptions.ShellExecSession.parseCliDetectOutput(output));
                }
                if (ShellOptions.ShellExecSession.OS_DETECT_CMD.equals(command)) {
                    notifyOnOsTypeDetected(ShellOptions.ShellExecSession.
                            parseOsDetectExecOutput(output));
                }
                if (ShellOptions.ShellExecSession.FETCH_HISTORY_CMD.equals(command)) {
                    notifyOnHistoryCommandsFetched(ShellOptions.ShellExecSession.
                            parseFetchHistoryExecOutput(output));
                }
            });
        }
    };

    private SshClientDataListener mClientDataChanged = new SshClientDataListener() {

        // Called directly rather than through runOnUiThread, so Transport listeners receive data
        // and I/O failures on the client's thread.
        @Override
        public void onDataRead(char[] buffer, int bytesRead) {
            notifyOnData(buffer, bytesRead);
        }

        public void onDataReadFailed(Exception e) {
            notifyOnFail(e);
        }

        public void onDataWriteFailed(Exception e) {
            notifyOnFail(e);
        }
    };

    LibTermiusSshClient mShellClient;

    public ShellSessionTransport(SshOptions sshOptions,
                          SshClient.IAgentOptions agentOptions,
                          int keepAliveInterval,
                          int keepAliveMaxCount,
                          PtyOptions ptyOptions,
                          boolean isCanGetOsType,
                          boolean isCanParseHistory) {

        super(TransportType.SSH);
        sshOptions.setKeepAliveInterval(keepAliveInterval);
        sshOptions.setKeepAliveWantReply(keepAliveMaxCount);
        mShellClient = new LibTermiusSshClient(sshOptions);
        // A shell-connected signal runs the same onConnected handler as a client state change.
        IOnShellConnected callback
                = mClientStateChanged::onConnected;
        mShellClient.setShellOptions(new ShellOptions(ptyOptions, agentOptions, callback));
        // OS detection is queued first, then CLI detection and history fetch; with both flags
        // false the queue is empty.
        List<ExecCommand> commands = new ArrayList<>();
        if (isCanGetOsType) {
            commands.add(new OsDetectExecCommand());
        }
        if (isCanParseHistory) {
            commands.add(new CliDetectExecCommand());
            commands.add(new FetchHistoryExecCommand());
        }
        mShellClient.setExecCommandsQueue(commands);
        mShellClient.setOnClientStateChangedListener(mClientStateChanged);
        mShellClient.setOnClientDataChanged(mClientDataChanged);
    }

    @Override
    public void connect() throws Exception {
        mShellClient.connect();
    }

    /**
     * close runs before dispose, so the connection is shut down before the client's resources are
     * released.
     */
    @Override
    public void disconnect() throws Exception {
        AppLogger.debug("--- LibTermius Session Transport disconnect");
        mShellClient.close();
        mShellClient.dispose();
    }

    @Override
    public List<String> getHistoryCommands() {
        return mShellClient.getHistoryCommands();
    }

    @Override
    public TransportLogger getLogger() {
        return mShellClient.getLogger();
    }

    @Override
    public OsType getOSType() {
        return mShellClient.getOSType();
    }

    /**
     * True only once the shell's remote terminal exists, not merely when the SSH connection is up.
     */
    @Override
    public boolean isConnected() {
        return mShellClient.isConnected() && mShellClient.getShellOptions() != null
                && mShellClient.getShellOptions().getRemoteTerminal() != null;
    }

    @Override
    protected void notifyOnConnected() {
        super.notifyOnConnected();
    }

    @Override
    protected void onTerminalSessionTypeUpdate(TerminalTransportUtils terminalTransportUtils) {}

    /**
     * The client takes rows before cols and gets no pixel sizes. Failures are reported and turned
     * into false rather than thrown.
     */
    @Override
    protected boolean resizeImpl(int cols, int rows, int pixelWidth, int pixelHeight) {
        try {
            mShellClient.resizeTerminal(rows, cols);
            return true;
        } catch (Exception e) {
            ErrorReporter.getInstance().getReporter().report(e);
            e.printStackTrace();
            return false;
        }
    }

    public void setEnvVariables(Map<String, String> environment) {
        mShellClient.setEnvVariables(environment);
    }

    public void setMetaDataEnabled(boolean isAllowOSDetection,
                                   boolean isAllowParseHistory) {
        mShellClient.setMetaDataEnabled(isAllowOSDetection, isAllowParseHistory);
    }

    @Override
    public void write(byte[] to) {
        mShellClient.write(to);
    }

    public interface IOnShellConnected {
        void onShellConnected();
    }
}
