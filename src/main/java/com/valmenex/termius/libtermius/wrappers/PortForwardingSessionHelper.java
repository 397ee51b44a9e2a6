/*
 * Starts background port-forwarding sessions for a connection and a forwarding rule, and tears
 * them down again. createPortForwardingSession checks the connection, builds a transport creator
 * from the connection, identity, options and rule, creates the session and hands it to
 * connectPortForwardingSession, which installs a state listener and then connects. The result
 * listener given to SshOptions feeds the user's answers (identity, passphrase, retry) back into
 * createPortForwardingSession. closePFRule and closeAllPFRules disconnect sessions held in the
 * inherited sparse array keyed by rule id, cancel their notifications, remove the entries and
 * broadcast that connections changed.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.sessions.base.listeners.state.SessionStateListener;
import com.valmenex.terminal.transport.common.base.TransportLogger;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.sessions.storage.notifications.NotificationType;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;

import kotlin.jvm.internal.Intrinsics;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public final class PortForwardingSessionHelper extends SessionHelper<PortForwardingSession> {

    public PortForwardingSessionHelper(SessionStorageService sessionStorageService, LibTermiusInfoActivityController infoActivityController, SessionHelperDependency notificationHelper, SparseArray<PortForwardingSession> sparseArray) {
        super(sessionStorageService, infoActivityController, notificationHelper, sparseArray);
    }

    /**
     * The listener below calls this method again with an updated connection, so one rule can go
     * through several attempts. If validation fails, nothing is created, because the failure or
     * prompt has already been sent through sshOptions. An exception while creating is logged to
     * Crashlytics and leaves session null, so no connect is attempted.
     */
    public final void createPortForwardingSession(final Connection connection, final IPFRule pfRule, final long pfId) {
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        Intrinsics.checkParameterIsNotNull(pfRule, "pfRule");
        // Each answer from the user becomes a fresh attempt on the same rule id, except onRetry,
        // which asks SessionManager for a new id.
        SshOptions.LibTermiusResultListener connectionListener = new SshOptions.LibTermiusResultListener() {
            @Override
            public void onSetIdentity(Identity identity) {
                Intrinsics.checkParameterIsNotNull(identity, "identity");
                // The identity is applied to a clone, so the next attempt uses it without this
                // code editing the caller's connection object.
                Connection cloneConnection = getClonedConnection(identity, connection);
                createPortForwardingSession(cloneConnection, pfRule, pfId);
            }

            @Override
            public void onCancel() {
                // Looked up before closePFRule runs, so that its state listener can be cleared
                // afterwards and later state changes of that session reach no listener.
                PortForwardingSession backgroundSession = SessionManager.getInstance().getBackgroundSession(pfId);
                closePFRule(pfId);
                if (backgroundSession != null) {
                    backgroundSession.setOnSessionStateChangedListener(null);
                }
            }

            @Override
            public void onRetry(Integer id) {
                // The retry continues under the id returned here, not the old pfId.
                int newId = SessionManager.getInstance().restartBackgroundSession(id, connection);
                createPortForwardingSession(connection, pfRule, newId);
            }

            @Override
            public void onSetPassphrase(String passphrase) {
                // The passphrase is written into a clone's key, and the stored active connection
                // for this rule id is replaced before retrying. If the clone has no key, the
                // passphrase is dropped but the retry still runs.
                ActiveConnection activeConnection = new ActiveConnection(connection.cloneConnection());
                SshProperties safeSshProperties = activeConnection.getSafeSshProperties();
                Intrinsics.checkExpressionValueIsNotNull(safeSshProperties, "clonedConnection.safeSshProperties");
                SshKeyDBModel sshKey = safeSshProperties.getSshKey();
                if (sshKey != null) {
                    sshKey.setPassphrase(passphrase);
                }
                getSessionStorageService().updateActiveConnection((int) pfId, activeConnection);
                createPortForwardingSession(activeConnection, pfRule, pfId);
            }

            @Override
            public void onConnectionTypeSelected(ConnectionType type, boolean isUseMosh) {
                Intrinsics.checkParameterIsNotNull(type, "type");
            }

            @Override
            public void onChainConnected(Integer hostChainSessionId, int localPort) {
            }
        };
        // pfId is narrowed to int here and as the session array key, so a value above
        // Integer.MAX_VALUE would wrap to a different id.
        SshOptions sshOptions = new SshOptions(getSessionStorageService(), connection, connectionListener, getInfoActivityController(), (int) pfId, false, false);
        if (validateLibTermiusConnection(connection, sshOptions)) {
            ExecCallback execCallback = new ExecCallback(getSharedPreferences());
            URI uri = connection.getUri();
            // validateLibTermiusConnection already returned false for a null uri, so this throw
            // only guards the non-null assumption below.
            if (uri == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(uri, "connection.uri!!");
            SshProperties safeSshProperties = connection.getSafeSshProperties();
            Intrinsics.checkExpressionValueIsNotNull(safeSshProperties, "connection.safeSshProperties");
            Identity identity = safeSshProperties.getIdentity();
            Intrinsics.checkExpressionValueIsNotNull(identity, "connection.safeSshProperties.identity");
            PortForwardingTransportCreator portForwardingTransportCreator = new PortForwardingTransportCreator(uri, identity, sshOptions, pfRule);
            // Compression, keep-alive and timeout values read through ExecCallback from the shared
            // preferences are set before the creator is handed to PortForwardingSessionCreator.
            portForwardingTransportCreator.setCompressionLevel(execCallback.getCompressionLevel());
            portForwardingTransportCreator.setKeepAliveIntervalSeconds(execCallback.getKeepAliveIntervalSeconds());
            portForwardingTransportCreator.setTimeout(execCallback.getTimeout());
            portForwardingTransportCreator.setKeepAliveMaxCount(execCallback.getKeepAliveMaxCount());
            PortForwardingSessionCreator portForwardingSessionCreator = new PortForwardingSessionCreator(pfId, getSessionStorageService(), portForwardingTransportCreator);
            PortForwardingSession session = null;
            try {
                session = portForwardingSessionCreator.create();
            } catch (Exception e) {
                // Only ssh connections report this failure to the user through sshOptions; every
                // connection type is logged.
                if (connection.getType() == ConnectionType.ssh) {
                    sshOptions.onFailed(getSessionStorageService().getString(R.string.failed_on_create_background_session));
                }
                Crashlytics.logException(e);
            }
            if (session != null) {
                connectPortForwardingSession(connection, pfRule, pfId, sshOptions, session);
            }
        }
    }

    /**
     * The listener is set before connect() so that any state change raised by connect, including
     * an immediate failure, reaches it.
     */
    private final void connectPortForwardingSession(Connection connection, IPFRule pfRule, long pfId, SshOptions sshOptions, PortForwardingSession portForwardingSession) {
        portForwardingSession.setOnSessionStateChangedListener(new SessionStateListener() {
            @Override
            public void onPause() {
            }

            @Override
            public void onResume() {
            }

            @Override
            public void onMetadataUpdate() {
            }

            @Override
            public void onConnect() {
                // A successful connect reports success, broadcasts the change and shows a
                // notification for this rule.
                sshOptions.onSuccess();
                notifyConnectionsChanged();
                getNotificationHelper().showNotification(pfRule, connection);
            }

            @Override
            public void onDisconnect() {
                // closePFRule also broadcasts when it finds the session, so disconnecting a
                // tracked session sends the connections broadcast twice.
                sshOptions.unlock();
                closePFRule(pfId);
                notifyConnectionsChanged();
            }

            @Override
            public void onFailed(Exception e) {
                Intrinsics.checkParameterIsNotNull(e, "e");
                TransportLogger sessionLogger = portForwardingSession.getSessionLogger();
                Intrinsics.checkExpressionValueIsNotNull(sessionLogger, "session.sessionLogger");
                // The message is the session's transport log with the exception message appended
                // directly, with no separator.
                sshOptions.onFailed(sessionLogger.getLog() + e.getMessage());
                closePFRule(pfId);
            }
        });
        portForwardingSession.connect();
    }

    /**
     * Synchronized, so concurrent closes run one at a time. Ids of zero or below are ignored, and
     * so are ids with no entry. A failure to disconnect or to cancel the notification is printed;
     * the entry is still removed, and the stop notification and broadcast are still sent.
     */
    public final synchronized void closePFRule(long pfId) {
        PortForwardingSession portForwardingSession = getSessionArray().get((int) pfId);
        if (portForwardingSession != null && pfId > 0) {
            try {
                portForwardingSession.disconnect();
                AppComponents appComponents = AppComponents.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(appComponents, "SAFactory.getInstance()");
                RuleDBModel rule = appComponents.getRuleDBAdapter().getItemByLocalId(pfId);
                getNotificationHelper().cancelNotification(rule);
            } catch (Exception e) {
                e.printStackTrace();
            }
            getSessionArray().remove((int) pfId);
            getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
            notifyConnectionsChanged();
        }
    }

    /**
     * SparseArray keeps its keys sorted, so the list is in ascending id order. An empty array
     * gives an empty list, and the list does not follow later changes.
     */
    public final List<Integer> getPFRulesIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        int size = getSessionArray().size();
        for (int i = 0; i < size; i++) {
            ids.add(getSessionArray().keyAt(i));
        }
        return ids;
    }

    /**
     * Errors are printed for each session and the loop moves on. The array is cleared only after
     * the loop, because removing entries inside it would shift the indexes used by valueAt and
     * keyAt.
     */
    public final void closeAllPFRules() {
        int size = getSessionArray().size();
        for (int i = 0; i < size; i++) {
            PortForwardingSession portForwardingSession = getSessionArray().valueAt(i);
            int id = getSessionArray().keyAt(i);
            try {
                AppComponents appComponents = AppComponents.getInstance();
                Intrinsics.checkExpressionValueIsNotNull(appComponents, "SAFactory.getInstance()");
                RuleDBModel rule = appComponents.getRuleDBAdapter().getItemByLocalId(id);
                getNotificationHelper().cancelNotification(rule);
                portForwardingSession.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getSessionArray().clear();
        getSessionStorageService().updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        notifyConnectionsChanged();
    }
}
