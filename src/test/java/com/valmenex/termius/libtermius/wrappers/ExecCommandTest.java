/*
 * Runs exec commands through SessionManager against a loopback SSH server whose commands run with
 * HOME set to a temporary folder holding a known .bash_history. The first test checks command
 * output, the listener's connected and disconnected events, the stored OS type and the history
 * copied into command_history, plus a transport built from plain command text. The second turns OS
 * detection and history parsing off and checks the mosh and key export results. The third covers a
 * host with no connection type, a telnet host and an SSH host that cannot be reached.
 */
package com.valmenex.termius.libtermius.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppComponents;
import com.server.auditor.ssh.client.helpers.SessionCreatedListener;
import com.server.auditor.ssh.client.helpers.SessionManager;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.ostype.OsModelTypeMapper.OsModelType;
import com.server.auditor.ssh.client.ssh.parameters.ExecCallback;
import com.server.auditor.ssh.client.testutil.AppHarness;
import com.server.auditor.ssh.client.testutil.SshTestServer;
import com.valmenex.terminal.sessions.core.ssh.SshSession;
import com.valmenex.termius.libtermius.wrappers.arch.ExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.KeyExportExecCommand;
import com.valmenex.termius.libtermius.wrappers.arch.StartMoshExecCommand;
import com.valmenex.termius.libtermius.wrappers.options.SshOptions;

import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ExecCommandTest {

    @Rule
    public final TemporaryFolder home = new TemporaryFolder();
    private AppHarness harness;
    private SshTestServer server;
    private Host host;
    /**
     * Listener events land here in order and are polled by the test.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final SessionCreatedListener listener = new SessionCreatedListener() {
        public void onSessionConnected(SshSession s) { events.add("connected"); }
        public void onSessionConnectFailed(int id) { events.add("failed"); }
        public void onSessionDisconnected(SshSession s) { events.add("disconnected"); }
    };

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        // The history holds two commands around a "#" timestamp line, which the first test expects
        // to be left out of the stored history.
        Files.write(home.newFile(".bash_history").toPath(), "ls -la\n#1700000000\ngit status\n".getBytes());
        server = new SshTestServer();
        // commands run with a HOME holding a known shell history
        server.sshd.setCommandFactory((channel, command) -> ProcessShellCommandFactory.INSTANCE
                .createCommand(channel, "HOME=" + home.getRoot() + "; " + command));
        // Trusting the key first keeps a host key prompt from interrupting the connects.
        server.start().trustHostKey();
        host = AppHarness.storeSshHost(server, SshTestServer.USER, SshTestServer.PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        harness.stop();
        server.close();
    }

    private void run(Connection connection, ExecCommand command) {
        SessionManager.getInstance().runExecCommand(connection, command, listener,
                new ExecCallback(AppComponents.getInstance().getSharedPreferences()), false);
    }

    private OsModelType storedOsType() {
        return AppComponents.getInstance().getHostsDBAdapter().getItemByLocalId(host.getId()).getOsModelType();
    }

    private String history() {
        return harness.query("SELECT group_concat(command) FROM command_history");
    }

    @Test
    public void execCommandAnswersAndUpdatesHost() throws Exception {
        String[] output = new String[1];
        // There is no alternative command; the output of the arithmetic echo is kept and the
        // response is accepted.
        run(new ActiveConnection(host), new ExecCommand() {
            public ExecCommand getAlternativeExecCommand() { return null; }
            public String getCommand() { return "echo $((6*7))"; }
            public boolean onResponse(int chan, String res) { output[0] = res; return true; }
        });
        // Output and events are checked only once the disconnect has been reported.
        AppHarness.waitUntil("disconnect", () -> events.contains("disconnected"));
        assertEquals("42", output[0].trim());
        assertEquals(List.of("connected", "disconnected"), events);
        // With the detection preferences untouched, the host read back from the database has the
        // linux type.
        assertEquals(OsModelType.linux, storedOsType());
        // The history may arrive after the disconnect, so it is polled; group_concat joins the
        // rows with commas.
        AppHarness.waitUntil("history", () -> "ls -la,git status".equals(history()));

        // a command handed to the creator as text runs too
        File ran = new File(home.getRoot(), "ran");
        // The transport is built from the command text alone, with the host's URI, identity and
        // options; running touch in the temporary HOME leaves a file to wait for.
        ExecSessionTransport transport = new ExecTransportCreator(host.getUri(), host.getSshProperties().getIdentity(),
                "touch " + ran, new SshOptions(harness.app, host, null, harness.service.getInfoActivityController(), 0, false, false)).create();
        transport.connect();
        AppHarness.waitUntil("text command", ran::exists);
        transport.disconnect();
    }

    @Test
    public void moshResultAndKeyExportWithMetadataOff() {
        // commit writes both switches before the first run reads them.
        AppComponents.getInstance().getSharedPreferences().edit()
                .putBoolean(ExecCallback.KEY_OS_DETECTION, false)
                .putBoolean(ExecCallback.KEY_HISTORY_PARSING, false).commit();
        String[] results = new String[2];
        // The echoed line reaches the mosh result callback, and with detection off the stored OS
        // type stays unknown.
        run(new ActiveConnection(host), new StartMoshExecCommand("echo MOSH CONNECT 60001 k", false,
                result -> results[0] = result));
        AppHarness.waitUntil("mosh done", () -> events.contains("disconnected"));
        assertEquals("MOSH CONNECT 60001 k", results[0].trim());
        assertEquals(OsModelType.unknown, storedOsType());

        // The Host itself goes in as the connection; the output "pass old new" shows the three
        // strings reach the command as $1, $2 and $3, in order.
        run(host, new KeyExportExecCommand("echo $1 $2 $3", "pass", "old", "new", false) {
            @Override
            public boolean onResponse(int chan, String res) { results[1] = res; return true; }
        });
        // Four events are two connect and disconnect pairs, one pair per run.
        AppHarness.waitUntil("key export done", () -> events.size() == 4);
        assertEquals("pass old new", results[1].trim());
        // With history parsing off, no rows exist, and group_concat over no rows gives NULL.
        assertNull(history());
    }

    @Test
    public void typePromptNonSshAndFailedConnect() throws Exception {
        ExecCommand command = new StartMoshExecCommand("true", false, null);
        // A host with neither SSH nor telnet properties makes the service open the prompt asking
        // for the connection type.
        run(new Host(0, "127.0.0.1", "none", null, null, null), command);
        assertEquals(harness.app.getString(R.string.prompt_connection_type), promptScreenMessage());
        // The prompt controller is closed before the next run opens its own screen.
        harness.service.getInfoActivityController().close();

        // A telnet host starts no screen at all.
        run(new Host(0, "127.0.0.1", "telnet", null, new TelnetProperties(), null), command);
        AppHarness.idle();
        assertNull(shadowOf(harness.app).getNextStartedActivity());

        int port = AppHarness.freePort();
        SshProperties properties = new SshProperties();
        properties.setPort(port);
        properties.setIdentity(new Identity("user", "password", null, true));
        run(new Host(0, "127.0.0.1", "down", properties, null, null), command);
        // The unreachable SSH host first shows a connecting prompt naming its address and port,
        // then reports failed with no connected event.
        assertTrue(promptScreenMessage().contains("Connecting to 127.0.0.1:" + port));
        AppHarness.waitUntil("failure", () -> events.contains("failed"));
        assertEquals(List.of("failed"), events);
    }

    /** Starts the prompt screen the service asked for and returns what it shows. */
    private String promptScreenMessage() {
        return AppHarness.message(AppHarness.infoScreen(shadowOf(harness.app)));
    }
}
