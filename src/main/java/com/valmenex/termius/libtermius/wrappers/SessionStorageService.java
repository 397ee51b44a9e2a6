/*
 * Keeps the app's live SSH-related sessions in int-keyed SparseArrays inside a bound Android
 * Service, so sessions outlive the screens that start them. onCreate builds one helper per session
 * kind and hands each the same array it stores into. Creating and closing sessions goes through
 * the helpers, while lookups and saves read and write the arrays here directly. The save methods
 * refresh a single foreground notification built from the terminal, SFTP and port forwarding
 * counts, and the service stops itself on unbind when those three arrays are empty. A timer
 * started and stopped through EventBus events closes all sessions after a timeout.
 */
package com.valmenex.termius.libtermius.wrappers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.sessions.base.types.SessionType;
import com.valmenex.terminal.logging.SessionLogger;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.SshAgentStorage;
import com.valmenex.termius.libtermius.SshAgentStorageObserver;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpSessionHelper;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.sessions.events.StartBackgroundTimerEvent;
import com.server.auditor.ssh.client.sessions.events.StopBackgroundTimerEvent;
import com.server.auditor.ssh.client.sessions.storage.SessionStorage;
import com.server.auditor.ssh.client.sessions.storage.SnippetResult;
import com.server.auditor.ssh.client.sessions.storage.TerminalConnectionHolder;
import com.server.auditor.ssh.client.sessions.storage.notifications.NotificationType;
import com.server.auditor.ssh.client.sessions.storage.notifications.SessionHelperDependency;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;
import com.server.auditor.ssh.client.ssh.parameters.SessionParameters;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import logging.core.AppLogger;

/**
 * Clients bind to it and reach the instance through SessionStorageServiceBinder, while intents
 * sent to onStartCommand with the close actions below close single sessions.
 */
public class SessionStorageService extends Service implements SessionStorage {

    /**
     * Both close actions read the session id as a long from EXTRA_CONNECTION_ID_CLOSE in
     * onStartCommand.
     */
    public static final String ACTION_CLOSE_CHOSEN_CONNECTION =
            "action_close_chosen_connection";
    public static final String ACTION_CLOSE_PF_RULE =
            "action_close_port_forwarding_rule";
    public static final String EXTRA_CONNECTION_ID_CLOSE =
            "connection_close_item";
    /**
     * NOTIFICATION_ENABLED_KEY is read with a default of true, so notifications stay on until the
     * preference is stored as false.
     */
    public static final String NOTIFICATION_ENABLED_KEY = "notification";
    public static final String EXPANDED_NOTIFICATIONS_ENABLED_KEY = "expanded_notifications";

    private final SessionStorageServiceBinder mBinder = new SessionStorageServiceBinder();
    /**
     * Every array below except the snippet results is shared by reference with the helper for its
     * kind, built in onCreate, which adds and removes entries in it. A terminal holder pairs an
     * ActiveConnection with its TerminalSession and can exist before the session does.
     */
    private final SparseArray<TerminalConnectionHolder> mTerminalSessions = new SparseArray<>();
    private final SparseArray<FileSystemSession> mLibTermiusSftpSessions = new SparseArray<>();
    private final SparseArray<PortForwardingSession> mPortForwardedSessions = new SparseArray<>();
    private final SparseArray<ExecSession> mExecSessions = new SparseArray<>();
    private final SparseArray<SnippetResult> mSnippetExecutionResults = new SparseArray<>();
    private final SparseArray<HostChainSession> mHostChainSessions = new SparseArray<>();
    private final LibTermiusInfoActivityController mInfoActivityController = new LibTermiusInfoActivityController();
    private SessionHelperDependency mNotificationHelper;
    private SharedPreferences mSharedPreferences;

    //sessions helpers
    private TerminalSessionHelper mTerminalSessionHelper;
    private PortForwardingSessionHelper mPortForwardingSessionHelper;
    private SftpSessionHelper mSftpSessionHelper;
    private ExecSessionHelper mExecSessionHelper;
    private HostChainSessionHelper mHostChainSessionHelper;

