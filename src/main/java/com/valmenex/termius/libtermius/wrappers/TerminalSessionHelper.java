/*
 * Builds, connects and tears down terminal sessions, keeping each one as a
 * TerminalConnectionHolder in the SparseArray that SessionHelper exposes through
 * getSessionArray(), keyed by session id. The public createTerminalSession picks a transport
 * factory from the connection type: an SSH shell, mosh started through an SSH exec of mosh-server,
 * a local shell, or telnet. It passes that factory to a TerminalSessionCreator, then attaches a
 * state listener and calls connect. Results from the user and the connection, such as cancel,
 * retry, identity, passphrase, chain or type choice, come back through an SshOptions result
 * listener, which usually clones the connection and calls createTerminalSession again with the
 * same session id. The close methods record history, show notifications, disconnect sessions and
 * remove their array entries, then refresh the notification and post EventBus events.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.logging.SessionLogger;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.listeners.state.SessionStateListener;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.common.base.Transport;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.common.types.OsType;
import com.valmenex.terminal.transport.common.types.TerminalTransportUtils;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;
import com.valmenex.terminal.transport.ssh.auth.prompt.PromptAcceptor;
import com.valmenex.terminal.transport.ssh.callback.ResultCallback;
import com.valmenex.terminal.utils.CharsetUtils;
import com.valmenex.termius.libtermius.Keygen;
import com.valmenex.termius.libtermius.PtyOptions;
import com.valmenex.termius.libtermius.SshAgentPromptRequest;
import com.valmenex.termius.libtermius.wrappers.arch.StartMoshExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.AgentOptions;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.valmenex.termius.libtermius.wrappers.options.TelnetOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.connection.ConnectionCanceledEvent;
import com.server.auditor.ssh.client.fragments.connection.ConnectionStatus;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.ostype.OsModelTypeMapper;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.sessions.events.LogMessageEvent;
import com.server.auditor.ssh.client.sessions.events.SessionConnectedEvent;
import com.server.auditor.ssh.client.sessions.events.SessionStartedEvent;
import com.server.auditor.ssh.client.sessions.events.SessionStateEvent;
import com.server.auditor.ssh.client.sessions.storage.TerminalConnectionHolder;
import com.server.auditor.ssh.client.sessions.storage.notifications.NotificationType;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.server.auditor.ssh.client.ssh.creators.session.base.TransportFactory;
import com.server.auditor.ssh.client.ssh.creators.session.TerminalSessionCreator;
import com.server.auditor.ssh.client.ssh.creators.transport.local.LocalTransportCreator;
import com.server.auditor.ssh.client.ssh.creators.transport.mosh.ExecTransportCreator;
import com.server.auditor.ssh.client.ssh.creators.transport.mosh.MoshTransportCreator;
import com.server.auditor.ssh.client.ssh.creators.transport.telnet.TelnetTransportCreator;
import com.server.auditor.ssh.client.ssh.parameters.SessionParameters;
import com.server.auditor.ssh.client.ssh.terminal.history.CommandHistoryRunnable;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.Analytics;

import java.lang.reflect.Type;

import logging.core.AppLogger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specialises SessionHelper for TerminalConnectionHolder entries; every method here reads or
 * changes the shared array from getSessionArray(), so the session ids it holds are the same ids
 * handed to SessionManager lookups in this class.
 */
public class TerminalSessionHelper extends SessionHelper<TerminalConnectionHolder> {
    /**
     * Command run over SSH exec when mosh is enabled and the connection's SSH properties give no
     * mosh server command of their own; its printed output is parsed in connectExecSession.
     */
    private static final String MOSH_SERVER_COMMAND_DEFAULT = "mosh-server new -s -l LANG=en_US.UTF-8";
    private static final String TAG = "TerminalSessionHelper";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * this helper; mosh session creation is posted here from the exec result callback.
     */
    Handler mHandler = new Handler();
    /**
     * Shared diagnostic buffer set through setSessionsRaceLogger and null until then;
     * deleteTerminalSession writes to it only when it is set.
     */
    private StringBuilder mSessionsRaceLogger;

    /**
     * Passes every dependency to SessionHelper; sessionArray becomes the id-to-holder map that all
     * the other methods read and edit.
     */
    public TerminalSessionHelper(SessionStorageService sessionStorageService, LibTermiusInfoActivityController infoActivityController, SessionHelperDependency notificationHelper, SparseArray<TerminalConnectionHolder> sessionArray) {
        super(sessionStorageService, infoActivityController, notificationHelper, sessionArray);
    }

