/*
 * Wraps a bound session storage service that holds terminal, SFTP, exec, port-forwarding and
 * host-chain sessions behind one process-wide singleton. bindService starts and binds the service.
 * onServiceConnected keeps the service reference, posts SessionConnectedEvent and runs the actions
 * queued through enqueueAction, so callers can queue work before binding completes. Most methods
 * check isDisconnected and then return early, return null or return an empty list.
 * putSnippetResult, updateNotification, updateActiveConnection, allocateTerminalSessionId and
 * getRaceLogger call the service directly, so they need it connected. mLog collects a text trace
 * of lifecycle calls.
 */
package com.server.auditor.ssh.client.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.valmenex.terminal.logging.SessionLogger;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.termius.libtermius.wrappers.LibTermiusInfoActivityController;
import com.valmenex.termius.libtermius.wrappers.PortForwardingSession;
import com.valmenex.termius.libtermius.wrappers.SessionStorageService;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSession;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.sessions.storage.SnippetResult;
import com.server.auditor.ssh.client.sessions.storage.TerminalConnectionHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;
import com.server.auditor.ssh.client.ssh.parameters.SessionParameters;
import com.server.auditor.ssh.client.utils.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import logging.core.AppLogger;

public final class SessionManager implements ServiceConnection {

    /**
     * Carries no data; posting it on EventBus only signals that the storage service is now
     * reachable.
     */
    public class SessionConnectedEvent {

    }

    private static SessionManager instance;

    /**
     * Created lazily on first call, with no locking around creation.
     */
    public static SessionManager getInstance() {
        if (instance == null) instance = new SessionManager();
        return instance;
    }

    private SessionManager() {

    }

    private SessionStorageService storageService;
    /**
     * Unbounded, so enqueueAction never blocks its caller (the main thread, which must stay free
     * to receive onServiceConnected).
     */
    private BlockingQueue<SshNavigationDrawerActivity.PendingAction> pendingActions = new LinkedBlockingQueue<>();
    private StringBuilder mLog = new StringBuilder();

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The lock keeps assigning the service and draining the queue from overlapping with a
        // drain in enqueueAction. The event is posted before queued actions run.
        synchronized (this) {
            SessionLogger.log(mLog, "SessionManager", "onServiceConnected");
            storageService = ((SessionStorageService.SessionStorageServiceBinder) iBinder).getService();
            EventBus.getInstance().post(new SessionConnectedEvent());
            runPendingActions();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        SessionLogger.log(mLog, "SessionManager", "onServiceDisconnected");
        // Once this is null, isDisconnected reports true, guarded calls become no-ops and newly
        // queued actions wait for the next connection.
        storageService = null;
    }

    /**
     * Both callers hold the instance lock, so no other drainer can empty the queue between isEmpty
     * and poll.
     */
    private void runPendingActions() {
        while (!pendingActions.isEmpty()) {
            pendingActions.poll().run();
        }
    }

    /**
     * A persisted counter starts at -1, so the first id is 0, and it advances on every call even
     * when the caller supplies an id. Example: stored 4 gives 5 and saves 5; a null sessionId
     * returns 5, while sessionId 9 returns 9. The counter write uses apply(), which saves
     * asynchronously.
     */
    public int allocateTerminalSessionId(Integer sessionId, Connection connection) {
        int result;
        synchronized (this) {
            SharedPreferences preferences = AppComponents.getInstance().getSharedPreferences();
            int counter = preferences.getInt("terminal_session_counter", -1);
            result = counter + 1;
            preferences.edit().putInt("terminal_session_counter", result).apply();
            if (sessionId == null) {
                sessionId = result;
            }

            ActiveConnection activeConnection = new ActiveConnection(connection);
            activeConnection.setId(sessionId);
            storageService.allocateTerminalSessionId(sessionId, activeConnection);
        }
        AppLogger.debug("allocateNextTerminalSessionId for %s; return sessionId = %d", connection.getHost(), result);
        return sessionId;
    }

    /**
     * Always takes a fresh counter-based id.
     */
    public int openTerminalSession(Connection connection) {
        return allocateTerminalSessionId(null, connection);
    }


    /**
     * Returns null while unbound, after logging an error.
     */
    public TerminalSession getTerminalSession(int sessionId) {
        if (storageService == null) {
            AppLogger.error("getTerminalSession() and mSessionStorageService = null");
        }
        return storageService == null ? null : storageService.getTerminalSession(sessionId);
    }

