/*
 * Robolectric tests that open telnet, local shell and mosh terminals through
 * TerminalConnectionManager. They check that text makes a round trip, that failures reach the info
 * screen with the right message, and that a mosh session reacts to its terminal screen resuming
 * and pausing. The telnet tests talk to a hand-written telnet peer running on a background thread.
 * The mosh tests lazily start one SSH test server whose command factory runs the requested
 * commands as local processes. openTerminal waits for the started terminal activity and looks up
 * its session, while connect only collects the session id from the callback, and tearDown closes
 * whichever peers the test created.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ssh.terminal.TerminalActivity;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.sessions.TerminalSession;
import com.valmenex.terminal.transport.common.types.TransportType;
import com.valmenex.terminal.transport.mosh.MoshClientSessionTransport;

import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

/** Telnet, local shell and mosh terminals, opened from the started app. */
@RunWith(RobolectricTestRunner.class)
public class OtherTerminalsTest {

    private AppHarness harness;
    private ServerSocket telnetPeer;
    private SshTestServer sshServer;
    /**
     * The intent from the last openTerminal; the mosh test builds a real terminal screen from it.
     */
    private Intent terminalIntent;
    /**
     * Counts mosh pause/resume events, but only while the test is registered on the event bus.
     */
    private int pauseResumeEvents;

    @Before
    public void setUp() {
        harness = AppHarness.start();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        if (telnetPeer != null) telnetPeer.close();
        if (sshServer != null) sshServer.close();
    }

    @Test
    public void telnetLogsInAndCarriesText() throws Exception {
        // Loopback only, on an ephemeral port, with a backlog of 1: the peer thread accepts a
        // single connection.
        telnetPeer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(this::serveTelnet).start();
        // telnetHost's identity is tester/secret, the pair serveTelnet checks before it sends the
        // welcome line.
        TerminalSession session = openTerminal(telnetHost(telnetPeer.getLocalPort()));
        AppHarness.waitUntil("login", () -> session.getTerminalBuffer().getText().contains("Welcome tester"));
        assertShellAnswers(session, "echo hi\n", "answer to echo hi");
    }

    @Test
    public void telnetToRefusedPortShowsFailure() throws Exception {
        // A free port with nothing listening, so the connect is refused.
        int id = connect(telnetHost(AppHarness.freePort()));
        String failure = failedScreenText();
        assertTrue(failure, failure.contains("Connection refused"));
        // A failed connect leaves no terminal session behind for its id.
        assertNull(SessionManager.getInstance().getTerminalSession(id));
    }

    @Test
    public void localShellCarriesText() {
        TerminalSession session = openTerminal(new Host("local", "local", new LocalProperties("/bin/sh")));
        // The split quotes mean "local" can only match the shell's output, not the echoed command.
        assertShellAnswers(session, "echo lo''cal\n", "local");
    }

    @Test
    public void moshRunsServerOverSshAndShowsRemoteShell() throws Exception {
        TerminalSession session = openTerminal(moshHost());
        assertEquals(TransportType.MOSH, session.getTransportType());
        assertShellAnswers(session, "echo mo''sh\n", "mosh");

        // Registering only now means only the screen built below is counted: setup resumes it once
        // (1) and pause adds a second event (2).
        EventBus.getInstance().register(this);
        ActivityController<TerminalActivity> screen =
                Robolectric.buildActivity(TerminalActivity.class, terminalIntent).setup();
        assertEquals("resumed", 1, pauseResumeEvents);
        screen.pause();
        assertEquals("paused", 2, pauseResumeEvents);
        EventBus.getInstance().unregister(this);
        // Ends the remote shell before teardown.
        session.sendText("exit\n");
    }

    @Subscribe
    public void onPauseResume(MoshClientSessionTransport.OnPauseResumeMoshEvent event) {
        pauseResumeEvents++;
    }

    @Test
    public void moshBadServerAnswerClosesSessionWithMoshError() throws Exception {
        // Both server commands break the mosh handshake: "true" prints nothing, and the other
        // prints a MOSH CONNECT line that carries only a port.
        for (String command : new String[]{"true", "echo MOSH CONNECT 60001"}) {
            Host host = moshHost();
            host.getSshProperties().setMoshServerCommand(command);
            int id = connect(host);
            assertEquals(harness.app.getString(R.string.mosh_server_error), failedScreenText());
            assertNull(SessionManager.getInstance().getTerminalSession(id));
        }
    }