    private SshAgentStorageObserver mSshAgentStorageObserver;
    private SshAgentStorage mSshAgentStorage;
    /**
     * Given to the terminal helper in onCreate and appended to in saveTerminalSession, so both
     * write into one log.
     */
    private StringBuilder mSessionsRaceLogger = new StringBuilder();
    /**
     * Non-null only while a background close timer is pending; startBackgroundTimer checks this to
     * avoid starting a second timer.
     */
    private CountDownTimer mCountDownTimer;

    /**
     * Terminal and FileSystem ids are closed as foreground sessions, Background means a port
     * forwarding rule, and any other type is ignored.
     */
    private void closeSession(SessionType type, int id) {
        switch(type) {
            case Terminal: {
                closeTerminalSession(id, true);
                break;
            }
            case FileSystem: {
                closeSftpSession(id, true);
                break;
            }
            case Background: {
                closePFRule(id);
                break;
            }
        }
    }

    /**
     * The observer only logs state changes; the storage created here lives until onDestroy
     * disposes it.
     */
    private void initSshAgentStorage() {
        mSshAgentStorageObserver = new SshAgentStorageObserver() {
            @Override
            public void onStateChanged(int eventType) {
                AppLogger.debug("--- SshAgentStorageObserver onStateChanged eventType " + eventType);

            }
        };
        mSshAgentStorage = new SshAgentStorage(mSshAgentStorageObserver);
    }

    /**
     * Only terminal, SFTP and port forwarding sessions count here, so exec and host chain sessions
     * alone neither keep the notification shown nor stop onUnbind from stopping the service.
     */
    private boolean isSessionsExisted() {
        return mTerminalSessions.size() != 0 ||
                mLibTermiusSftpSessions.size() != 0 ||
                mPortForwardedSessions.size() != 0;
    }

    /**
     * Reserves a terminal id with its connection before the session exists; put replaces any
     * holder already under this id, including one that already carries a TerminalSession.
     */
    public void allocateTerminalSessionId(int id, ActiveConnection activeConnection) {
        TerminalConnectionHolder holder = new TerminalConnectionHolder();
        holder.setActiveConnection(activeConnection);
        mTerminalSessions.put(id, holder);
    }

    public void closeAllPFRules() {
        mPortForwardingSessionHelper.closeAllPFRules();
    }

    /**
     * Differs from closeAllSession only in closing remote terminal sessions instead of all
     * terminal sessions; neither method closes exec or host chain sessions.
     */
    public void closeAllRemoteSessions() {
        closeAllRemoteTerminalSessions();
        closeAllSftpSessions();
        closeAllPFRules();
    }

    public void closeAllRemoteTerminalSessions() {
        mTerminalSessionHelper.closeAllRemoteTerminalSessions();
    }

    public void closeAllSession() {
        closeAllTerminalSessions();
        closeAllSftpSessions();
        closeAllPFRules();
    }

    public void closeAllSftpSessions() {
        mSftpSessionHelper.closeAllSftpSessions();
    }

    public void closeAllTerminalSessions() {
       mTerminalSessionHelper.closeAllTerminalSessions();
    }

    public void closeHostChainSession(int id) {
        mHostChainSessionHelper.closeHostChainSession(id);
    }

    /**
     * stopForeground(true) takes the service out of the foreground and removes its notification
     * before the helper clears its own state.
     */
    public void closeNotification() {
        stopForeground(true);
        mNotificationHelper.clearNotification();
    }

    /**
     * Synchronized on the service instance, so calls through this method close port forwarding
     * rules one at a time.
     */
    public synchronized void closePFRule(long id) {
        mPortForwardingSessionHelper.closePFRule(id);
    }

    public void closeSftpSession(long sessionId, boolean isForeground) {
        mSftpSessionHelper.closeSftpSession(sessionId, isForeground);
    }

    public void closeTerminalSession(int id, boolean isForeground) {
        mTerminalSessionHelper.closeTerminalSession(id, isForeground);
    }

    public void closeTerminalSession(Connection connection) {
        mTerminalSessionHelper.closeTerminalSession(connection);
    }

