package com.valmenex.termius.libtermius.wrappers;

import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.ssh.callback.ResultCallback;
import com.valmenex.terminal.transport.ssh.listeners.SshClientDataListener;
import com.valmenex.terminal.transport.ssh.listeners.SshClientStateListener;
import com.valmenex.termius.libtermius.ExecResult;
import com.valmenex.termius.libtermius.ProxyOptions;
import com.valmenex.termius.libtermius.SshClient;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.FetchHistoryExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.OsDetectExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.ShellOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * SSH connection of one transport. With shell options set it opens a shell once connected and
 * reports connected when the shell is ready; without them it reports connected at once. Either
 * way the queued commands then run, each on its own exec channel.
 */
public class LibTermiusSshClient {

    private final SshOptions mSshOptions;
    private final SshClient mClient;
    private final TransportLogger mLogger = new TransportLogger();
    private ShellOptions mShellOptions;
    private SshClientStateListener mStateListener;
    private ResultCallback mExecResultListener;
    private List<ExecCommand> mExecCommands = new ArrayList<>();
    private Map<String, String> mEnvVariables;
    private boolean mIsOsDetectionEnabled;
    private boolean mIsHistoryEnabled;
    private volatile OsType mOsType = OsType.Unknown;
    private volatile List<String> mHistoryCommands = new ArrayList<>();

    /**
     * Registered on SshOptions: passes disconnect and failure on. Connecting is handled by
     * onConnected(), which SshOptions calls right after this listener's.
     */
    private final SshClientStateListener mOptionsStateListener = new SshClientStateListener() {
        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected() {
            if (mStateListener != null) {
                mStateListener.onDisconnected();
            }
        }

        @Override
        public void onFailed(Exception e) {
            mLogger.logError(e.getMessage());
            if (mStateListener != null) {
                mStateListener.onFailed(e);
            }
        }
    };

    public LibTermiusSshClient(SshOptions sshOptions) {
        mSshOptions = sshOptions;
        mClient = new SshClient(sshOptions);
        mClient.setLogListener(mLogger::log);
    }

    /**
     * Blocks until connected (and, in shell mode, the shell and the queued commands are done
     * starting) or failed; failures reach the state listener, nothing is thrown.
     */
    public void connect() {
        mSshOptions.setOptionsListener(this);
        mSshOptions.setOnClientStateChangedListener(mOptionsStateListener);
        mLogger.log("Connecting to " + mSshOptions.getHost() + ":" + mSshOptions.getPort());
        ProxyOptions proxy = mSshOptions.getProxyOptions();
        if (proxy != null) {
            mLogger.log("Using proxy " + proxy.getHost() + ":" + proxy.getPort());
        }
        mClient.connect();
    }

    /**
     * Called by SshOptions on the connecting thread once the SSH connection is up. In shell mode
     * the state listener's onConnected is held back (the shell's ready callback reports it).
     */
    public void onConnected() {
        mLogger.log("Connected");
        if (mShellOptions != null) {
            try {
                mClient.openShell(mShellOptions, mEnvVariables);
            } catch (Exception e) {
                mLogger.logError("Could not open the shell: " + e.getMessage());
                mClient.dispose();
                if (mStateListener != null) {
                    mStateListener.onFailed(e);
                }
                return;
            }
            mLogger.log("Shell opened");
            for (ExecCommand command : mExecCommands) {
                String output = execute(command);
                if (mStateListener != null) {
                    mStateListener.onExec(command.getCommand(), toLines(output));
                }
            }
        } else {
            if (mStateListener != null) {
                mStateListener.onConnected();
            }
            for (ExecCommand command : mExecCommands) {
                String output = execute(command);
                if (command.closeAfterExecute()) {
                    close();
                    return;
                }
                if (mExecResultListener != null) {
                    mExecResultListener.onResult(output);
                }
            }
        }
    }

    /**
     * Called by SshOptions once the connection is closed.
     */
    public void onDisconnected() {
        mLogger.log("Disconnected");
    }

    /**
     * Runs OS detection and history fetch as enabled, keeps their results, then runs callback.
     */
    public void requestMetaData(Runnable callback) {
        if (mIsOsDetectionEnabled) {
            execute(new OsDetectExecCommand());
        }
        if (mIsHistoryEnabled) {
            execute(new FetchHistoryExecCommand());
        }
        callback.run();
    }

    public void close() {
        mClient.disconnect();
    }

    public void dispose() {
        mClient.dispose();
    }

    public boolean isConnected() {
        return mClient.isConnected();
    }

    public void write(byte[] data) {
        if (mShellOptions != null) {
            mShellOptions.write(data);
        }
    }

    public void resizeTerminal(int rows, int cols) {
        if (mShellOptions != null) {
            mShellOptions.resizeTerminal(cols, rows);
        }
    }

    /**
     * The connection itself, for SFTP and port forwarding once connected.
     */
    public SshClient getSshClient() {
        return mClient;
    }

    public TransportLogger getLogger() {
        return mLogger;
    }

    public OsType getOSType() {
        return mOsType;
    }

    public List<String> getHistoryCommands() {
        return mHistoryCommands;
    }

    public ShellOptions getShellOptions() {
        return mShellOptions;
    }

    public void setShellOptions(ShellOptions shellOptions) {
        mShellOptions = shellOptions;
    }

    public void setOnClientStateChangedListener(SshClientStateListener listener) {
        mStateListener = listener;
    }

    /**
     * Shell output listener; set after the shell options.
     */
    public void setOnClientDataChanged(SshClientDataListener listener) {
        if (mShellOptions != null) {
            mShellOptions.setOnClientDataChanged(listener);
        }
    }

    public void setExecCommandsQueue(List<ExecCommand> commands) {
        mExecCommands = commands;
    }

    public void setOnExecCommandResultListener(ResultCallback listener) {
        mExecResultListener = listener;
    }

    public void setMetaDataEnabled(boolean isAllowOsDetection, boolean isAllowParseHistory) {
        mIsOsDetectionEnabled = isAllowOsDetection;
        mIsHistoryEnabled = isAllowParseHistory;
    }

    public void setEnvVariables(Map<String, String> envVariables) {
        mEnvVariables = envVariables;
    }

    /**
     * Runs the command (or its alternative when it exits non-zero), hands the output to
     * onResponse and keeps OS type / history from the metadata commands. A failed run counts
     * as empty output.
     */
    private String execute(ExecCommand command) {
        String output = "";
        try {
            ExecResult result = mClient.exec(command.getCommand());
            ExecCommand alternative = command.getAlternativeExecCommand();
            if (result.getExitStatus() != 0 && alternative != null) {
                result = mClient.exec(alternative.getCommand());
            }
            mLogger.log("Command finished with exit status " + result.getExitStatus());
            output = result.getOutput();
        } catch (Exception e) {
            mLogger.log("Command failed: " + e.getMessage());
        }
        command.onResponse(0, output);
        if (ShellOptions.ShellExecSession.OS_DETECT_CMD.equals(command.getCommand())) {
            mOsType = ShellOptions.ShellExecSession.parseOsDetectExecOutput(toLines(output));
        } else if (ShellOptions.ShellExecSession.FETCH_HISTORY_CMD.equals(command.getCommand())) {
            mHistoryCommands = ShellOptions.ShellExecSession.parseFetchHistoryExecOutput(toLines(output));
        }
        return output;
    }

    private static List<String> toLines(String output) {
        return new ArrayList<>(Arrays.asList(output.split("\r?\n")));
    }
}
