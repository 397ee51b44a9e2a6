/*
 * Creates, connects and closes SFTP file-system sessions, which the inherited helper keeps in a
 * SparseArray keyed by int id. createSftpSession builds SshOptions around a result listener. Most
 * of that listener's callbacks call createSftpSession again with an updated connection: a new
 * identity, a passphrase, or a host chain's local port. Once the connection passes validation and
 * no host-chain prompt is needed, a FileSystemSession is created and handed to connectSFTPSession.
 * That method routes connect, disconnect and failure events to SshOptions, SessionManager, the
 * EventBus and the caller's listener. The close methods disconnect sessions, drop them from the
 * array and refresh the SFTP notification.
 */
package com.valmenex.termius.libtermius.wrappers.sftp;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.sessions.base.listeners.state.SessionStateListener;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.transport.ssh.settings.compression.CompressionLevel;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.SessionHelper;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.sessions.events.SessionClosedEvent;
import com.server.auditor.ssh.client.sessions.storage.notifications.NotificationType;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.HostAddressUtils;

import java.util.ArrayList;
import java.util.List;

public class SftpSessionHelper extends SessionHelper<FileSystemSession> {

    public SftpSessionHelper(SessionStorageService sessionStorageService,
                             LibTermiusInfoActivityController infoActivityController, SessionHelperDependency dependency,
                             SparseArray<FileSystemSession> sessionArray) {
        super(sessionStorageService, infoActivityController, dependency, sessionArray);
    }