    /**
     * The connection id, narrowed to int, is used as the exec session id.
     */
    public void createExecSession(Connection connection, ExecCommand execCommand,
            SessionCreatedListener sessionCreatedListener, ExecCallback execCallback,
            boolean showLogs) {
        mExecSessionHelper.createExecSession(connection, execCommand,
                (int) connection.getId(), sessionCreatedListener, execCallback, showLogs);
    }

    public void createHostChainSession(List<Host> hostChain,
                                       LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest) {
        mHostChainSessionHelper.createHostChainSession(hostChain, infoActivityRequest);
    }

    public void createPortForwardingSession(Connection connection, IPFRule ipfRule, long id) {
        mPortForwardingSessionHelper.createPortForwardingSession(connection, ipfRule, id);
    }

    public void createSftpSession(Connection connection,
            int port, SessionCreatedListener sessionCreatedListener) {
        mSftpSessionHelper.createSftpSession(connection, port, sessionCreatedListener);
    }

    public void createTerminalSession(Connection connection, SessionParameters sessionParameters,
            int sessionId, SessionCreatedListener sessionCreatedListener,
            boolean isTerminalSession, boolean isShowInfoActivity) {
        mTerminalSessionHelper.createTerminalSession(connection, sessionParameters,
                sessionId, sessionCreatedListener, isTerminalSession, isShowInfoActivity);
    }

    /**
     * Returns null when no holder exists; a holder made by allocateTerminalSessionId returns its
     * connection even before any session is saved.
     */
    @Nullable
    public ActiveConnection getActiveConnection(int id) {
        TerminalConnectionHolder holder = mTerminalSessions.get(id, null);
        if (holder != null) {
            return holder.getActiveConnection();
        }
        return null;
    }

    public List<ActiveConnection> getActiveTerminalConnection() {
        return mTerminalSessionHelper.getActiveTerminalConnection();
    }

    /**
     * Ids are narrowed to int because SparseArray keys are int; an unknown id gives null.
     */
    public PortForwardingSession getBackgroundSession(long sessionId) {
       return mPortForwardedSessions.get((int) sessionId);
    }

    public ExecSessionHelper getExecSessionHelper() {
        return mExecSessionHelper;
    }

    /**
     * -1 is returned when the extra is absent, and onStartCommand treats it as no id.
     */
    protected long getExtraId(Intent intent) {
        return intent.getLongExtra(EXTRA_CONNECTION_ID_CLOSE, -1);
    }

    public HostChainSession getHostChainSession(int id) {
        return mHostChainSessions.get(id, null);
    }

    public LibTermiusInfoActivityController getInfoActivityController() {
        return mInfoActivityController;
    }

    public FileSystemSession getLibTermiusSftpSession(long sessionId) {
        return mLibTermiusSftpSessions.get((int) sessionId);
    }

    public List<Integer> getPFRulesIds() {
        return mPortForwardingSessionHelper.getPFRulesIds();
    }

    public StringBuilder getSessionsRaceLogger() {
        return mSessionsRaceLogger;
    }

    public List<Integer> getSftpSessionIds() {
        return mSftpSessionHelper.getSftpSessionIds();
    }

    public SnippetResult getSnippetExecutionResult(int id) {
        return mSnippetExecutionResults.get(id, null);
    }

    public SshAgentStorage getSshAgentStorage() {
        return mSshAgentStorage;
    }

    public TerminalConnectionHolder getTerminalConnectionHolder(int id) {
        return mTerminalSessions.get(id, null);
    }

    /**
     * Null both for an unknown id and for an id that was only allocated, with no TerminalSession
     * saved yet.
     */
    @Nullable
    public TerminalSession getTerminalSession(long sessionId) {
        TerminalConnectionHolder holder = mTerminalSessions.get((int) sessionId);
        if (holder != null && holder.getTerminalSession() != null) {
            return holder.getTerminalSession();
        } else {
            return null;
        }
    }

    public TerminalSessionHelper getTerminalSessionHelper() {
        return mTerminalSessionHelper;
    }

