/*
 * Opens a short-lived SSH exec session for a connection and uses it to gather host metadata.
 * createExecSession builds SshOptions with a listener whose identity, passphrase and retry
 * callbacks call createExecSession again with an updated connection. It then checks the connection
 * type and validity, chains ExecTransportCreator into ExecSessionCreator, and passes the new
 * session to connectExecSession. connectExecSession wires up log forwarding and state callbacks
 * before connecting. When metadata arrives, the callback stores the OS type on the host record and
 * the history on the connection, then disconnects the session.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.sessions.base.listeners.state.SessionStateListener;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.connection.ConnectionCanceledEvent;
import com.server.auditor.ssh.client.fragments.connection.ConnectionStatus;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.ostype.OsModelTypeMapper;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.sessions.events.LogMessageEvent;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;
import com.server.auditor.ssh.client.ssh.terminal.history.CommandHistoryRunnable;
import com.server.auditor.ssh.client.utils.EventBus;

public class ExecSessionHelper extends SessionHelper<ExecSession> {


    public ExecSessionHelper(SessionStorageService sessionStorageService,
                             LibTermiusInfoActivityController infoActivityController,
                             SessionHelperDependency sessionHelperDependency,
                             SparseArray<ExecSession> execSessionCollection) {
        super(sessionStorageService, infoActivityController, sessionHelperDependency, execSessionCollection);
    }

    public void createExecSession(@NonNull Connection connection,
                                  @NonNull ExecCommand execCommand,
                                  int sessionIdx,
                                  SessionCreatedListener sessionCreatedListener,
                                  ExecCallback parameters,
                                  boolean showLogs) {

        // The SshOptions flow uses these callbacks to resume creation once the user has supplied
        // missing input or cancelled.
        SshOptions.LibTermiusResultListener resultListener = new SshOptions.LibTermiusResultListener() {

            @Override
            public void onSetIdentity(Identity identity) {
                // The updated connection replaces the stored active connection at sessionIdx
                // before the retry, so later lookups by that index see the new identity.
                ActiveConnection updatedConnection = new ActiveConnection(getClonedConnection(identity, connection));
                final SessionStorageService sessionStorageService = getSessionStorageService();
                sessionStorageService.updateActiveConnection(sessionIdx, updatedConnection);
                createExecSession(updatedConnection, execCommand, sessionIdx, sessionCreatedListener, parameters, showLogs);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                // The passphrase is set on a clone's key, not on the caller's connection, and then
                // creation restarts with that clone.
                ActiveConnection updatedConnection = new ActiveConnection(connection.cloneConnection());
                updatedConnection.getSafeSshProperties().getSshKey().setPassphrase(passphrase);
                final SessionStorageService sessionStorageService = getSessionStorageService();
                sessionStorageService.updateActiveConnection(sessionIdx, updatedConnection);
                createExecSession(updatedConnection, execCommand, sessionIdx, sessionCreatedListener, parameters, showLogs);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean isUseMosh) {

            }

            @Override
            public void onRetry(Integer failedSessionId) {
                // The retry uses the connection captured by this call, along with the same
                // command, listener and flags.
                createExecSession(connection, execCommand, sessionIdx, sessionCreatedListener, parameters, showLogs);
            }

            @Override
            public void onCancel() {
                // The session is closed only if an active connection is still registered at this
                // index.
                ActiveConnection activeConnection = SessionManager.getInstance().getActiveConnection(sessionIdx);
                if (activeConnection != null) {
                    activeConnection.setConnectionStatus(ConnectionStatus.canceled);
                    getSessionStorageService().getTerminalSessionHelper()
                            .closeTerminalSession(sessionIdx, true);

                }
                // The cancel event is posted whether or not an active connection was found.
                EventBus.getInstance().post(new ConnectionCanceledEvent());

            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int localPort) {

            }
        };

        // One SshOptions object serves this whole attempt: it prompts, reports failure or success,
        // and is unlocked on disconnect.
        SshOptions sshOptions = new SshOptions(
                getSessionStorageService(),
                connection,
                resultListener,
                getInfoActivityController(),
                sessionIdx,
                false,
                showLogs
        );

        if (showLogs) {
            sshOptions.showConnectionLogs();
        }

        // Connections whose type is unset or ambiguous stop here after the type prompt.
        switch (connection.getType()) {
            case none:
            case both_ssh_telnet:
                sshOptions.onPromptConnectionType();
                return;
        }

        // Exec sessions are only created for ssh connections
        if (connection.getType() != ConnectionType.ssh) {
            return;
        }
        // Invalid connections end the attempt here.
        if (!validateLibTermiusConnection(connection, sshOptions)) {
            return;
        }
        Identity identity = connection.getSshProperties().getIdentity();
        ExecTransportCreator transportCreator =
                new ExecTransportCreator(connection.getUri(), identity, execCommand, sshOptions);
        transportCreator.setProxy(connection.getSafeSshProperties().getProxy());
        // The OS and history flags from the caller decide which metadata the transport will
        // request after the command runs.
        transportCreator.setAllowMetaData(parameters.isOsDetectionAllowed(), parameters.isHistoryParsingAllowed());
        ExecSessionCreator sessionCreator =
                new ExecSessionCreator(getSessionStorageService(), transportCreator);

        ExecSession result = null;

        try {
            // create() can throw, for example while building the transport; in that case result
            // stays null and the failure is reported with session id 0.
            result = sessionCreator.create();
        } catch (Exception e) {
            if (connection.getType() == ConnectionType.ssh) {
                sshOptions.onFailed(getSessionStorageService().
                        getString(R.string.failed_on_create_terminal_session));
            }
            if (sessionCreatedListener != null) {
                sessionCreatedListener.onSessionConnectFailed(0);
            }
            Crashlytics.logException(e);
        }

        // A session is connected only when creation succeeded.
        if (result != null) {
            connectExecSession(connection, sessionCreatedListener, showLogs, sshOptions, result);
        }
    }

    private void connectExecSession(@NonNull Connection connection, SessionCreatedListener sessionCreatedListener, boolean showLogs,
                                    SshOptions sshOptions, ExecSession result) {
        if (showLogs) {
            // Log lines may arrive on a background thread, so each one is posted to the main
            // looper before it goes on the EventBus.
            result.getSessionLogger().setLogLineListener(dataPair -> new Handler(Looper.getMainLooper()).post(() -> {
                LogMessageEvent event = new LogMessageEvent(dataPair.second);
                EventBus.getInstance().post(event);
            }));
        }
        // The listener is attached before connect() at the end of this method, so no early state
        // change is missed.
        result.setOnSessionStateChangedListener(new SessionStateListener() {

            @Override
            public void onFailed(Exception exception) {
                // createExecSession calls this only for ssh connections, so this check passes on
                // that path.
                if (connection.getType() == ConnectionType.ssh ||
                        connection.getType() == ConnectionType.local ||
                        connection.getType() == ConnectionType.telnet) {
                    sshOptions.onFailed(result.getSessionLogger().getLog());
                }
                if (sessionCreatedListener != null) {
                    sessionCreatedListener.onSessionConnectFailed(0);
                }
            }

            @Override
            public void onConnect() {
                if (connection.getType() == ConnectionType.ssh ||
                        connection.getType() == ConnectionType.local ||
                        connection.getType() == ConnectionType.telnet) {
                    sshOptions.onSuccess();
                }
                if (sessionCreatedListener != null) {
                    sessionCreatedListener.onSessionConnected(result);
                }
            }

            @Override
            public void onDisconnect() {
                if (connection.getType() == ConnectionType.ssh ||
                        connection.getType() == ConnectionType.telnet) {
                    // Releases the SshOptions for ssh and telnet connections.
                    sshOptions.unlock();
                }
                if (sessionCreatedListener != null) {
                    sessionCreatedListener.onSessionDisconnected(result);
                }
            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onMetadataUpdate() {
                final Long hostId = connection.getHostId();
                // Only saved hosts, which have a positive local id, have a database record to
                // update.
                if (hostId != null && hostId > 0) {
                    HostDBModel host = AppComponents.getInstance().getHostsDBAdapter().getItemByLocalId(hostId);
                    // The host may have been deleted while the metadata was fetched
                    if (host != null) {
                        // The OS type the session detected is mapped to the host's model type and
                        // saved.
                        host.setOsModelType(OsModelTypeMapper.map(result.getOSType()));
                        AppComponents.getInstance().getHostsDBAdapter().putItem(host);
                    }

                    // Only an ActiveConnection can hold the parsed history, and only that case
                    // starts the history work.
                    if (connection instanceof ActiveConnection) {
                        ((ActiveConnection) connection).setHistoryCommands(result.getHistoryCommands());
                        // The history is handed to its own thread so this callback does not wait
                        // on it.
                        final Thread thread = new Thread(new CommandHistoryRunnable(result.getHistoryCommands()));
                        thread.start();
                    }
                }

                try {
                    // The session exists only to collect metadata, so it is closed once metadata
                    // arrives; a failure on close is logged and not rethrown.
                    result.disconnect();
                } catch (Exception ignore) {
                    Crashlytics.logException(ignore);
                }
            }
        });
        result.connect();
    }

}