    /**
     * Disconnects sessions in ascending key order, then clears the array and posts one stop
     * notification. One try wraps everything, so an exception from any disconnect ends the loop
     * and skips both the clear and the notification. An empty array does nothing.
     */
    public void closeAllSftpSessions() {
        try {
            if (getSessionArray().size() != 0) {
                for (int i = 0; i < getSessionArray().size(); i++) {
                    int id = getSessionArray().keyAt(i);
                    getSessionArray().get(id).disconnect();
                }
                getSessionArray().clear();
                getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless the id is in this helper's array. The session that gets disconnected is
     * fetched from SessionManager under the same id, narrowed to int. A failing disconnect is only
     * printed, and the entry is still removed.
     */
    public void closeSftpSession(final long id, boolean bUpdateNotification) {
        if (getSessionArray().get((int) id) != null) {
            FileSystemSession session = SessionManager.getInstance().getFileSystemSession((int) id);
            try {
                session.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            getSessionArray().remove((int) id);
            if (bUpdateNotification) {
                getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
            }
        }
    }

    /**
     * Returns a new list of keys in the SparseArray's ascending key order, or an empty list when
     * there are no sessions.
     */
    public List<Integer> getSftpSessionIds() {
        List<Integer> sessionsIds = new ArrayList<>();
        for (int i = 0; i < getSessionArray().size(); i++) {
            sessionsIds.add(getSessionArray().keyAt(i));
        }
        return sessionsIds;
    }

    /**
     * The state listener is registered before connect() so that every state change raised by the
     * connection attempt reaches it.
     */
    private void connectSFTPSession(
            final Connection connection,
            final SessionCreatedListener listener,
            final SshOptions options,
            final FileSystemSession session
    ) {
        session.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onConnect() {
                options.onSuccess();
                listener.onSessionConnected(session);
            }

            @Override
            public void onResume() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onDisconnect() {
                // Closes the session through SessionManager and also closes the host-chain session
                // when this connection was routed through one. It then posts the closed event,
                // unlocks the options and tells the caller.
                SessionManager.getInstance().closeSession(connection.getId(), true);
                if (connection.getSafeSshProperties().getHostChainSessionId() != null) {
                    SessionManager.getInstance().closeHostChainSession(connection.getSafeSshProperties().getHostChainSessionId());
                }
                EventBus.getInstance().post(new SessionClosedEvent(SessionType.FileSystem, (int) connection.getId()));
                options.unlock();
                listener.onSessionDisconnected(session);
            }

            @Override
            public void onFailed(Exception e) {
                // Unlike onDisconnect, this path leaves any host-chain session open. It passes the
                // session's log to options.onFailed and reports code 1 to the caller.
                SessionManager.getInstance().closeSession(connection.getId(), true);
                EventBus.getInstance().post(new SessionClosedEvent(SessionType.FileSystem, (int) connection.getId()));
                options.onFailed(session.getSessionLogger().getLog());
                listener.onSessionConnectFailed(1);
            }

            @Override
            public void onMetadataUpdate() {

            }
        });
        session.connect();
    }

    /**
     * Each call builds fresh SshOptions for the given connection. The identity, passphrase, chain
     * and retry callbacks loop back here, so one id may go through several passes before a session
     * is created.
     */
    public void createSftpSession(final Connection connection, final int id, final SessionCreatedListener listener) {
        SshOptions.LibTermiusResultListener resultListener
                = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onSetIdentity(Identity identity) {
                Connection cloneConnection = getClonedConnection(identity, connection);
                createSftpSession(cloneConnection, id, listener);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                // The passphrase is set on a clone of the connection. The clone is stored as the
                // active connection for this id, so later lookups for the id see the key with its
                // passphrase.
                ActiveConnection newConnection = new ActiveConnection(connection.cloneConnection());
                newConnection.getSafeSshProperties().getSshKey().setPassphrase(passphrase);
                getSessionStorageService().updateActiveConnection(id, newConnection);
                createSftpSession(newConnection, id, listener);
            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int localPort) {
                // Reconnect through the local port opened by the host chain
                ActiveConnection activeConnection = new ActiveConnection(connection.cloneConnection());
                activeConnection.getSafeSshProperties().setHostChainSessionId(hostChainSessionId);
                activeConnection.setHost("127.0.0.1");
                activeConnection.getSafeSshProperties().setPort(localPort);
                getSessionStorageService().updateActiveConnection(id, activeConnection);
                createSftpSession(activeConnection, id, listener);
            }

            @Override
            public void onRetry(Integer failedSessionId) {
                // failedSessionId is not used; the same connection is simply tried again.
                createSftpSession(connection, id, listener);
            }

            @Override
            public void onCancel() {
                // The caller is notified before the session is closed. The session's state
                // listener is cleared afterwards so it sends no further callbacks; the lookup may
                // return null, hence the check.
                FileSystemSession session = SessionManager.getInstance().getFileSystemSession(id);
                listener.onSessionDisconnected(session);
                closeSftpSession(id, true);
                if (session != null) {
                    session.setOnSessionStateChangedListener(null);
                }
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType connectionType, boolean isUseMosh) {
            }
        };

        SshOptions options = new SshOptions(getSessionStorageService(), connection, resultListener, getInfoActivityController(), id, false, false);
        // Stops here when validation fails, so no transport or session is created.
        if (!validateLibTermiusConnection(connection, options)) return;

        SftpTransportCreator transportCreator = new SftpTransportCreator(
                HostAddressUtils.buildAddress(connection.getSafeSshProperties().getUser(),
                        connection.getHost(), connection.getSafeSshProperties().getPort()),
                connection.getSafeSshProperties().getIdentity()
        );
        transportCreator.setSshOptions(options);
        try {
            // Reads the preference "compression_level_new", which defaults to "0", as an index. A
            // non-numeric value throws NumberFormatException, which is swallowed, and the creator
            // then keeps whatever compression level it already has.
            transportCreator.setCompressionLevel(CompressionLevel.toLevel(CompressionLevel.fromIndex(
                    Integer.parseInt(AppComponents.getInstance().getSharedPreferences()
                            .getString("compression_level_new", String.valueOf(0))))));
        } catch (NumberFormatException exc) {
        }

        // Keep-alive interval for the SFTP transport, in seconds.
        transportCreator.setKeepAliveIntervalSeconds(60);
        transportCreator.setProxy(connection.getSafeSshProperties().getProxy());
        // The chain lookup runs only when this connection has no chain session yet. If a chain
        // with at least one host is configured, the user is prompted and this pass ends. The
        // session is then created on the pass started by onChainConnected.
        if (connection.getSafeSshProperties().getHostChainSessionId() == null) {
            ChainingHost chainingHost = AppComponents.getInstance().getChainHostsDBAdapter()
                    .getChainHostAppModelByConfigId(connection.getSshProperties().getDbId());
            if (chainingHost != null && !chainingHost.getHostList().isEmpty()) {
                options.onPromptHostChain(chainingHost);
                return;
            }
        }
        FileSystemSessionCreator creator = new FileSystemSessionCreator(connection.getId(), getSessionStorageService(), transportCreator);
        FileSystemSession session = null;
        // If creation throws, a closed event is posted and a localized failure message goes to
        // options. Code 1 is reported to the caller and the exception is logged to Crashlytics.
        // The session stays null, so the connect step below is skipped.
        try {
            session = creator.create();
        } catch (Exception e) {
            EventBus.getInstance().post(new SessionClosedEvent(SessionType.FileSystem, (int) connection.getId()));
            options.onFailed(getSessionStorageService().getString(R.string.failed_on_create_sftp_session));
            listener.onSessionConnectFailed(1);
            Crashlytics.logException(e);
        }
        if (session != null)
            connectSFTPSession(connection, listener, options, session);
    }
}
