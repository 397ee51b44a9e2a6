/*
 * Opens real SSH terminal sessions against an embedded Apache SSHD server whose shell, exec
 * commands, global requests and agent forwarding are all recorded or scripted. setUp wires the
 * server so each shell channel is kept in shells, each global request name in requests, and exec
 * commands run in a temporary home holding a shell history. The tests then check what reaches each
 * side: typed text and output, window size, stored history and host rows, logs, startup snippets,
 * proxy, compression, environment variables, agent signing, keep-alives and the connect timeout.
 * Server threads write the shared lists while the test thread reads them, hence the copy-on-write
 * lists.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.proxy.Proxy;
import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.HttpProxy;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.valmenex.terminal.sessions.TerminalSession;

import org.apache.sshd.agent.SshAgent;
import org.apache.sshd.agent.local.ProxyAgentFactory;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SshTerminalTest {

    /**
     * Home folder for exec commands; it holds the .bash_history the app reads after connecting.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private AppHarness harness;
    private SshTestServer server;
    /**
     * Serves forwarded agents on the server, and later gives a client that reaches the agent the
     * app forwards.
     */
    private final ProxyAgentFactory agents = new ProxyAgentFactory();
    /** Server side of each shell channel, and the global requests (keep-alives) received. */
    private final List<ChannelSession> shells = new CopyOnWriteArrayList<>();
    /**
     * Filled from server threads and polled from the test thread through waitUntil.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        server = new SshTestServer();
        // exec (sh -c) in a home whose history the app fetches
        Files.write(home.newFile(".bash_history").toPath(), "ls -la\nuname -a\n".getBytes());
        // Each exec command string is prefixed with an assignment of HOME to the temporary folder,
        // so a history read finds the file written above.
        String profile = "HOME=" + home.getRoot() + "; ";
        server.sshd.setCommandFactory((channel, command) ->
                new ProcessShellFactory(profile + command, command).createShell(channel));
        // Keeps each shell's server-side channel so tests can read its environment, then runs an
        // interactive /bin/sh.
        server.sshd.setShellFactory(channel -> {
            shells.add(channel);
            return new ProcessShellFactory("/bin/sh", "/bin/sh", "-i").createShell(channel);
        });
        // Records every global request name and refuses it. The app's keep-alives still show up in
        // requests even though they are answered as unsupported.
        server.sshd.setGlobalRequestHandlers(Collections.singletonList((service, request, reply, buffer) -> {
            requests.add(request);
            return RequestHandler.Result.Unsupported;
        }));
        server.sshd.setAgentFactory(agents);
        server.start();
        // Marks the host key as known, so no test here meets the host key prompt.
        server.trustHostKey();
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        server.close();
    }

    /** The README's start command: types -Dterminal.command (default "echo hello") and prints the screen. */
    @Test
    public void startTerminalSessionOpensTerminalAndCarriesText() {
        Host host = AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD);
        TerminalConnectionManager.startTerminalSession(harness.launcher.get(), host);
        int id = terminalScreen();
        TerminalSession session = SessionManager.getInstance().getTerminalSession(id);
        assertNotNull(session);

        // The shell drops the empty quotes, so "hello" appears only in the command's output and
        // never in the echoed typed line.
        String command = System.getProperty("terminal.command", "echo hel''lo");
        // Length before sending, so the wait needs new text and can't pass on old output.
        int before = session.getTerminalBuffer().getText().length();
        session.sendText(command + "\n");
        // With a custom command, expected is "", which any text contains, so the wait only needs
        // new output.
        String expected = System.getProperty("terminal.command") == null ? "hello" : "";
        AppHarness.waitUntil("shell answer", () -> session.getTerminalBuffer().getText().length() > before
                && session.getTerminalBuffer().getText().contains(expected));
        System.out.println("---- terminal ----\n" + session.getTerminalBuffer().getText() + "\n------------------");

        // 30 rows by 100 columns; the window-change request updates the shell channel's COLUMNS
        // and LINES, which read back as "100x30".
        session.resize(30, 100, 0, 0);
        Map<String, String> pty = shells.get(0).getEnvironment().getEnv();
        AppHarness.waitUntil("window change", () ->
                "100x30".equals(pty.get(Environment.ENV_COLUMNS) + "x" + pty.get(Environment.ENV_LINES)));
        // OS detection and history fetch (stored on a worker thread)
        AppHarness.waitUntil("history", () ->
                "ls -la,uname -a".equals(harness.query("SELECT group_concat(command) FROM command_history")));
        // After the OS check, the host row reads "linux 1": OS type linux, use counter 1, and both
        // dates set.
        assertEquals("linux 1", harness.query("SELECT os_type || ' ' || use_counter FROM hosts"
                + " WHERE recent_connection_date NOT NULL AND interaction_date NOT NULL"));

        SessionManager.getInstance().closeTerminalSessionById(id, true);
        // The server must see the session end, and SessionManager must forget its id.
        AppHarness.waitUntil("disconnect", () -> server.sshd.getActiveSessions().isEmpty());
        assertNull(SessionManager.getInstance().getTerminalSession(id));
        // Closing records this host, and only it, in last_connections.
        assertEquals(String.valueOf(host.getId()), harness.query("SELECT group_concat(host_id) FROM last_connections"));
    }

    @Test
    public void startTerminalSessionWithLogsShowsTheLogUntilConnected() {
        TerminalConnectionManager.startTerminalSessionWithLogs(harness.launcher.get(),
                AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD));
        // The log screen is started from the launcher before the connection ends, so it is built
        // by hand here.
        Intent logScreen = shadowOf(harness.launcher.get()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(LibTermiusInfoActivity.class, logScreen).setup().get();
        terminalScreen();
        // Once the terminal opens, the log screen is finishing, and its log still shows the
        // connect line.
        assertTrue(screen.isFinishing());
        assertTrue(AppHarness.text(screen, R.id.info_log).contains("Connecting to 127.0.0.1:" + server.port()));
    }

    @Test
    public void connectTerminalSessionRunsSnippetWithoutTerminalAndIsReused() {
        SshProperties ssh = ssh(null);
        // exits 3 only when the broken JSON set no variable
        ssh.setEnvironmentVariables("{\"GREETING\":\"hi\"");
        ssh.setStartupSnippet(new SnippetItem("[ -z \"$GREETING\" ] && (exit 3)", true));
        Host host = AppHarness.storeSshHost(ssh, server.port());
        // Connects without showing a terminal; the only session id is read back from
        // SessionManager.
        TerminalConnectionManager.connectTerminalSession(harness.launcher.get(), host);
        int id = SessionManager.getInstance().getTerminalSessionIds().get(0);
        // Exit code 3 proves the snippet ran with GREETING unset after the broken JSON.
        AppHarness.waitUntil("snippet exit code", () ->
                Integer.valueOf(3).equals(SessionManager.getInstance().getSnippetExecutionResult(id).getExitCode()));
        assertNull("terminal shown", shadowOf(harness.launcher.get()).getNextStartedActivity());

        // Reopening the last active session shows the same id, and no second session is created.
        TerminalConnectionManager.openLastActiveTerminalSession(harness.launcher.get(), host);
        assertEquals(id, terminalScreen());
        assertEquals(1, SessionManager.getInstance().getTerminalSessionIds().size());
    }

    @Test
    public void optionsReachClientAndServer() throws Exception {
        // Turns on agent forwarding, compression level 3 and a keep-alive interval of 1, and
        // commits at once so the connection below reads them.
        AppComponents.getInstance().getSharedPreferences().edit()
                .putBoolean(ExecCallback.KEY_SSH_AGENT, true).putString(ExecCallback.KEY_COMPRESSION_LEVEL, "3")
                .putString(ExecCallback.KEY_KEEP_ALIVE_INTERVAL, "1").commit();
        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
        ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
        ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
        pair.writePrivateKey(privateKey);
        pair.writePublicKey(publicKey, "");
        // Trimmed so it compares equal to the server's one-line form of the forwarded key.
        String pub = publicKey.toString().trim();
        // The key is stored in the database first; the model passed on carries the id that insert
        // returned.
        SshKeyDBModel key = new SshKeyDBModel(AppComponents.getInstance().getSshKeyDBAdapter().insert(
                new SshKeyDBModel(0, privateKey.toString(), pub, "", 0)), privateKey.toString(), pub, "", 0);

        try (HttpProxy proxy = new HttpProxy()) {
            SshProperties ssh = ssh(key);
            ssh.setEnvironmentVariables("{\"GREETING\":\"hi there\"}");
            ssh.setUseAgentForwarding(true);
            ssh.setProxy(new Proxy(Proxy.Type.http, "127.0.0.1", proxy.socket.getLocalPort(), null));
            TerminalConnectionManager.startTerminalSession(harness.launcher.get(),
                    AppHarness.storeSshHost(ssh, server.port()));
            TerminalSession session = SessionManager.getInstance().getTerminalSession(terminalScreen());
            session.sendText("echo \"[$GREETING]\"\n");
            // A value with a space must reach the shell whole, inside the brackets.
            AppHarness.waitUntil("variable", () -> session.getTerminalBuffer().getText().contains("[hi there]"));
            // a character whose bytes arrive in two reads shows whole
            session.sendText("printf '\\303'; sleep 0.3; printf '\\251!\\n'\n");
            AppHarness.waitUntil("split character", () -> session.getTerminalBuffer().getText().contains("\u00e9!"));
            // The proxy's first request line must be a CONNECT to the SSH server's address.
            assertEquals("CONNECT 127.0.0.1:" + server.port(), proxy.head.split(" HTTP")[0]);

            ChannelSession shell = shells.get(0);
            assertEquals("zlib@openssh.com",
                    shell.getSession().getNegotiatedKexParameter(KexProposalOption.C2SCOMP));
            // the agent the app forwards, asked from the server side
            server.sshd.getProperties().put(SshAgent.SSH_AUTHSOCKET_ENV_NAME,
                    shell.getEnvironment().getEnv().get(SshAgent.SSH_AUTHSOCKET_ENV_NAME));
            SshAgent agent = agents.createClient(null, server.sshd);
            PublicKey forwarded = agent.getIdentities().iterator().next().getKey();
            assertEquals(pub, PublicKeyEntry.toString(forwarded));
            // the forwarded key signs only once the user allows it on the prompt screen
            CompletableFuture<Map.Entry<String, byte[]>> signature = CompletableFuture.supplyAsync(() -> {
                try {
                    return agent.sign(null, forwarded, "ecdsa-sha2-nistp256", new byte[] {1});
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            Activity prompt = AppHarness.infoScreen(shadowOf(harness.app));
            assertTrue(AppHarness.message(prompt).endsWith("asks to sign with your forwarded SSH key. Allow it?"));
            // The signature must still be pending while the prompt is unanswered.
            assertFalse(signature.isDone());
            prompt.findViewById(R.id.info_positive).performClick();
            AppHarness.waitUntil("signature", signature::isDone);
            assertNotNull(signature.get().getValue());
            // With a 1 s interval, a keep-alive request reaches the global handler while the
            // session is open.
            AppHarness.waitUntil("keep-alive", () -> requests.contains("keepalive@jcraft.com"));
        }

        // a peer that never answers fails after the 1 s timeout, not the default 30 s
        AppComponents.getInstance().getSharedPreferences().edit().putString(ExecCallback.KEY_TIMEOUT, "1").commit();
        // A listener with backlog 1 that accepts TCP connections but never speaks SSH, so only the
        // timeout ends the attempt.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int[] id = new int[1];
            TerminalConnectionManager.connectTerminalSession(harness.launcher.get(),
                    AppHarness.storeSshHost(ssh(null), silent.getLocalPort()), sessionId -> id[0] = sessionId);
            // The connection must fail and leave SessionManager within the wait, far sooner than
            // 30 s.
            AppHarness.waitUntil("timeout", () -> SessionManager.getInstance().getActiveConnection(id[0]) == null);
        }
    }

    private int terminalScreen() {
        return AppHarness.terminalScreen(shadowOf(harness.launcher.get()));
    }

    /**
     * Builds SSH properties with the test user and password; key may be null for password-only
     * logins.
     */
    private static SshProperties ssh(SshKeyDBModel key) {
        SshProperties ssh = new SshProperties();
        ssh.setIdentity(new Identity(SshTestServer.USER, SshTestServer.PASSWORD, key, true));
        return ssh;
    }
}