    public ActiveConnection getActiveConnection(int sessionId) {
        if (storageService == null) {
            AppLogger.error("getTerminalSession() and mSessionStorageService = null");
        }
        return storageService == null ? null : storageService.getActiveConnection(sessionId);
    }

    public TerminalConnectionHolder getTerminalConnectionHolder(int sessionId) {
        if (storageService == null) {
            AppLogger.error("getTerminalSession() and mSessionStorageService = null");
        }
        return storageService == null ? null : storageService.getTerminalConnectionHolder(sessionId);
    }

    public PortForwardingSession getBackgroundSession(long id) {
        return storageService == null ? null : storageService.getBackgroundSession(id);
    }

    public FileSystemSession getFileSystemSession(int id) {
        return storageService == null ? null : storageService.getLibTermiusSftpSession(id);
    }

    public boolean isDisconnected() {
        return storageService == null;
    }

    /**
     * While disconnected nothing happens and the listener is never called.
     */
    public void createTerminalSession(Connection connection, SessionParameters parameters,
                                      int sessionId, SessionCreatedListener sessionCreatedListener, boolean isTerminalSession,
                                      boolean isShowInfoActivity) {
        if (isDisconnected()) return;
        storageService.createTerminalSession(connection, parameters, sessionId,
                sessionCreatedListener, isTerminalSession, isShowInfoActivity);
    }

    public void putSnippetResult(int sessionId,
                                 SnippetResult snippetResult) {

        storageService.putSnippetExecutionResult(sessionId, snippetResult);
    }

    public void runExecCommand(Connection connection,
                               ExecCommand command,
                               SessionCreatedListener listener,
                               ExecCallback execCallback,
                               boolean showLogs) {

        if (isDisconnected()) return;

        storageService.createExecSession(connection, command, listener, execCallback, showLogs);
    }

    public void openFileSystemSession(final Connection connection, int id, final SessionCreatedListener sessionCreatedListener) {
        AppLogger.debug("--- start connect sftp session");
        SessionLogger.log(mLog, "SessionManager", "connectSftpSession");
        if (isDisconnected()) return;
        storageService.createSftpSession(connection, id, sessionCreatedListener);
    }

    /**
     * A fresh empty list is returned while unbound, so callers can iterate without a null check.
     */
    public List<Integer> getTerminalSessionIds() {
        if (isDisconnected()) {
            SessionLogger.log(mLog, "SessionManager", "getTerminalSessionIDs returns new ArrayList()");
            return new ArrayList<>();
        }
        return storageService.getTerminalSessionIds();
    }

    /**
     * While unbound this returns a new empty CopyOnWriteArrayList rather than null.
     */
    public List<ActiveConnection> getActiveTerminalConnections() {
        synchronized (this) {
            if (!isDisconnected()) {
                return storageService.getActiveTerminalConnection();
            } else {
                AppLogger.error("getActiveTerminalConnection() and mSessionStorageService  = null");
                return new CopyOnWriteArrayList<>();
            }
        }
    }


    public void createPortForwarding(Connection connection, IPFRule rule, long id) {
        if (isDisconnected()) return;
        storageService.createPortForwardingSession(connection, rule, id);
    }

    public void closeTerminalSessionById(int id, boolean withNotify) {
        SessionLogger.log(mLog, "SessionManager", "closeTerminalSession");

        if (isDisconnected()) return;
        storageService.closeTerminalSession(id, withNotify);
    }

    /**
     * Closes by connection rather than by session id.
     */
    public void closeConnectionSession(Connection connection) {
        SessionLogger.log(mLog, "SessionManager", "closeTerminalSession");

        if (isDisconnected()) return;
        storageService.closeTerminalSession(connection);
    }

    /**
     * Despite the general name, this closes an SFTP session.
     */
    public void closeSession(long id, boolean withNotify) {
        if (isDisconnected()) return;
        storageService.closeSftpSession(id, withNotify);
    }

    public void closePortForwardingRule(long portForwardingSessionId) {
        if (isDisconnected()) return;
        storageService.closePFRule(portForwardingSessionId);
    }

    /**
     * Closes the failed port-forwarding session of this id, if still open, and returns the id
     * for the retried session.
     */
    public int restartBackgroundSession(Integer id, Connection connection) {
        SessionLogger.log(mLog, "SessionManager", "restartBackgroundSession " + id + " for " + connection.getHost());
        // The Integer id is unboxed to long here, so a null id throws. The same id is returned for
        // the retried session.
        closePortForwardingRule(id);
        return id;
    }