    public List<Integer> getTerminalSessionIds() {
        return mTerminalSessionHelper.getTerminalSessionIds();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Each helper gets the same info controller and notification helper plus the array for its own
     * kind, so the sessions it creates are visible to the getters here. EventBus registration
     * comes last, after the helpers that the timer handlers close sessions through exist.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mNotificationHelper = new SessionHelperDependency(this);

        mTerminalSessionHelper = new TerminalSessionHelper(this, mInfoActivityController,
                mNotificationHelper, mTerminalSessions);
        mPortForwardingSessionHelper = new PortForwardingSessionHelper(this, mInfoActivityController,
                mNotificationHelper, mPortForwardedSessions);
        mSftpSessionHelper = new SftpSessionHelper(this, mInfoActivityController,
                mNotificationHelper, mLibTermiusSftpSessions);
        mExecSessionHelper = new ExecSessionHelper(this, mInfoActivityController,
                mNotificationHelper, mExecSessions);
        mHostChainSessionHelper = new HostChainSessionHelper(this, mInfoActivityController,
                mNotificationHelper, mHostChainSessions);

        mTerminalSessionHelper.setSessionsRaceLogger(mSessionsRaceLogger);
        initSshAgentStorage();
        EventBus.getInstance().register(this);
    }

    /**
     * The notification is updated while the session counts still include the open sessions, and
     * only then are all sessions closed. After that, the SessionManager reference is cleared and
     * the service leaves EventBus.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        updateNotification(NotificationType.NOTIFICATION_DESTROY_SERVICE);
        closeAllSession();
        SessionManager.getInstance().clearStorageService();
        EventBus.getInstance().unregister(this);
        // A pending background timer would close sessions on this dead service later
        stopBackgroundTimer(null);
        if (mSshAgentStorage != null) {
            mSshAgentStorage.dispose();
            mSshAgentStorage = null;
        }
    }

    /**
     * Example: ACTION_CLOSE_PF_RULE with extra 7 leads to closeSession(Background, 7) and then
     * closePFRule(7). An intent with no action, another action or an id of -1 does nothing.
     * START_NOT_STICKY keeps Android from recreating the service by itself after its process is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            if (ACTION_CLOSE_CHOSEN_CONNECTION.equals(intent.getAction())) {
                long id = getExtraId(intent);
                if (id != -1) {
                    closeSession(SessionType.Terminal, (int) id);
                }
            } else if (ACTION_CLOSE_PF_RULE.equals(intent.getAction())) {
                long id = getExtraId(intent);
                if (id != -1) {
                    closeSession(SessionType.Background, (int) id);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * With counted sessions still open, the service keeps running after the last client unbinds,
     * so those sessions survive.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (!isSessionsExisted()) {
            stopSelf();
        }
        return super.onUnbind(intent);
    }

    /**
     * Enters the foreground with a NOTIFICATION_NONE notification, only when notifications are
     * enabled and counted sessions exist.
     */
    public void openNotification() {
        if (mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) {
            if (isSessionsExisted()) {
                startForeground(SessionHelperDependency.NOTIFICATION_ID, mNotificationHelper.buildNotification(NotificationType.NOTIFICATION_NONE,
                        mTerminalSessions.size(), mLibTermiusSftpSessions.size(), mPortForwardedSessions.size()));
            }
        }
    }

    public void putSnippetExecutionResult(int id, SnippetResult snippetResult) {
        mSnippetExecutionResults.put(id, snippetResult);
    }

    /**
     * The long id is narrowed to int to match the SparseArray key, as in the other save methods.
     */
    public void saveHostChainSession(long sessionId, HostChainSession hostChainSession) {
        mHostChainSessions.put((int) sessionId, hostChainSession);
    }

    /**
     * The session is stored before the notification is rebuilt, so the new count includes it.
     */
    @Override
    public void saveLibTermiusSftpSession(long sessionId,
            FileSystemSession libTermiusSftpSession) {
        mLibTermiusSftpSessions.put((int) sessionId, libTermiusSftpSession);
        updateNotification(NotificationType.NOTIFICATION_START_SFTP_SESSION);
    }

