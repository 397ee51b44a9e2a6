/*
 * Robolectric tests for the background session service. They cover the counts of terminals, SFTP
 * sessions and forwardings in its notification, the close intents it handles and when it stops
 * itself on unbind. They also cover SessionManager's close-all calls and the background timer that
 * closes sessions once the launcher stays stopped past a timeout. Tests open a local shell
 * terminal, a local file system session with id 5 and an "L" forwarding to the SSH test server.
 * notification reads the notification with id 1, returning null once it is gone, and counts builds
 * the exact text expected.
 */
package com.valmenex.termius.libtermius.wrappers;

import static com.valmenex.termius.libtermius.wrappers.SessionStorageService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.sessions.events.StartBackgroundTimerEvent;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.valmenex.termius.libtermius.wrappers.sftp.FileSystemSessionCreator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionStorageServiceTest {

    private final SessionManager manager = SessionManager.getInstance();
    private final Host local = new Host("local", "Local", new LocalProperties("/bin/sh"));
    private AppHarness harness;
    private SshTestServer server;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = new SshTestServer().start();
        server.trustHostKey();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        server.close();
    }

    /**
     * Waits until the session exists and is connected, so the counts read afterwards include it.
     */
    private int openTerminal(Connection connection) {
        int[] id = new int[1];
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), connection, sid -> id[0] = sid);
        AppHarness.waitUntil("terminal", () -> manager.getTerminalSession(id[0]) != null
                && manager.getTerminalSession(id[0]).isConnected());
        return id[0];
    }

    /** A local file system session (id 5) and a forwarding over the SSH server; returns the rule id. */
    private long openSftpAndForwarding() throws Exception {
        // A local file system session with id 5, counted as SFTP; closeSession(5, ...) later
        // refers to this id.
        new FileSystemSessionCreator(5, harness.service, LocalFileSystemSessionTransport::new).create();
        // Local port 0, and the SSH server's own port as the remote; the forwarding only needs to
        // connect for the counts.
        RuleDBModel rule = new RuleDBModel("L", "127.0.0.1", 0, "127.0.0.1", server.port());
        long id = AppComponents.getInstance().getRuleDBAdapter().insert(rule);
        manager.createPortForwarding(AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD), rule, id);
        AppHarness.waitUntil("forwarding", () -> manager.getBackgroundSession(id).isConnected());
        return id;
    }

    private String notification() {
        NotificationManager nm = harness.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(nm).getNotification(1);
        // Returns null rather than throwing once the notification is removed, so tests can assert
        // its absence.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static String counts(int terminals, int sftp, int forwardings) {
        return "Terminals: " + terminals + ", SFTP: " + sftp + ", port forwarding: " + forwardings;
    }

    @Test
    public void notificationCountsSessionsIntentsCloseThemAndUnbindStops() throws Exception {
        int terminal = openTerminal(local);
        long rule = openSftpAndForwarding();
        assertEquals(counts(1, 1, 1), notification());

        // Intents without EXTRA_CONNECTION_ID_CLOSE change nothing, as the unchanged counts that
        // follow show.
        harness.service.onStartCommand(new Intent(ACTION_CLOSE_CHOSEN_CONNECTION), 0, 0);
        harness.service.onStartCommand(new Intent(ACTION_CLOSE_PF_RULE), 0, 0);
        assertEquals(counts(1, 1, 1), notification());
        // Both the terminal id and the rule id are put as longs.
        harness.service.onStartCommand(new Intent(ACTION_CLOSE_CHOSEN_CONNECTION)
                .putExtra(EXTRA_CONNECTION_ID_CLOSE, (long) terminal), 0, 0);
        harness.service.onStartCommand(new Intent(ACTION_CLOSE_PF_RULE).putExtra(EXTRA_CONNECTION_ID_CLOSE, rule), 0, 0);
        assertEquals(counts(0, 1, 0), notification());
        assertTrue(manager.getPFRuleIds().isEmpty());

        // Closing the last session removes the notification entirely.
        manager.closeSession(5, true);
        assertNull(notification());
        // With no sessions left, unbinding stops the service; in the next test a local terminal
        // that is still open keeps it running.
        harness.serviceController.unbind();
        assertTrue(shadowOf(harness.service).isStoppedBySelf());
    }

    @Test
    public void closeAllRemoteKeepsLocalTerminalsAndCloseAllClosesAll() throws Exception {
        int localId = openTerminal(local);
        openTerminal(AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD));
        openSftpAndForwarding();

        // Only the local shell survives: the SSH terminal, the file system session and the
        // forwarding all close.
        manager.closeAllRemoteSessions();
        assertEquals(List.of(localId), manager.getTerminalSessionIds());
        assertEquals(counts(1, 0, 0), notification());
        harness.serviceController.unbind();
        assertFalse(shadowOf(harness.service).isStoppedBySelf());

        // a terminal still waiting for its session: the user is choosing how to connect
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), new Host(0, "127.0.0.1", "none", null, null, null));
        manager.closeAllSessions();
        assertEquals(List.of(), manager.getTerminalSessionIds());
        assertNull(notification());
    }

    @Test
    public void backgroundTimerClosesSessionsUnlessBackInTime() {
        SharedPreferences preferences = AppComponents.getInstance().getSharedPreferences();
        // With notifications disabled, none is shown even while a terminal is open.
        preferences.edit().putBoolean(NOTIFICATION_ENABLED_KEY, false).commit();
        openTerminal(local);
        assertNull(notification());

        harness.launcher.stop(); // no timeout set: the timer is off
        idleFor(3600);
        harness.launcher.restart();
        // With a 60 s timeout, 30 s stopped followed by a restart resets the timer, so 60 s more
        // in the foreground leave the terminal open.
        preferences.edit().putLong(StartBackgroundTimerEvent.KEY_TIMEOUT_MILLIS, 60000).commit();
        harness.launcher.stop();
        idleFor(30);
        harness.launcher.restart();
        idleFor(60);
        assertEquals(1, manager.getTerminalSessionIds().size());

        harness.launcher.stop();
        // A full 60 s stopped exceeds the timeout, so the terminal is closed.
        idleFor(60);
        assertTrue(manager.getTerminalSessionIds().isEmpty());
        harness.launcher.restart();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running every task that falls due in that time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
