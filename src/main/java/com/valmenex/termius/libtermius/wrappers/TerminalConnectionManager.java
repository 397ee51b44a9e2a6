/*
 * Starts terminal sessions for saved or ad-hoc connections, reopens existing ones and reacts when
 * a session connects or fails. Every public start or connect method funnels into the private
 * startTerminalSession, which merges group settings and fills default ports, then
 * continueConnection and createTerminalSession register the session with SessionManager and attach
 * a SessionCreatedListener. When the session connects, that listener updates the host's usage
 * record, reports analytics, sends any startup snippet, enables autocomplete and may open
 * TerminalActivity. Port knocking parses a comma-separated port list and knocks on the host itself
 * or, for a chained SSH host, on the first host of its chain.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.app.AppConfig;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.fragments.connection.ConnectionCanceledEvent;
import com.server.auditor.ssh.client.knocking.PortKnocker;
import com.server.auditor.ssh.client.knocking.KnockPort;
import com.server.auditor.ssh.client.portknocking.UdpPortKnock;
import com.server.auditor.ssh.client.portknocking.TcpPortKnock;
import com.server.auditor.ssh.client.portknocking.PingPortKnock;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.sessions.storage.SnippetResult;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.ChainingHost;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;
import com.server.auditor.ssh.client.ssh.SessionCallback;
import com.server.auditor.ssh.client.ssh.parameters.SessionParameters;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.KeyTextView;
import com.server.auditor.ssh.client.utils.EventBus;
import com.server.auditor.ssh.client.utils.analytics.Analytics;
import com.valmenex.terminal.events.AutocompleteStateChangedEvent;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.core.ssh.SshSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stateless static helpers; all session state lives in SessionManager and in the per-session
 * listener created below.
 */
public class TerminalConnectionManager {

    /**
     * Applied when a connection's SSH port is null or 0, so a stored 0 means "use the default".
     */
    public static final int DEFAULT_SSH_PORT = 22;

    public static final int DEFAULT_TELNET_PORT = 23;

    /**
     * Shows the terminal once connected, with logging off and no callback.
     */
    public static void startTerminalSession(Context context, Connection connection) {
        startTerminalSession(context, connection, null);
    }

    /**
     * The callback receives the new session id as soon as the session is registered.
     */
    public static void startTerminalSession(Context context, Connection connection, SessionCallback sessionCallback) {
        startTerminalSession(context, connection, false, sessionCallback, true, false);
    }

    /**
     * The connectTerminalSession variants pass isShowTerminal false, so TerminalActivity is not
     * opened when the session connects.
     */
    public static void connectTerminalSession(Context context, Connection connection) {
        startTerminalSession(context, connection, false, null, false, false);
    }

    public static void connectTerminalSession(Context context, Connection connection, SessionCallback sessionCallback) {
        startTerminalSession(context, connection, false, sessionCallback, false, false);
    }

    /**
     * With isOnlySnippet true, an SSH connect is reported to analytics as "Snippet", and telnet
     * and local connects are not reported at all.
     */
    public static void connectTerminalSession(Context context, Connection connection, SessionCallback sessionCallback, boolean isOnlySnippet) {
        startTerminalSession(context, connection, false, sessionCallback, false, isOnlySnippet);
    }

    /**
     * Same as startTerminalSession but with session logging enabled.
     */
    public static void startTerminalSessionWithLogs(Context context, Connection connection) {
        startTerminalSession(context, connection, true, null, true, false);
    }