    /**
     * Starts mosh in two phases under one sessionID. First an exec session runs the mosh server
     * command, and a terminal session with a placeholder ExecTransportCreator is created at once.
     * Later the exec callback parses the port and key that were printed and builds the real mosh
     * terminal session through createTerminalSession. Any failure in the printed result closes the
     * session and reports mosh_server_error through sshOptions.
     */
    private void connectExecSession(@NonNull final Connection connection, @NonNull final SessionParameters sessionParameters, @NonNull final Integer sessionID, @NonNull final SessionCreatedListener sessionCreatedListener, final boolean isNewSession, final boolean isShowInfoActivity, final SshOptions sshOptions) {
        String moshServerCommand;
        // A non-empty per-connection command wins; null or empty falls back to the default, which
        // asks the server for en_US.UTF-8.
        if (!TextUtils.isEmpty(connection.getSafeSshProperties().getMoshServerCommand())) {
            moshServerCommand = connection.getSafeSshProperties().getMoshServerCommand();
        } else {
            moshServerCommand = MOSH_SERVER_COMMAND_DEFAULT;
        }
        StartMoshExecCommand startMoshCommand = new StartMoshExecCommand(moshServerCommand, true, new ResultCallback() {
            // Runs when the exec command finishes, with the command's printed output as result.
            @Override
            public void onResult(String result) {
                // Empty output closes the session with sendMessage false, so the closed-connection
                // notification is not refreshed, and the user sees the mosh server error through
                // sshOptions.
                if (TextUtils.isEmpty(result)) {
                    closeTerminalSession(sessionID, false);
                    sshOptions.onFailed(AppComponents.getInstance().getContext().getString(R.string.mosh_server_error));
                    return;
                }
                // The mosh-server output is expected to have four fields: the port is the third, the key the fourth
                String[] moshConfigData = result.trim().split("\\s+");
                // Output with any other field count, such as extra warning text, is handled
                // exactly like empty output.
                if (moshConfigData.length != 4) {
                    closeTerminalSession(sessionID, false);
                    sshOptions.onFailed(AppComponents.getInstance().getContext().getString(R.string.mosh_server_error));
                    return;
                }
                final String moshPort = moshConfigData[2];
                final String moshKeyBase64 = moshConfigData[3];
                // The mosh transport and session are created in a Runnable posted to mHandler
                // rather than inside the callback, so that work runs on the looper thread that
                // created this helper.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The mosh transport gets the SSH charset, or UTF-8 when none is set.
                        String charset = connection.getSafeSshProperties().getCharset();
                        if (TextUtils.isEmpty(charset)) {
                            charset = "UTF-8";
                        }
                        // The mosh client connects to the same host as the SSH connection, but on
                        // the port the server printed, using the key it printed.
                        MoshTransportCreator transport = new MoshTransportCreator(connection.getHost(), moshPort, moshKeyBase64, charset);
                        // Uses the package-private createTerminalSession overload with the same
                        // sessionID and flags, so the mosh session is created under the id the
                        // exec session used.
                        createTerminalSession(transport, sessionID, sessionParameters, connection, isNewSession, sshOptions, sessionCreatedListener, isShowInfoActivity);
                    }
                });
            }
        });
        // The exec session is started under the same sessionID as the later mosh terminal session.
        getSessionStorageService().getExecSessionHelper().createExecSession(connection, startMoshCommand, sessionID, null, sessionParameters, isShowInfoActivity);
        // The placeholder transport lets a terminal session exist under sessionID before the mosh
        // port and key are known.
        ExecTransportCreator placeholderTransport = new ExecTransportCreator();
        TerminalSessionCreator sessionCreator = new TerminalSessionCreator(sessionID, getSessionStorageService(), sessionParameters.getRows(), sessionParameters.getColumns(), sessionParameters.getPixelWidth(), sessionParameters.getPixelHeight(), CharsetUtils.toCharset(sessionParameters.getEncoding()), placeholderTransport);
        sessionCreator.setTransportType(TerminalTransportUtils.toTransportType(sessionParameters.getTransportName().toLowerCase()));
        sessionCreator.setInitialCommand(sessionParameters.getInitialCommand());
        try {
            sessionCreator.create();
        } catch (Exception ex) {
        }
    }

    /**
     * Wires a created TerminalSession into the app and then connects it. It forwards log lines
     * when showConnectionLogs is set, applies the scrollback size, installs a state listener and
     * finally calls connect(), so the listener is in place before connecting starts. Callers pass
     * their isNewSession flag as isTerminalSession, and this flag decides whether connect and
     * metadata events may show a notification.
     */
    private void connectLibTermiusTerminalSession(@NonNull SessionParameters sessionParameters, @NonNull final Integer sessionId, @NonNull final SessionCreatedListener sessionCreatedListener, final boolean isTerminalSession, final boolean showConnectionLogs, final SshOptions sshOptions, final TerminalSession terminalSession) {
        if (showConnectionLogs) {
            terminalSession.getSessionLogger().setLogLineListener(new TransportLogger.LogLineListener() {
                // Invoked by the session logger for each log line; only the text part of the pair
                // is sent on.
                @Override
                public void onLogLineReceived(final Pair<Integer, String> logLine) {
                    // Each line is reposted to the main looper, so LogMessageEvent is posted from
                    // the main thread whatever thread the logger calls from.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(new LogMessageEvent(logLine.second));
                        }
                    });
                }
            });
        }
        // Scrollback depth comes from the session parameters, not from the connection.
        terminalSession.getTerminalBuffer().setScrollbackSize(sessionParameters.getScrollbackSize());
        terminalSession.setOnSessionStateChangedListener(new SessionStateListener() {
            // A session-level connect does not finish the flow on its own. It registers a one-shot
            // connect listener on sshOptions and, for ssh, local and telnet connections, calls
            // sshOptions.onSuccess(); the events and notifications live in that inner listener.
            // Nothing happens if SessionManager has no active connection for sessionId.
            @Override
            public void onConnect() {
                AppLogger.debug("--- terminalSession on connect");
                final ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (activeConnection != null) {
                    sshOptions.setConnectListener(new SshOptions.LibTermiusConnectListener() {
                        // Posts the connected and started events once sshOptions signals its own
                        // connect.
                        @Override
                        public void onConnect() {
                            // The listener removes itself first, so a later connect signal through
                            // sshOptions does not run this body again.
                            sshOptions.setConnectListener(null);
                            // If SessionManager no longer has a terminal session for this id, for
                            // example because a disconnect closed it first, the call is only
                            // logged and no events are posted.
                            if (SessionManager.getInstance().getTerminalSession(sessionId) != null) {
                                SessionLogger.log(mSessionsRaceLogger, TAG, String.format("onConnect session id %d", sessionId));
                                if (isTerminalSession) {
                                    // The notification's OS type comes from the saved host row
                                    // when one is found. A local connection gets android when it
                                    // has no host id or no matching row. No notification is shown
                                    // unless the session reports itself connected.
                                    if (activeConnection.getHostId() != null) {
                                        HostDBModel hostDBModel = AppComponents.getInstance().getHostsDBAdapter().getItemByLocalId(activeConnection.getHostId());
                                        if (terminalSession.isConnected() && hostDBModel != null) {
                                            getNotificationHelper().showNotification(activeConnection, sessionId, hostDBModel.getOsModelType());
                                        } else if (terminalSession.isConnected() && activeConnection.getType() == ConnectionType.local) {
                                            getNotificationHelper().showNotification(activeConnection, sessionId, OsModelTypeMapper.OsModelType.android);
                                        }
                                    } else if (terminalSession.isConnected() && activeConnection.getType() == ConnectionType.local) {
                                        getNotificationHelper().showNotification(activeConnection, sessionId, OsModelTypeMapper.OsModelType.android);
                                    }
                                }
                                // The SessionCreatedListener is told before either EventBus event
                                // is posted.
                                sessionCreatedListener.onSessionConnected(terminalSession);
                                SessionLogger.log(mSessionsRaceLogger, TAG, String.format("after start session id %d", sessionId));
                                EventBus.getInstance().post(new SessionConnectedEvent());
                                EventBus.getInstance().post(new SessionStartedEvent(SessionType.Terminal, activeConnection, terminalSession, sessionId));
                            } else {
                                AppLogger.debug("DisconnectRace useless onConnect call");
                            }
                        }
                    });
                    // For any other connection type, onSuccess is not called from here.
                    if (activeConnection.getType() == ConnectionType.ssh || activeConnection.getType() == ConnectionType.local || activeConnection.getType() == ConnectionType.telnet) {
                        sshOptions.onSuccess();
                    }
                }
            }

            // Tells the listener first, then closes the session. Because of that close, the
            // closed-connection notification is refreshed and history is recorded. It then closes
            // any host-chain session the connection went through.
            @Override
            public void onDisconnect() {
                ActiveConnection connection;
                AppLogger.debug("--- terminalSession on disconnect");
                sessionCreatedListener.onSessionDisconnected(terminalSession);
                int id = sessionId;
                SessionManager sessionManager = SessionManager.getInstance();
                connection = sessionManager.getActiveConnection(id);
                // The active connection was fetched before this close, so its chain id and type
                // can still be checked below.
                closeTerminalSession(sessionId, true);
                if (connection != null && connection.getSafeSshProperties().getHostChainSessionId() != null) {
                    SessionManager.getInstance().closeHostChainSession(connection.getSafeSshProperties().getHostChainSessionId());
                }
                // Only ssh and telnet connections unlock sshOptions; local ones skip this.
                if (connection != null && (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.telnet)) {
                    sshOptions.unlock();
                }
            }

            // The session logger's error message is sent to sshOptions for ssh, local and telnet
            // connections. It is also stored on the active connection, which is marked failed
            // before the session is closed. Finally, onSessionConnectFailed is called with 0.
            @Override
            public void onFailed(Exception ex) {
                AppLogger.debug("--- terminalSession on failed");
                ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);
                if (connection != null) {
                    if (connection.getType() == ConnectionType.ssh || connection.getType() == ConnectionType.local || connection.getType() == ConnectionType.telnet) {
                        sshOptions.onFailed(terminalSession.getSessionLogger().getErrorMessage());
                    }
                    connection.setConnectionStatus(ConnectionStatus.failed);
                    connection.setErrorMessage(terminalSession.getSessionLogger().getErrorMessage());
                }
                closeTerminalSession(sessionId, true);
                sessionCreatedListener.onSessionConnectFailed(0);
            }

            // Skipped for connections that use mosh. It records the detected OS type and success
            // status on the active connection and stops there for Telnet and MOSH transports.
            // Otherwise it may show a notification, saves the OS type to the saved host, then
            // stores the parsed command history and hands it to CommandHistoryRunnable.
            @Override
            public void onMetadataUpdate() {
                AppLogger.debug("--- terminalSession on metadataupdate");
                int id = sessionId;
                SessionManager sessionManager = SessionManager.getInstance();
                ActiveConnection connection = sessionManager.getActiveConnection(id);
                if (connection != null && !connection.getSafeSshProperties().isUseMosh()) {
                    OsType osType = terminalSession.getOsType();
                    connection.setOsModelType(OsModelTypeMapper.map(osType));
                    connection.setConnectionStatus(ConnectionStatus.success);
                    // The transport type is checked after the OS type and status are set, so
                    // telnet and mosh sessions still get those two updates.
                    if (terminalSession.getTransportType() == TransportType.Telnet || terminalSession.getTransportType() == TransportType.MOSH) {
                        return;
                    }
                    if (terminalSession.isConnected() && isTerminalSession) {
                        getNotificationHelper().showNotification(connection, sessionId, OsModelTypeMapper.map(terminalSession.getOsType()));
                    }
                    // Connections with no host id skip the saved-host update and go straight to
                    // history.
                    if (connection.getHostId() != null) {
                        HostDBModel hostDBModel = AppComponents.getInstance().getHostsDBAdapter().getItemByLocalId(connection.getHostId());
                        // A missing host row returns early, so the history commands are not stored
                        // for this session.
                        if (hostDBModel == null) {
                            return;
                        }
                        hostDBModel.setOsModelType(OsModelTypeMapper.map(terminalSession.getOsType()));
                        // Writes the updated OS type back to the saved host.
                        AppComponents.getInstance().getHostsDBAdapter().putItem(hostDBModel);
                    }
                    connection.setHistoryCommands(terminalSession.getHistoryCommands());
                    // History handling runs on a new thread, so the thread that delivered the
                    // metadata callback is not blocked by it.
                    new Thread(new CommandHistoryRunnable(terminalSession.getHistoryCommands())).start();
                }
            }

            // The paused flag is set before the event is posted, so handlers that read the session
            // see the new value; resume below follows the same order.
            @Override
            public void onPause() {
                AppLogger.debug("--- terminalSession on pause");
                terminalSession.setPaused(true);
                EventBus.getInstance().post(new MoshClientSessionTransport.OnPauseResumeMoshEvent());
            }

            @Override
            public void onResume() {
                AppLogger.debug("--- terminalSession on resume");
                terminalSession.setPaused(false);
                EventBus.getInstance().post(new MoshClientSessionTransport.OnPauseResumeMoshEvent());
            }
        });
        terminalSession.connect();
        AppLogger.debug("--- connectLibTermiusTerminalSession last string");
    }

    /**
     * Stores a LastConnectionDbModel built from the connection, refreshes the history state in
     * preferences, then logs a "History" analytics event with the refreshed data. Each close path
     * calls it once for each connection it closes.
     */
    private void createHistoryRecord(ActiveConnection activeConnection) {
        AppComponents.getInstance().getLastConnectionRepository().postItem(new LastConnectionDbModel(activeConnection));
        AppPreferences.getInstance().refreshHistoryState();
        Analytics.getInstance().logEvent("History", AppPreferences.getInstance().getHistoryData());
    }

    /**
     * Configures a TerminalSessionCreator from the session parameters and the connection charset,
     * falling back to UTF-8, then creates the session. If create throws, the error goes to
     * sshOptions (ssh connections only), to the listener as a failure with 0, and to Crashlytics;
     * the session stays null and no connect is tried. It works the same way as the package-private
     * overload below, apart from one debug line.
     */
    private void createLibTermiusTerminalSession(TransportFactory<Transport> transport, @NonNull Integer sessionID, @NonNull SessionParameters sessionParameters, @NonNull Connection connection, boolean isNewSession, SshOptions sshOptions, @NonNull SessionCreatedListener sessionCreatedListener, boolean isShowInfoActivity) {
        TerminalSession session = null;
        TerminalSessionCreator sessionCreator = new TerminalSessionCreator(sessionID, getSessionStorageService(), sessionParameters.getRows(), sessionParameters.getColumns(), sessionParameters.getPixelWidth(), sessionParameters.getPixelHeight(), CharsetUtils.toCharset(sessionParameters.getEncoding()), transport);
        sessionCreator.setCharset(TextUtils.isEmpty(connection.getCharset()) ? "UTF-8" : connection.getCharset());
        sessionCreator.setTransportType(TerminalTransportUtils.toTransportType(sessionParameters.getTransportName().toLowerCase()));
        sessionCreator.setInitialCommand(sessionParameters.getInitialCommand());
        // isNewSession becomes the creator's terminal-session flag and is later passed to the
        // connect step as isTerminalSession.
        sessionCreator.setTerminalSession(isNewSession);
        try {
            session = sessionCreator.create();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (connection.getType() == ConnectionType.ssh) {
                sshOptions.onFailed(getSessionStorageService().getString(R.string.failed_on_create_terminal_session));
            }
            sessionCreatedListener.onSessionConnectFailed(0);
            Crashlytics.logException(ex);
        }
        // Connect runs only if creation succeeded; a failure has already been reported above.
        if (session != null) {
            AppLogger.debug("--- ready to create session");
            connectLibTermiusTerminalSession(sessionParameters, sessionID, sessionCreatedListener, isNewSession, isShowInfoActivity, sshOptions, session);
        }
    }

    /**
     * Same creation and connect steps as the private method above; the mosh path calls this one
     * once the server's port and key are known.
     */
    final void createTerminalSession(TransportFactory<Transport> transport, @NonNull Integer sessionID, @NonNull SessionParameters sessionParameters, @NonNull Connection connection, boolean isNewSession, SshOptions sshOptions, @NonNull SessionCreatedListener sessionCreatedListener, boolean isShowInfoActivity) {
        TerminalSession session = null;
        TerminalSessionCreator sessionCreator = new TerminalSessionCreator(sessionID, getSessionStorageService(), sessionParameters.getRows(), sessionParameters.getColumns(), sessionParameters.getPixelWidth(), sessionParameters.getPixelHeight(), CharsetUtils.toCharset(sessionParameters.getEncoding()), transport);
        sessionCreator.setCharset(TextUtils.isEmpty(connection.getCharset()) ? "UTF-8" : connection.getCharset());
        sessionCreator.setTransportType(TerminalTransportUtils.toTransportType(sessionParameters.getTransportName().toLowerCase()));
        sessionCreator.setInitialCommand(sessionParameters.getInitialCommand());
        sessionCreator.setTerminalSession(isNewSession);
        try {
            session = sessionCreator.create();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (connection.getType() == ConnectionType.ssh) {
                sshOptions.onFailed(getSessionStorageService().getString(R.string.failed_on_create_terminal_session));
            }
            sessionCreatedListener.onSessionConnectFailed(0);
            Crashlytics.logException(ex);
        }
        if (session != null) {
            connectLibTermiusTerminalSession(sessionParameters, sessionID, sessionCreatedListener, isNewSession, isShowInfoActivity, sshOptions, session);
        }
    }

    /**
     * Removes the holder for sessionID, narrowed from long to int, and logs the removal when a
     * race logger is set. sendMessage controls the closed-connection notification update, while
     * notifyConnectionsChanged runs in every case.
     */
    private void deleteTerminalSession(long sessionID, boolean sendMessage) {
        getSessionArray().delete((int) sessionID);
        if (this.mSessionsRaceLogger != null) {
            SessionLogger.log(this.mSessionsRaceLogger, TAG, String.format("delete session id %d in %s", sessionID, SessionManager.getInstance().describeStorageService()));
        }
        if (sendMessage) {
            getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
        notifyConnectionsChanged();
    }

    /**
     * Turns the SSH environment-variable JSON object into a map; for example, {"LANG":"C"} gives
     * one entry, LANG to C. Gson returns null for a null or empty string, which is mapped to an
     * empty map, and malformed JSON is reported to Crashlytics and also gives an empty map.
     */
    @NonNull
    private Map<String, String> getEnvVariablesMap(SshProperties sshProperties) {
        Type type = new TypeToken<Map<String, String>>() {
        }.getType();
        String envVariables = sshProperties.getEnvironmentVariables();
        try {
            Gson gson = new Gson();
            Map<String, String> map = gson.fromJson(envVariables, type);
            return map != null ? map : new HashMap<>();
        } catch (com.google.gson.JsonSyntaxException e) {
            Crashlytics.logException(e);
            return new HashMap<>();
        }
    }

    /**
     * Drops every holder without disconnecting anything; closeAllTerminalSessions disconnects each
     * session before it calls this.
     */
    private void removeAllTerminalSessions() {
        SessionLogger.log(this.mSessionsRaceLogger, TAG, "clear sessions list");
        getSessionArray().clear();
        getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        notifyConnectionsChanged();
    }

    /**
     * Closes every session whose active connection is neither local nor mosh. It does nothing on
     * an empty array, and any exception thrown along the way is printed and swallowed.
     */
    public void closeAllRemoteTerminalSessions() {
        try {
            if (getSessionArray().size() != 0) {
                // Ids are collected here and removed after the loop, because removing entries
                // inside the keyAt loop would shift the indexes still to be visited.
                List<Integer> idsList = new ArrayList<>(getSessionArray().size());
                for (int index = 0; index < getSessionArray().size(); index++) {
                    int id = getSessionArray().keyAt(index);
                    TerminalSession session = getSessionArray().get(id).getTerminalSession();
                    ActiveConnection activeConnection = getSessionArray().get(id).getActiveConnection();
                    // Local shells, mosh sessions and holders without an active connection stay
                    // open and remain in the array.
                    if (activeConnection != null && activeConnection.getType() != ConnectionType.local && !activeConnection.getSafeSshProperties().isUseMosh()) {
                        if (session != null) session.disconnect();
                        createHistoryRecord(activeConnection);
                        getNotificationHelper().showNotification(activeConnection, id);
                        idsList.add(id);
                    }
                }
                // Removal also covers ids whose holder had no TerminalSession; those connections
                // got history and a notification but had nothing to disconnect.
                for (Integer id : idsList) {
                    getSessionArray().remove(id);
                }
                getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
                notifyConnectionsChanged();
                EventBus.getInstance().post(new ConnectionCanceledEvent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects every session, records history and shows a notification for each holder with an
     * active connection, then clears the array and starts sending history. An empty array does
     * nothing, not even the cancel event.
     */
    public void closeAllTerminalSessions() {
        try {
            if (getSessionArray().size() != 0) {
                // Nothing is removed inside this loop, so index-based keyAt stays valid until the
                // clear below.
                for (int index = 0; index < getSessionArray().size(); index++) {
                    int id = getSessionArray().keyAt(index);
                    TerminalSession session = getSessionArray().get(id).getTerminalSession();
                    ActiveConnection activeConnection = getSessionArray().get(id).getActiveConnection();
                    if (session != null) session.disconnect();
                    if (activeConnection != null) {
                        createHistoryRecord(activeConnection);
                        getNotificationHelper().showNotification(activeConnection, id);
                    }
                }
                EventBus.getInstance().post(new ConnectionCanceledEvent());
                // The clear runs after the loop and after ConnectionCanceledEvent is posted.
                removeAllTerminalSessions();
                AppComponents.getInstance().getHistoryRepository().startHistorySend();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for an id that is not in the array. Otherwise it records history, posts the
     * cancel event and shows the notification, then disconnects and posts SessionStateEvent and
     * starts the history send. After that it closes any host-chain session and finally deletes the
     * entry.
     */
    public void closeTerminalSession(int sessionID, boolean sendMessage) {
        TerminalConnectionHolder holder = getSessionArray().get(sessionID);
        if (holder != null) {
            TerminalSession session = holder.getTerminalSession();
            ActiveConnection activeConnection = holder.getActiveConnection();
            if (activeConnection != null) {
                createHistoryRecord(activeConnection);
                EventBus.getInstance().post(new ConnectionCanceledEvent());
                getNotificationHelper().showNotification(activeConnection, sessionID);
            }
            // If disconnect throws, the state event and history send are skipped, but the chain
            // close and deletion below still run.
            if (session != null) {
                try {
                    session.disconnect();
                    AppLogger.debug("--- Post Event SessionDisconnected");
                    EventBus.getInstance().post(new SessionStateEvent(SessionType.Terminal, sessionID));
                    AppComponents.getInstance().getHistoryRepository().startHistorySend();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // With no TerminalSession, the state event is still posted, so listeners hear
                // about the close either way.
                EventBus.getInstance().post(new SessionStateEvent(SessionType.Terminal, sessionID));
            }
            if (activeConnection != null && activeConnection.getSafeSshProperties().getHostChainSessionId() != null) {
                SessionManager.getInstance().closeHostChainSession(activeConnection.getSafeSshProperties().getHostChainSessionId());
            }
            // Deletion comes last, after every step above that needs the holder's data.
            deleteTerminalSession(sessionID, sendMessage);
        }
    }

    /**
     * Closes every session whose active connection's host id equals connection.getId(), then
     * refreshes the closed-connection notification one more time after the closes.
     */
    public void closeTerminalSession(Connection connection) {
        // Matches are gathered first, because each close deletes an array entry and would break
        // the index loop.
        List<ActiveConnection> connectionsList = new ArrayList<>(getSessionArray().size());
        for (int index = 0; index < getSessionArray().size(); index++) {
            int id = getSessionArray().keyAt(index);
            ActiveConnection activeConnection = getSessionArray().get(id).getActiveConnection();
            if (activeConnection != null && activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                connectionsList.add(activeConnection);
            }
        }
        for (ActiveConnection activeConnection : connectionsList) {
            // Each active connection's id is used as its session id, narrowed to int.
            closeTerminalSession((int) activeConnection.getId(), true);
        }
        getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
    }

    /**
     * Public entry point for opening a terminal session. It builds a result listener whose
     * callbacks usually re-enter this method with an adjusted connection and the same sessionID,
     * then creates SshOptions around it. It then picks a transport for the connection type, or
     * stops early to prompt the user, and passes the transport to the create step.
     */
    public void createTerminalSession(@NonNull final Connection connection, @NonNull final SessionParameters sessionParameters, @NonNull final Integer sessionID, @NonNull final SessionCreatedListener sessionCreatedListener, final boolean isTerminalSession, final boolean isShowInfoActivity) {
        SshOptions.LibTermiusResultListener connectResultListener = new SshOptions.LibTermiusResultListener() {
            // Marks the connection canceled, reports failure with 0, closes the session and posts
            // the cancel event. The session is looked up before the close so its state listener
            // can still be detached afterwards.
            @Override
            public void onCancel() {
                SessionManager sessionManager = SessionManager.getInstance();
                ActiveConnection activeConnection = sessionManager.getActiveConnection(sessionID);
                if (activeConnection != null) {
                    activeConnection.setConnectionStatus(ConnectionStatus.canceled);
                }
                TerminalSession session = SessionManager.getInstance().getTerminalSession(sessionID);
                sessionCreatedListener.onSessionConnectFailed(0);
                closeTerminalSession(sessionID, true);
                EventBus.getInstance().post(new ConnectionCanceledEvent());
                if (session != null) {
                    session.setOnSessionStateChangedListener(null);
                }
            }

            @Override
            public void onChainConnected(Integer sessionId, int localPort) {
                ActiveConnection cloneConnection = new ActiveConnection(connection.cloneConnection());
                cloneConnection.getSafeSshProperties().setHostChainSessionId(sessionId);
                cloneConnection.setHost("127.0.0.1");
                cloneConnection.getSafeSshProperties().setPort(localPort);
                getSessionStorageService().updateActiveConnection(sessionID, cloneConnection);
                createTerminalSession(cloneConnection, sessionParameters, sessionID, sessionCreatedListener, isTerminalSession, isShowInfoActivity);
            }

            // The original connection is changed in place and then cast to ActiveConnection, so
            // this path needs the caller to have passed an ActiveConnection.
            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean isUseMosh) {
                updateConnectionByType(connection, connectionType, isUseMosh);
                getSessionStorageService().updateActiveConnection(sessionID, (ActiveConnection) connection);
                createTerminalSession(connection, sessionParameters, sessionID, sessionCreatedListener, isTerminalSession, isShowInfoActivity);
            }

            // Retries under a new id that SessionManager allocates from oldId and the connection,
            // instead of reusing sessionID.
            @Override
            public void onRetry(Integer oldId) {
                int id = SessionManager.getInstance().allocateTerminalSessionId(oldId, connection);
                if (connection != null) {
                    AppLogger.debug("--- retry createSession");
                    createTerminalSession(connection, sessionParameters, id, sessionCreatedListener, isTerminalSession, isShowInfoActivity);
                    return;
                }
                AppLogger.debug("--- retry onCancel");
                onCancel();
            }

            // The chosen identity goes onto a clone, which replaces the stored active connection
            // before the retry.
            @Override
            public void onSetIdentity(Identity identity) {
                ActiveConnection cloneConnection = new ActiveConnection(getClonedConnection(identity, connection));
                getSessionStorageService().updateActiveConnection(sessionID, cloneConnection);
                createTerminalSession(cloneConnection, sessionParameters, sessionID, sessionCreatedListener, isTerminalSession, isShowInfoActivity);
            }

            // The passphrase is set on the clone's SSH key, so this path needs the connection to
            // have a key.
            @Override
            public void onSetPassphrase(String passphrase) {
                ActiveConnection cloneConnection = new ActiveConnection(connection.cloneConnection());
                cloneConnection.getSafeSshProperties().getSshKey().setPassphrase(passphrase);
                getSessionStorageService().updateActiveConnection(sessionID, cloneConnection);
                createTerminalSession(cloneConnection, sessionParameters, sessionID, sessionCreatedListener, isTerminalSession, isShowInfoActivity);
            }
        };
        // The options object is shared by every prompt, result and failure report for this
        // attempt.
        SshOptions sshOptions = new SshOptions(getSessionStorageService(), connection, connectResultListener, getInfoActivityController(), sessionID, isTerminalSession, isShowInfoActivity);
        if (isShowInfoActivity) {
            sshOptions.showConnectionLogs();
        }
        AppLogger.debug("--- type of connection: %s", connection.getType());
        TransportFactory sessionTransport;
        // Each case either returns after starting a prompt or validation failure, or breaks with
        // sessionTransport set for the create step at the end.
        switch (connection.getType()) {
            // With no known type, the user is asked to pick one, and the answer returns through
            // onConnectionTypeSelected.
            case none:
            case both_ssh_telnet:
                sshOptions.onPromptConnectionType();
                return;
            case ssh:
                // A connection that fails validation returns without creating a session.
                if (validateLibTermiusConnection(connection, sshOptions)) {
                    // Proxy options go onto sshOptions before the mosh check, so the mosh exec
                    // path also gets them.
                    Proxy proxy = connection.getSafeSshProperties().getProxy();
                    if (proxy != null) {
                        sshOptions.setProxyOptions(proxy.toProxyOptions());
                    }
                    Identity identity = connection.getSshProperties().getIdentity();
                    // The mosh path returns here and never builds the shell transport below.
                    if (connection.getSafeSshProperties().isUseMosh()) {
                        connectExecSession(connection, sessionParameters, sessionID, sessionCreatedListener, isTerminalSession, isShowInfoActivity, sshOptions);
                        return;
                    }
                    // The shell transport targets the connection URI with the SSH identity and is
                    // configured step by step below.
                    ShellTransportCreator shellTransportCreator = new ShellTransportCreator(connection.getUri(), identity);
                    shellTransportCreator.setEnvVariables(getEnvVariablesMap(connection.getSshProperties()));
                    shellTransportCreator.setAllowMetaData(sessionParameters.canGetOsType(), sessionParameters.canParseHistory());
                    shellTransportCreator.setCompressionLevel(sessionParameters.getCompressionLevel());
                    shellTransportCreator.setCanGetOsType(sessionParameters.canGetOsType());
                    shellTransportCreator.setCanParseHistory(sessionParameters.canParseHistory());
                    sshOptions.setOnSessionCreatedListener(sessionCreatedListener);
                    shellTransportCreator.setSshOptions(sshOptions);
                    PtyOptions ptyOptions = new PtyOptions(sessionParameters.getTransportName(), sessionParameters.getColumns(), sessionParameters.getRows());
                    shellTransportCreator.setPtyOptions(ptyOptions);
                    // With the agent disabled, the shell creator is used without agent options;
                    // otherwise AgentOptions is attached, and it can load the host's key and ask
                    // before signing.
                    if (!AppPreferences.getInstance().isSshAgentEnabled()) {
                        sessionTransport = shellTransportCreator;
                    } else {
                        AgentOptions agentOptions = new AgentOptions(connection.getSafeSshProperties().isUseAgentForwarding(), getSessionStorageService().getSshAgentStorage()) {
                            // Runs when the agent finishes starting; the key is added only when
                            // the agent is running.
                            @Override
                            public void onComplete(boolean isRunning) {
                                AppLogger.debug("---Agent onComplete isRunning=" + isRunning);
                                // A stopped agent leaves its storage unchanged.
                                if (isRunning) {
                                    SshKeyDBModel key = connection.getSafeSshProperties().getSshKey();
                                    // Only keys that are unencrypted or that the stored passphrase opens go to the agent
                                    if (key != null && (!Keygen.checkPrivateKeyEncrypted(key.getPrivateKey()) || Keygen.checkPrivateKeyEncryptedWithPassword(key.getPrivateKey(), key.getPassphrase()))) {
                                        getSessionStorageService().getSshAgentStorage().addKey(key.getPublicKey(), key.getPrivateKey(), key.getPassphrase());
                                    }
                                }
                            }

                            // The agent request stays pending until the user answers the yes/no
                            // prompt.
                            @Override
                            public void onPrompt(SshAgentPromptRequest request) {
                                AppLogger.debug("---Agent onPrompt type=" + request.getRequestType());
                                // The forwarded key signs only once the user allows it
                                sshOptions.onPromptYesNo(getSessionStorageService().getString(R.string.prompt_agent_sign, connection.getHost()), new PromptAcceptor() {
                                    @Override
                                    public void accept() {
                                        request.accept();
                                    }

                                    @Override
                                    public void decline() {
                                        request.cancel();
                                    }
                                });
                            }
                        };
                        shellTransportCreator.setAgentOptions(agentOptions);
                    }
                    shellTransportCreator.setKeepAliveMaxCount(sessionParameters.getKeepAliveMaxCount());
                    shellTransportCreator.setTimeout(sessionParameters.getTimeout());
                    String charset = connection.getSshProperties().getCharset();
                    if (TextUtils.isEmpty(charset)) {
                        charset = "UTF-8";
                    }
                    shellTransportCreator.setCharset(charset);
                    shellTransportCreator.setKeepAliveIntervalSeconds(sessionParameters.getKeepAliveIntervalSeconds());
                    shellTransportCreator.setProxy(connection.getSafeSshProperties().getProxy());
                    // Outside a chain, with no chain session id, a configured host chain with at
                    // least one host triggers the chain prompt and returns; the chain result comes
                    // back through onChainConnected.
                    if (connection.getSafeSshProperties().getHostChainSessionId() == null) {
                        ChainingHost host = AppComponents.getInstance().getChainHostsDBAdapter().getChainHostAppModelByConfigId(connection.getSshProperties().getDbId());
                        if (host != null && !host.getHostList().isEmpty()) {
                            sshOptions.onPromptHostChain(host);
                            return;
                        }
                        // No chain is configured, or its host list is empty, so the plain shell
                        // transport is used.
                        sessionTransport = shellTransportCreator;
                        break;
                    } else {
                        // Already inside a chain, so the shell transport is used directly.
                        sessionTransport = shellTransportCreator;
                        break;
                    }
                } else {
                    AppLogger.debug("--- Connection is invalidate");
                    return;
                }
            case local:
                // A local shell needs only the local path and a charset, with UTF-8 as the
                // fallback.
                String localCharset = connection.getLocalProperties().getCharset();
                if (TextUtils.isEmpty(localCharset)) {
                    localCharset = "UTF-8";
                }
                sessionTransport = new LocalTransportCreator(connection.getLocalProperties().getLocalPath(), localCharset);
                break;
            case telnet:
                // Telnet uses the telnet properties' charset, falling back to UTF-8, and optional
                // identity credentials.
                TelnetProperties telnetProperties = connection.getSafeTelnetProperties();
                String telnetCharset = telnetProperties.getCharset();
                if (TextUtils.isEmpty(telnetCharset)) {
                    telnetCharset = "UTF-8";
                }
                Identity telnetIdentity = telnetProperties.getIdentity();
                String username = null;
                String password = null;
                // Username and password each stay null when there is no identity or the value is
                // empty.
                if (telnetIdentity != null && !TextUtils.isEmpty(telnetIdentity.getUsername())) {
                    username = telnetIdentity.getUsername();
                }
                if (telnetIdentity != null && !TextUtils.isEmpty(telnetIdentity.getPassword())) {
                    password = telnetIdentity.getPassword();
                }
                // The lowercased transport name is passed along with the credentials, host and
                // port.
                TelnetOptions telnetOptions = new TelnetOptions(username, password, connection.getHost(), telnetProperties.getPort(), sessionParameters.getTransportName().toLowerCase());
                sessionTransport = new TelnetTransportCreator(telnetOptions, telnetCharset);
                break;
            // For any other connection type the transport is null and still reaches the create
            // step.
            default:
                sessionTransport = null;
                break;
        }
        // Every case that breaks reaches this point with its transport; the returning cases never
        // get here.
        createLibTermiusTerminalSession(sessionTransport, sessionID, sessionParameters, connection, isTerminalSession, sshOptions, sessionCreatedListener, isShowInfoActivity);
    }

    /**
     * Returns a new list of the active connections in array key order, leaving out holders that
     * have none.
     */
    public List<ActiveConnection> getActiveTerminalConnection() {
        List<ActiveConnection> activeConnectionList = new ArrayList<>(getSessionArray().size());
        for (int index = 0; index < getSessionArray().size(); index++) {
            int id = getSessionArray().keyAt(index);
            ActiveConnection activeConnection = getSessionArray().get(id).getActiveConnection();
            if (activeConnection != null) {
                activeConnectionList.add(activeConnection);
            }
        }
        return activeConnectionList;
    }

    public List<Integer> getTerminalSessionIds() {
        // SparseArray keeps its keys sorted, so the ids come back in ascending order.
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < getSessionArray().size(); i++) {
            ids.add(getSessionArray().keyAt(i));
        }
        return ids;
    }

    /**
     * Stores the caller's builder by reference; it is the buffer passed to SessionLogger.log
     * throughout this class.
     */
    public void setSessionsRaceLogger(StringBuilder sessionsRaceLogger) {
        this.mSessionsRaceLogger = sessionsRaceLogger;
    }
}