    /**
     * Stores first so both the notification count and the connection listeners see the new rule.
     */
    @Override
    public void savePFSession(long sessionId, PortForwardingSession pfSession) {
        mPortForwardedSessions.put((int) sessionId, pfSession);
        updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);
        mPortForwardingSessionHelper.notifyConnectionsChanged();
    }

    /**
     * Reuses the holder from allocateTerminalSessionId so its ActiveConnection stays attached, or
     * creates a bare holder if none was allocated. Background saves skip the notification, but
     * connection listeners are always notified.
     */
    @Override
    public void saveTerminalSession(long sessionId,
            TerminalSession terminalSession, boolean isForeground) {
        TerminalConnectionHolder holder = mTerminalSessions.get((int) sessionId);
        if (holder == null) {
            holder = new TerminalConnectionHolder();
            mTerminalSessions.put((int) sessionId, holder);
        }
        holder.setTerminalSession(terminalSession);

        SessionLogger.log(mSessionsRaceLogger, "SessionStorageService",
                String.format("put session id %d in %s",
                        sessionId, SessionManager.getInstance().describeStorageService()));

        if (isForeground) {
            updateNotification(NotificationType.NOTIFICATION_START_CONNECTION);
        }
        mTerminalSessionHelper.notifyConnectionsChanged();
    }

    // Closes all sessions once the timeout elapses, if terminal or port forwarding sessions are open.
    @Subscribe
    public void startBackgroundTimer(StartBackgroundTimerEvent event) {
        // A negative timeout disables the timer, and SFTP sessions alone do not start it. While a
        // timer is pending, later events are ignored and the earlier deadline stands. Example:
        // timeoutMillis 60000 with one terminal open starts a timer, and 60 s later onFinish
        // closes terminal, SFTP and port forwarding sessions.
        if (event.timeoutMillis < 0) {
            return;
        }
        boolean hasSessions = mTerminalSessions.size() != 0 || mPortForwardedSessions.size() != 0;
        if (hasSessions && mCountDownTimer == null) {
            // The tick interval equals the whole timeout and onTick is empty, so only onFinish has
            // an effect.
            mCountDownTimer = new CountDownTimer(event.timeoutMillis, event.timeoutMillis) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    closeAllSession();
                }
            };
            mCountDownTimer.start();
        }
    }

    /**
     * onDestroy calls this with null; the event is never read, so null is accepted.
     */
    @Subscribe
    public void stopBackgroundTimer(StopBackgroundTimerEvent event) {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Only updates an existing holder, so an unknown id is ignored rather than allocated; the put
     * stores the same holder object again.
     */
    public void updateActiveConnection(int id, ActiveConnection activeConnection) {
        TerminalConnectionHolder holder = mTerminalSessions.get(id);
        if (holder != null) {
            holder.setActiveConnection(activeConnection);
            mTerminalSessions.put(id, holder);
        }
    }

    /**
     * Updates the notification entry for one terminal connection. If counted sessions remain but
     * this id has no active connection, nothing changes, and if none remain the notification is
     * removed.
     */
    public void updateNotification(int sessionId) {
        if (!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) {
            return;
        }
        if (isSessionsExisted()) {
            ActiveConnection connection = getActiveConnection(sessionId);
            if (connection != null) {
                mNotificationHelper.updateConnectionNotification(connection, sessionId,
                        connection.getOsModelType());
            }
        } else {
            stopForeground(true);
            mNotificationHelper.clearNotification();
        }
    }

    /**
     * Rebuilds the whole notification from the current counts; calling startForeground again with
     * the same NOTIFICATION_ID replaces the one shown.
     */
    public void updateNotification(NotificationType notificationType) {
        if (!mSharedPreferences.getBoolean(NOTIFICATION_ENABLED_KEY, true)) {
            return;
        }
        if (isSessionsExisted()) {
            startForeground(SessionHelperDependency.NOTIFICATION_ID,
                    mNotificationHelper.buildNotification(notificationType,
                            mTerminalSessions.size(), mLibTermiusSftpSessions.size(),
                            mPortForwardedSessions.size()));
        } else {
            stopForeground(true);
            mNotificationHelper.clearNotification();
        }
    }

    /**
     * Returned from onBind, so clients bound in the same process get the service object itself.
     */
    public class SessionStorageServiceBinder extends Binder {

        public SessionStorageService getService() {
            return SessionStorageService.this;
        }
    }
}