    /**
     * TerminalActivity reads the session id from "parameter_history"; SINGLE_TOP with CLEAR_TOP
     * reuses an instance already on top instead of stacking a new one.
     */
    public static void openActiveTerminalSession(Context context, int id) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        intent.putExtra("parameter_history", id).putExtras(extras);
        context.startActivity(intent);
    }

    private static void startTerminalSession(Context context, Connection connection, boolean enableLogging,
                                             SessionCallback callback, boolean isShowTerminal, boolean isOnlySnippet) {
        // Group merging runs before port defaulting, so a port inherited from the group is kept
        // and only a still-missing port becomes the default.
        mergeGroupConfig(connection);

        // Example: port null or 0 becomes 22, while port 2222 is left unchanged; connections
        // without SSH properties are skipped.
        if (connection.getSshProperties() != null
                && (connection.getSshProperties().getPort() == null
                || connection.getSshProperties().getPort() == 0)) {
            connection.getSshProperties().setPort(DEFAULT_SSH_PORT);
        }

        if (connection.getTelnetProperties() != null &&
                (connection.getTelnetProperties().getPort() == null
                        || connection.getTelnetProperties().getPort() == 0)) {
            connection.getTelnetProperties().setPort(DEFAULT_TELNET_PORT);
        }

        ActiveConnection activeConnection = new ActiveConnection(connection);
        activeConnection.setSftpCommand(connection.getSftpCommand());
        activeConnection.setSftpEdit(connection.isSftpEdit());
        activeConnection.setQuickSftpEdit(connection.isQuickSftpEdit());

        // The session id is not returned from here, so callers only learn it through the callback.
        continueConnection(context, connection, enableLogging, callback, isShowTerminal, isOnlySnippet);
    }

    /**
     * Reopens the first active session whose host id equals this connection's id; if none matches,
     * a new session is started and shown.
     */
    public static void openLastActiveTerminalSession(Context context, Connection connection) {
        for (ActiveConnection activeConnection : SessionManager.getInstance().getActiveTerminalConnections()) {
            if (activeConnection.getHostId() != null && activeConnection.getHostId().equals(connection.getId())) {
                openActiveTerminalSession(context, (int) activeConnection.getId());
                return;
            }
        }
        startTerminalSession(context, connection);
    }

    /**
     * Only a Host with a group is changed; the group's database id decides whether SSH settings,
     * telnet settings or both are merged into the host, and any other connection is left as it is.
     */
    public static void mergeGroupConfig(Connection connection) {
        if (connection instanceof Host) {
            if (((Host) connection).getGroup() != null) {
                ConnectionType groupConnectionType
                        = com.server.auditor.ssh.client.utils.groups.GroupConnectionTypes.resolve(
                                ((Host) connection).getGroup().getIdInDatabase());
                switch (groupConnectionType) {
                    case ssh: {
                        com.server.auditor.ssh.client.utils.groups.GroupSshMerger.merge((Host) connection);
                        break;
                    }
                    case telnet: {
                        com.server.auditor.ssh.client.utils.groups.GroupTelnetMerger.merge((Host) connection);
                        break;
                    }
                    case both_ssh_telnet: {
                        com.server.auditor.ssh.client.utils.groups.GroupSshMerger.merge((Host) connection);
                        com.server.auditor.ssh.client.utils.groups.GroupTelnetMerger.merge((Host) connection);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Ask session for port knocking. If target host is jump host, then will ask first host in
     * jump host list.
     */
    public static void portKnocking(Host host, String ports, PortKnocker.KnockListener listener) {
        // For a chained SSH host the knock goes to the first hop, since that is the machine
        // reached directly.
        host = getFirstHostIfTargetIsJump(host);
        PortKnocker knocker = new PortKnocker(host.getHost());
        List<KnockPort> methods = new ArrayList<>();
        // Each comma-separated entry is "port" or "port:type"; for example "7000:UDP, 8000,
        // 9000:P" yields UDP 7000, TCP 8000 and ping 9000, in that order.
        for (String port : ports.split(",")) {
            String[] data = port.split(":");
            // An entry of just ":" splits to an empty array and is skipped; a non-numeric or empty
            // port makes parseInt throw NumberFormatException.
            if (data.length > 0) {
                int portValue = Integer.parseInt(data[0].trim());
                if (data.length == 2) {
                    String type = data[1].trim();
                    if (type.equalsIgnoreCase("TCP")) {
                        methods.add(new TcpPortKnock(portValue));
                    } else if (type.equalsIgnoreCase("UDP")) {
                        methods.add(new UdpPortKnock(portValue));
                    } else if (type.equalsIgnoreCase("P")) {
                        methods.add(new PingPortKnock(portValue));
                    } else {
                        // An unrecognised type stops the whole method, so no port is knocked and
                        // the listener is not called from here.
                        return;
                    }
                } else {
                    // No type means TCP; an entry with more than one colon, such as "80:TCP:x",
                    // also lands here as TCP port 80.
                    methods.add(new TcpPortKnock(portValue));
                }
            }
        }
        // Ports are knocked in the order they appear in the string.
        knocker.knock(listener, methods.toArray(new KnockPort[methods.size()]));
    }

    /**
     * Only SSH hosts are looked up, by the database id of their SSH settings; with no chain, or an
     * empty chain, the original host (including null) is returned.
     */
    private static Host getFirstHostIfTargetIsJump(Host host) {
        if (host != null && host.getType() == ConnectionType.ssh) {
            ChainingHost chainingHost = AppComponents.getInstance().getChainHostsDBAdapter().
                    getChainHostAppModelByConfigId(host.getSafeSshProperties().getDbId());
            if (chainingHost != null && chainingHost.getHostList().size() > 0) {
                host = chainingHost.getHostList().get(0);
            }
        }
        return host;
    }

    /**
     * The callback is notified right after createTerminalSession returns, and the same id is
     * returned.
     */
    private static int continueConnection(Context context, Connection connection, boolean enableLogging,
                                          SessionCallback callback, boolean isShowTerminal, boolean simpleSnippetMode) {
        int sessionId = createTerminalSession(context, connection, enableLogging, isShowTerminal,
                connection.isSftpEdit(), connection.isQuickSftpEdit(), connection.getSftpCommand(),
                simpleSnippetMode);

        if (callback != null) {
            callback.onSessionCreated(sessionId);
        }
        return sessionId;
    }

    private static int createTerminalSession(Context context, Connection targetConnection,
                                               boolean enableLogging, boolean isShowTerminal,
                                               boolean isSftpEdit, boolean isQuickSftpEdit,
                                               String sftpCommand, boolean simpleSnippetMode) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // The SFTP settings are applied to the connection SessionManager holds for this id, not to
        // targetConnection.
        int sessId = SessionManager.getInstance().openTerminalSession(targetConnection);
        Connection activeConnection = SessionManager.getInstance().getActiveConnection(sessId);

        // When SessionManager has no connection for the id, nothing else is set up, but the id is
        // still returned.
        if (activeConnection != null) {
            activeConnection.setSftpCommand(sftpCommand);
            activeConnection.setSftpEdit(isSftpEdit);
            activeConnection.setQuickSftpEdit(isQuickSftpEdit);
            // Parameters combine default preferences, app assets, the active connection and the
            // screen's scaled density.
            SessionParameters sessionParams = new SessionParameters(
                    PreferenceManager.getDefaultSharedPreferences(context),
                    context.getResources().getAssets(),
                    activeConnection, displayMetrics.scaledDensity
            );
            //Actual session creation
            SessionManager.getInstance().createTerminalSession(activeConnection, sessionParams, sessId,
                    new SessionCreatedListener(context, activeConnection, sessId, isShowTerminal, simpleSnippetMode),
                    true, enableLogging);
            // An empty SnippetResult is stored under the session id before any output arrives,
            // because the result listener in startSnippet only fills in an existing entry.
            if (activeConnection.getSshProperties() != null) {
                SnippetItem snippetItem = activeConnection.getSshProperties().getStartupSnippet();
                if (snippetItem != null) {
                    activeConnection.getSshProperties().getStartupSnippet();
                    SnippetResult snippetResult = new SnippetResult();
                    snippetResult.setSessionId(sessId);
                    SessionManager.getInstance().putSnippetResult(sessId, snippetResult);
                }
            }
        }

        return sessId;
    }

    /**
     * One instance per session; it remembers the session id and whether to show the terminal so
     * the connect callback can act on them later.
     */
    private static final class SessionCreatedListener implements com.server.auditor.ssh.client.helpers.SessionCreatedListener {
        private final Connection mConnection;
        private final Context mContext;
        private final int mSessionId;
        private boolean mIsShowTerminal;
        private boolean mIsOnlySnippet;

        private SessionCreatedListener(Context context, Connection connection, int sessionId,
                                       boolean isShowTerminal, boolean isOnlySnippet) {
            mConnection = connection;
            mContext = context;
            mSessionId = sessionId;
            mIsShowTerminal = isShowTerminal;
            mIsOnlySnippet = isOnlySnippet;
        }

        /**
         * Runs only when startup snippets and terminal features are both enabled and the
         * properties carry a snippet with a non-empty script.
         */
        private void startSnippet(TerminalSession terminalSession, ConnectionProperties connectionProperties) {
            if (AppConfig.getInstance().isStartupSnippetsEnabled() && AppConfig.getInstance().isTerminalFeaturesEnabled()
                    && connectionProperties != null) {
                SnippetItem snippet = connectionProperties.getStartupSnippet();
                if (snippet != null && !TextUtils.isEmpty(snippet.getScript())) {
                    final SessionCreatedListener listener = this;
                    // Registered before the script is sent, so the reported exit code is not
                    // missed.
                    terminalSession.setOnSnippetResultListener(str -> {
                        SnippetResult snippetResult = SessionManager.getInstance().
                                getSnippetExecutionResult(listener.mSessionId);
                        if (snippetResult != null) {
                            // Example: "0" stores 0, while "-1" or "" store Integer.MIN_VALUE; a
                            // digit string beyond int range would make Integer.valueOf throw.
                            if (!TextUtils.isEmpty(str) && TextUtils.isDigitsOnly(str)) {
                                snippetResult.setExitCode(Integer.valueOf(str));
                            } else {
                                snippetResult.setExitCode(Integer.MIN_VALUE);
                            }
                            SessionManager.getInstance().putSnippetResult(listener.mSessionId,
                                    snippetResult);
                        }
                    });
                    // The trailing newline makes the shell run the script; without it the text is
                    // only typed at the prompt.
                    if (snippet.isExecute()) {
                        terminalSession.sendText(snippet.getScript() + "\n");
                    } else {
                        terminalSession.sendText(snippet.getScript());
                    }
                }
            }
        }

        /**
         * Runs when the session is established; bookkeeping happens first, and the terminal is
         * opened last.
         */
        @Override
        public void onSessionConnected(SshSession session) {
            HostsDBAdapter dbAdapter = AppComponents.getInstance().getHostsDBAdapter();
            // Only host-backed connections are tracked: the use counter goes up by one and both
            // recent-connection and interaction dates are set to now, then the row is saved.
            if (mConnection.getHostId() != null) {
                HostDBModel hostDBModel = dbAdapter.getItemByLocalId(mConnection.getHostId());
                if (hostDBModel != null) {
                    hostDBModel.setRecentConnectionDate(com.server.auditor.ssh.client.utils.DateUtils.formatDate(new Date()));
                    hostDBModel.setUseCounter(hostDBModel.getUseCounter() + 1);
                    hostDBModel.setInteractionDate(com.server.auditor.ssh.client.utils.DateUtils.formatDate(new Date()));
                    dbAdapter.editByLocalId(hostDBModel.getIdInDatabase(), hostDBModel.toContentValues());
                    // Posted on the default greenrobot bus only when the host record was found and
                    // saved.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ConnectionCanceledEvent());
                }
            }
            // Telnet never changes this, so telnet sessions always count as needing the terminal.
            boolean needShowTerminal = true;

            switch (mConnection.getType()) {
                case ssh: {
                    if (!mIsOnlySnippet) {
                        // Mosh takes precedence over port forwarding; a null port-forwarding flag
                        // counts as false.
                        String type = "SSH";
                        if (mConnection.getSshProperties() != null) {
                            if (mConnection.getSshProperties().isUseMosh()) {
                                type = "Mosh";
                            } else if (mConnection.getSshProperties().isPortForwarding() != null &&
                                    mConnection.getSshProperties().isPortForwarding()) {
                                type = "PortForwarding";
                            }
                        }
                        Analytics.getInstance().trackEvent("Connection Established", "Type", type);
                    } else {
                        Analytics.getInstance().trackEvent("Connection Established", "Type", "Snippet");
                    }

                    startSnippet((TerminalSession) session, mConnection.getSshProperties());
                    needShowTerminal = mConnection.getSshProperties().isNeedShowTerminal();
                    break;
                }
                case telnet: {
                    if (!mIsOnlySnippet) {
                        Analytics.getInstance().trackEvent("Connection Established", "Type", "Telnet");
                    }
                    break;
                }
                case local: {
                    if (!mIsOnlySnippet) {
                        Analytics.getInstance().trackEvent("Connection Established", "Type", "Local");
                    }
                    startSnippet((TerminalSession) session, mConnection.getLocalProperties());
                    needShowTerminal = mConnection.getLocalProperties().isNeedShowTerminal();
                    break;
                }
            }

            // The autocomplete setting defaults to true when unset; the Pressed state is saved by
            // its ordinal, then an event tells listeners to reread it.
            if (AppConfig.getInstance().isTerminalFeaturesEnabled()) {
                SharedPreferences pref = AppComponents.getInstance().getSharedPreferences();
                if (pref.getBoolean(mContext.getString(R.string.settings_key_enable_ac_for_new_connection), true)) {
                    pref.edit().putInt("key_autocomplete_state", KeyTextView.State.Pressed.ordinal()).apply();
                    EventBus.getInstance().post(new AutocompleteStateChangedEvent());
                }
            }

            // The terminal opens only when the connection wants it shown and the caller asked to
            // show it, so the connectTerminalSession variants never open it here.
            if (needShowTerminal && mIsShowTerminal) {
                Bundle extras = new Bundle();
                Intent intent = new Intent(mContext, TerminalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("parameter_history", mSessionId).putExtras(extras);
                mContext.startActivity(intent);
            }
        }

        @Override
        public void onSessionConnectFailed(int sessionId) {
            HostsDBAdapter dbAdapter = AppComponents.getInstance().getHostsDBAdapter();
            if (mConnection.getHostId() != null) {
                HostDBModel hostDBModel = dbAdapter.getItemByLocalId(mConnection.getHostId());
                if (hostDBModel != null) {
                    hostDBModel.setInteractionDate(com.server.auditor.ssh.client.utils.DateUtils.formatDate(new Date()));
                    dbAdapter.editByLocalId(hostDBModel.getIdInDatabase(), hostDBModel.toContentValues());
                }
            }
        }

        @Override
        public void onSessionDisconnected(SshSession session) {

        }
    }
}