    /**
     * Closes the file system sessions that are no longer connected.
     */
    public void release() {
        // Only SFTP sessions that report not connected are closed, each with notification.
        if (isDisconnected()) return;
        for (Integer id : getSftpSessionIds()) {
            FileSystemSession session = getFileSystemSession(id);
            if (session != null && !session.isConnected()) {
                closeSession(id, true);
            }
        }
    }

    /**
     * The service is started before binding because binding uses flags 0, without
     * BIND_AUTO_CREATE, so binding alone would not create it. Nothing happens if already
     * connected.
     */
    public void bindService(Context context) {
        if(storageService == null) {
            SessionLogger.log(mLog, "SessionManager", "bindService");
            context.startService(new Intent(context, SessionStorageService.class));
            context.bindService(new Intent(context, SessionStorageService.class), this, 0);
        }
    }

    /**
     * The reference is not cleared here: Android does not call onServiceDisconnected on a normal
     * unbind, so clearStorageService is what drops it.
     */
    public void unbindService(Context context) {
        if (storageService != null) {
            SessionLogger.log(mLog, "SessionManager", "unbindService");
            context.unbindService(this);
        }
    }

    public void updateNotification(int sessionId) {
        storageService.updateNotification(sessionId);
    }

    public void updateActiveConnection(int sessionId, ActiveConnection activeConnection) {
        storageService.updateActiveConnection(sessionId, activeConnection);
    }

    public void closeAllTerminalSessions() {
        SessionLogger.log(mLog, "SessionManager", "closeAllTerminalSessions");
        if (storageService != null) {
            storageService.closeAllTerminalSessions();
        }
    }

    public void closeAllSftpSessions() {
        if (storageService != null) {
            storageService.closeAllSftpSessions();
        }
    }

    public List<Integer> getPFRuleIds() {
        if (isDisconnected()) {
            return new ArrayList<>();
        }
        return storageService.getPFRulesIds();
    }

    public List<Integer> getSftpSessionIds() {
        if (isDisconnected()) {
            return new ArrayList<>();
        }
        return storageService.getSftpSessionIds();
    }

    public SnippetResult getSnippetExecutionResult(int id) {
        return isDisconnected() ? null : storageService.getSnippetExecutionResult(id);
    }

    public void closeAllSessions() {
        SessionLogger.log(mLog, "SessionManager", "closeAllSessions");
        if (storageService != null)
            storageService.closeAllSession();
    }

    public void closeAllRemoteSessions() {
        SessionLogger.log(mLog, "SessionManager", "closeAllSessions");
        if (storageService != null)
            storageService.closeAllRemoteSessions();
    }

    public void openNotification() {
        if (storageService != null)
            storageService.openNotification();
    }

    public void closeNotification() {
        if (storageService != null)
            storageService.closeNotification();
    }

    /**
     * Actions run in FIFO order, either right away on the caller's thread when connected or later
     * inside onServiceConnected.
     */
    public void enqueueAction(SshNavigationDrawerActivity.PendingAction pendingAction) {
        if (pendingActions == null) {
            pendingActions = new LinkedBlockingQueue<>();
        }
        try {
            // This is outside the lock, so queuing never holds up onServiceConnected.
            pendingActions.put(pendingAction);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            if (!isDisconnected()) {
                runPendingActions();
            }
        }
    }

    /**
     * Returns the live builder, not a copy.
     */
    public StringBuilder getLog() {
        return mLog;
    }

    public StringBuilder getRaceLogger() {
        return storageService.getSessionsRaceLogger();
    }

    /**
     * Makes the manager act as disconnected without unbinding; the next bindService will start and
     * bind again.
     */
    public void clearStorageService() {
        storageService = null;
    }

    public void createHostChainSession(List<Host> hosts, LibTermiusInfoActivityController.InfoActivityRequest infoActivityRequest) {
        if (!isDisconnected())
            storageService.createHostChainSession(hosts, infoActivityRequest );
    }

    public void closeHostChainSession(int hostChainSessionId) {
        if (!isDisconnected())
            storageService.closeHostChainSession(hostChainSessionId);
    }

    public String describeStorageService() {
        return storageService != null ? storageService.toString() : "SessionStorageService is null";
    }
}
