/*
 * Robolectric tests that open terminal and SFTP connections to a target SSH server that can only
 * be reached through a second, jump SSH server, and check that closing them tears down the chain
 * on the jump side. setUp starts both test servers but trusts only the jump server's key. It
 * stores both as hosts and records the jump host as the target's chain entry. Each connecting test
 * starts a connection and then calls connectChain, which waits for the target's unknown-host
 * prompt and accepts it. tearDown stops the app harness before closing the servers.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.sftp.SftpConnectionListener;
import com.server.auditor.ssh.client.sftp.SftpConnector;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.termius.libtermius.wrappers.sftp.SftpManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostChainTest {

    private AppHarness harness;
    private SshTestServer jump;
    private SshTestServer target;
    private Host host;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        jump = new SshTestServer().start();
        // Only the jump key is trusted; the target's key stays unknown, so connectChain can wait
        // for the prompt about it.
        jump.trustHostKey();
        target = new SshTestServer().start();
        Host jumpHost = AppHarness.storeSshHost(jump, SshTestServer.USER, SshTestServer.PASSWORD);
        host = AppHarness.storeSshHost(target, SshTestServer.USER, SshTestServer.PASSWORD);
        // Links the target's SSH properties row to the jump host's id; this row is what makes
        // connections to the target go through the jump host.
        AppComponents.getInstance().getChainHostsDBAdapter().insert(host.getSafeSshProperties().getDbId(), jumpHost.getId());
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        jump.close();
        target.close();
    }

    @Test
    public void terminalGoesThroughChainAndClosesIt() {
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);
        connectChain();
        // The terminal screen only starts after connectChain has answered the prompt, so its
        // session id is read afterwards.
        int id = AppHarness.terminalScreen(shadowOf(harness.app));
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(id);
        assertEquals("127.0.0.1", connection.getHost());
        // The chain session id ties this terminal to the jump-host session kept by the service; it
        // must resolve now and be gone after the close below.
        Integer chainId = connection.getSafeSshProperties().getHostChainSessionId();
        assertNotNull(harness.service.getHostChainSession(chainId));
        TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
        // The quotes split the word in the text that is sent, so "hello" can only show up in the
        // buffer as the shell's output, not as the echoed input.
        session.sendText("echo hel''lo\n");
        AppHarness.waitUntil("shell answer", () -> session.getTerminalBuffer().getText().contains("hello"));

        // Closing the terminal must also close the chain: the jump server's session list empties
        // and the service no longer knows the chain id.
        SessionManager.getInstance().closeTerminalSessionById(id, true);
        AppHarness.waitUntil("chain closed", () -> jump.sshd.getActiveSessions().isEmpty());
        assertNull(harness.service.getHostChainSession(chainId));
    }

    @Test
    public void sftpGoesThroughChainAndClosesIt() {
        // One-element arrays let the anonymous listener, which may only capture effectively final
        // locals, hand back the manager and the disconnect flag.
        SftpManager[] manager = new SftpManager[1];
        boolean[] disconnected = new boolean[1];
        new SftpConnector(harness.launcher.get()).connect(host, 0, new SftpConnectionListener() {
            @Override
            public void onConnected(SftpManager sftpManager) {
                manager[0] = sftpManager;
            }

            @Override
            public void onConnectionFailed(String message) {
            }

            @Override
            public void onDisconnected() {
                disconnected[0] = true;
            }
        });
        // SFTP goes through the same prompt screen as the terminal, so the manager arrives only
        // after connectChain accepts the key.
        connectChain();
        AppHarness.waitUntil("sftp connected", () -> manager[0] != null);
        assertTrue(manager[0].getFileSystemSession().isConnected());
        // Exactly one session reaches the target: the one tunnelled through the jump host.
        assertEquals(1, target.sshd.getActiveSessions().size());

        // Closes by host id; the wait needs both the listener's disconnect callback and an empty
        // session list on the jump server.
        SessionManager.getInstance().closeSession(host.getId(), true);
        AppHarness.waitUntil("chain closed", () -> disconnected[0] && jump.sshd.getActiveSessions().isEmpty());
    }

    @Test
    public void deadJumpHostShowsFailureAndCancelEndsSession() throws Exception {
        // With the jump server closed, the chain's first hop fails, and the failure text must name
        // the jump server's address and port.
        jump.close();
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);
        LibTermiusInfoActivity screen = AppHarness.infoScreen(shadowOf(harness.app));
        AppHarness.waitUntil("failed screen", () -> AppHarness.message(screen).contains("127.0.0.1:" + jump.port()));
        // The terminal session stays registered while the failed screen is shown and is removed
        // only when Cancel is clicked.
        assertEquals(1, SessionManager.getInstance().getTerminalSessionIds().size());
        screen.findViewById(R.id.info_negative).performClick();
        AppHarness.idle();
        assertTrue(SessionManager.getInstance().getTerminalSessionIds().isEmpty());
    }

    /**
     * The prompt screen starts the chain through the jump host; the target, now on 127.0.0.1 and
     * the chain's last local port, is an unknown host there: its key prompt is answered Yes.
     */
    private void connectChain() {
        LibTermiusInfoActivity screen = AppHarness.infoScreen(shadowOf(harness.app));
        AppHarness.waitUntil("host key prompt", () ->
                AppHarness.message(screen).startsWith("The authenticity of host '127.0.0.1'"));
        // Exactly one jump session exists at prompt time, so the prompt comes after the first hop
        // is already up.
        assertEquals(1, jump.sshd.getActiveSessions().size());
        screen.findViewById(R.id.info_positive).performClick();
    }
}