    private Host moshHost() throws Exception {
        // Created once per test, so every host that moshHost stores in the loop above shares this
        // server.
        if (sshServer == null) {
            sshServer = new SshTestServer();
            // mosh-server needs a UTF-8 locale; the app's default command asks for en_US.UTF-8,
            // which a bare machine lacks, so the server's own environment gives C.UTF-8. It binds
            // to SSH_CONNECTION's 127.0.0.1 and ends on its own when a test stops early.
            sshServer.sshd.setCommandFactory((channel, command) -> {
                Map<String, String> env = channel.getEnvironment().getEnv();
                env.put("LC_ALL", "C.UTF-8");
                env.put("SSH_CONNECTION", "127.0.0.1 0 127.0.0.1 22");
                env.put("MOSH_SERVER_NETWORK_TMOUT", "30");
                // Hands the command, with the adjusted environment, to the stock factory, which
                // runs it as a local process.
                return ProcessShellCommandFactory.INSTANCE.createCommand(channel, command);
            });
            sshServer.start().trustHostKey();
        }
        // Each call stores a new host, so per-host changes such as the server command do not leak
        // between loop passes.
        Host host = AppHarness.storeSshHost(sshServer, SshTestServer.USER, SshTestServer.PASSWORD);
        host.getSshProperties().setUseMosh(true);
        return host;
    }

    private static Host telnetHost(int port) {
        TelnetProperties properties = new TelnetProperties();
        properties.setPort(port);
        properties.setIdentity(new Identity("tester", "secret", null, true));
        return new Host(0, "127.0.0.1", "telnet", null, properties, null);
    }

    private TerminalSession openTerminal(Connection connection) {
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), connection);
        // nextStarted yields the terminal activity intent the launcher started; the session id it
        // carries keys the SessionManager lookup.
        terminalIntent = AppHarness.nextStarted(shadowOf(harness.launcher.get()));
        return SessionManager.getInstance().getTerminalSession(AppHarness.sessionId(terminalIntent));
    }

    private int connect(Connection connection) {
        int[] id = new int[1];
        // id[0] is read right after the call, so this relies on the callback running before
        // connectTerminalSession returns; otherwise 0 is returned.
        TerminalConnectionManager.connectTerminalSession(harness.launcher.get(), connection, i -> id[0] = i);
        return id[0];
    }

    private static void assertShellAnswers(TerminalSession session, String input, String answer) {
        session.sendText(input);
        AppHarness.waitUntil("answer " + answer, () -> session.getTerminalBuffer().getText().contains(answer));
    }

    /** Waits for the failed screen, returns its message and closes it. */
    private String failedScreenText() {
        // Builds the failed screen from the intent the app started and runs setup so that its
        // message is filled in; the pause, stop and destroy after that close it, so the next loop
        // pass starts clean.
        ActivityController<LibTermiusInfoActivity> screen = Robolectric.buildActivity(
                LibTermiusInfoActivity.class, AppHarness.nextStarted(shadowOf(harness.app))).setup();
        String text = AppHarness.message(screen.get());
        screen.pause().stop().destroy();
        return text;
    }

    /** Telnet peer: asks for login and password, checks them, then answers each line. */
    private void serveTelnet() {
        // Try-with-resources closes the socket on every exit, including a login failure.
        try (Socket socket = telnetPeer.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            out.write("login: ".getBytes());
            // The password is still read after a wrong user name, so the client always gets its
            // Password prompt before "Login incorrect".
            boolean ok = readLine(in).equals("tester");
            out.write("Password: ".getBytes());
            if (!(readLine(in).equals("secret") && ok)) {
                out.write("Login incorrect\r\n".getBytes());
                return;
            }
            out.write("Welcome tester\r\n".getBytes());
            // Runs until readLine throws at end of stream or a write fails; the catch below ends
            // the thread quietly.
            while (true) {
                out.write("$ ".getBytes());
                out.write(("answer to " + readLine(in) + "\r\n").getBytes());
            }
        } catch (IOException e) {
            // peer closed
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time; CR and other bytes below space are dropped, and a newline with
        // nothing collected is ignored, so CRLF and blank lines never end a line early.
        for (int b; (b = in.read()) != -1; ) {
            if (b == 255) { // IAC: skip the option negotiation
                in.read();
                in.read();
            } else if (b == '\n' && line.length() > 0) {
                return line.toString();
            } else if (b >= ' ') {
                line.append((char) b);
            }
        }
        // End of stream before a full line surfaces as an IOException that the caller's catch
        // absorbs.
        throw new IOException("closed");
    }
}
